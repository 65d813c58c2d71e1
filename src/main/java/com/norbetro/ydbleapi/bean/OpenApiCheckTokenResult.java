/*
 * A flat reply with no result wrapper: err_code and err_msg sit beside phone, unlike BaseResult's
 * separate result field.
 */
package com.norbetro.ydbleapi.bean;

/**
 * access_token校验结果，成功时带授权用户手机号
 */
public class OpenApiCheckTokenResult {
    public int err_code;
    public String err_msg;
    public String phone;

    public int getErr_code() {
        return err_code;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public String getPhone() {
        return phone;
    }
}
