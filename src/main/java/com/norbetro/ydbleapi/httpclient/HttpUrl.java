/*
 * Holds the two server base addresses as public mutable statics, always set together by
 * setSAASAndPassport; when the ydble.cloud system property exists, its value replaces both
 * arguments.
 */
package com.norbetro.ydbleapi.httpclient;

/**
 * 服务器地址：SAAS为锁云服务，PASSPORT为授权(access_token)服务；由setYDAppMark设置。
 * 设置了系统属性 ydble.cloud 时，两者都取该地址。
 */
public class HttpUrl {
    public static final String CLOUD_PROPERTY = "ydble.cloud";
    public static String SAAS = "";
    public static String PASSPORT = "";

    public static void setSAASAndPassport(String saas, String passport) {
        String cloud = System.getProperty(CLOUD_PROPERTY);
        SAAS = withSlash(cloud != null ? cloud : saas);
        PASSPORT = withSlash(cloud != null ? cloud : passport);
    }

    private static String withSlash(String url) {
        // Null stays null; "api" becomes "api/", and "api/" is left as it is.
        return url == null || url.endsWith("/") ? url : url + "/";
    }
}
