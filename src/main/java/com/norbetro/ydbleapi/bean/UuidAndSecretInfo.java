/*
 * Response of YdSaasApi.getServerUuid, which posts a LockerInfo and returns these three strings,
 * read through getters.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 服务器分配的锁uuid和传输密钥
 */
public class UuidAndSecretInfo {
    public String uuid;
    public String trans_secret;
    public String trans_secret_key;

    public String getUuid() {
        return uuid;
    }

    public String getTrans_secret() {
        return trans_secret;
    }

    public String getTrans_secret_key() {
        return trans_secret_key;
    }
}
