/*
 * Body for YdSaasApi.uploadPwdList: the lock's password list and a time value, each set before the
 * call.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import java.util.ArrayList;

/**
 * 上传锁内密码列表的请求
 */
public class UploadPwdListInfo {
    public ArrayList<LockPasswordInfo> passwords;
    public long time;

    public void setPasswords(ArrayList<LockPasswordInfo> passwords) {
        this.passwords = passwords;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
