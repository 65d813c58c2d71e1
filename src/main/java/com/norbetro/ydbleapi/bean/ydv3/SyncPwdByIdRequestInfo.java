/*
 * Body for YdSaasApi.synchronizeByPwdid, filled through setters: the lock device id, password id
 * and name, an operation code, the permission window and a back_rent_remind value.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.YDPermission;

/**
 * 按密码id同步密码的请求
 */
public class SyncPwdByIdRequestInfo {
    public int deviceId;
    public int passwordId;
    public String name;
    public int operation;
    public YDPermission permission;
    /**
     * Ints left unset are sent as 0, because Gson writes primitive fields even at their default.
     */
    public int back_rent_remind;

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setPasswordId(int passwordId) {
        this.passwordId = passwordId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public void setBack_rent_remind(int back_rent_remind) {
        this.back_rent_remind = back_rent_remind;
    }
}
