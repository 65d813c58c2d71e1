/*
 * Response of YdSaasApi.getTransKey: a single secret string read through getSecret.
 */
package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 加密的传输密钥
 */
public class TransSecretInfo {
    public String secret;

    public String getSecret() {
        return secret;
    }
}
