/*
 * Response body of YdSaasApi.getSessionKey, which sends a challenge and gets these two strings
 * back.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 会话密钥
 */
public class SessionKeyInfo {
    public String session_key;
    public String raw;

    public String getSession_key() {
        return session_key;
    }

    public String getRaw() {
        return raw;
    }
}
