/*
 * Response of YdSaasApi.getPasswordList; the passwords sit one level down under info, so callers
 * go through getInfo().getPasswords(), and either step can return null.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import java.util.List;

/**
 * 服务器上的离线密码
 */
public class PwdAndFp {
    public Info info;

    public Info getInfo() {
        return info;
    }

    public static class Info {
        public List<LockPasswordInfo> passwords;

        public List<LockPasswordInfo> getPasswords() {
            return passwords;
        }
    }
}
