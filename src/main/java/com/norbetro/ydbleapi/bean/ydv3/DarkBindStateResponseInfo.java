/*
 * Response of YdSaasApi.checkAndGetToken; time arrives as a String, not a number, so callers must
 * parse it themselves.
 */
package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 暗绑状态；未绑定时带加密的auth_token和time
 */
public class DarkBindStateResponseInfo {
    public boolean bind;
    public String auth_token;
    public String time;

    public boolean isBind() {
        return bind;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getTime() {
        return time;
    }
}
