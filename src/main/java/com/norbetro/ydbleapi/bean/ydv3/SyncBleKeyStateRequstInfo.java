/*
 * Body for YdSaasApi.syncBleKeyState, set field by field; operation is a plain int whose codes are
 * not defined here, and permission nests a YDPermission.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.YDPermission;

/**
 * 同步蓝牙钥匙状态的请求
 */
public class SyncBleKeyStateRequstInfo {
    public int operation;
    public String userid;
    public YDPermission permission;

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }
}
