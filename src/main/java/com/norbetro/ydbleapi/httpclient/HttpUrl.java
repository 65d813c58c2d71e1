package com.norbetro.ydbleapi.httpclient;

/**
 * 服务器地址：SAAS为锁云服务，PASSPORT为授权(access_token)服务；由setYDAppMark设置。
 */
public class HttpUrl {
    public static String SAAS = "";
    public static String PASSPORT = "";

    public static void setSAASAndPassport(String saas, String passport) {
        SAAS = withSlash(saas);
        PASSPORT = withSlash(passport);
    }

    private static String withSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }
}
