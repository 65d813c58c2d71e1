/*
 * Body for YdSaasApi.syncPassword; the list setter is named setPasswordInfos, but Gson writes the
 * JSON key from the field, so it stays passwords.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * 同步密码列表的请求
 */
public class SyncPasswordListInfo {
    public long lasttime;
    public List<LockPasswordInfo> passwords;

    public void setLasttime(long lasttime) {
        this.lasttime = lasttime;
    }

    public void setPasswordInfos(List<LockPasswordInfo> passwords) {
        this.passwords = passwords;
    }
}
