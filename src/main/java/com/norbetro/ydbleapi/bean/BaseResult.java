/*
 * A generic response envelope where the caller picks T for the payload type and checks getErr_code
 * before using getResult.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 服务器统一返回格式：err_code为0表示成功，result为数据
 */
public class BaseResult<T> {
    public int err_code;
    public String err_msg;
    public T result;

    public int getErr_code() {
        return err_code;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public T getResult() {
        return result;
    }
}
