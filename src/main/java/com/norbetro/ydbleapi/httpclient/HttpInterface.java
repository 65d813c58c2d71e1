/*
 * Callback contracts for network results: NetCallback is typed, ProgressCallback adds progress
 * updates to it, and GeneralCallback passes untyped varargs, which HttpMethod uses.
 */
package com.norbetro.ydbleapi.httpclient;

/**
 * 网络请求回调。onError：服务器给出错误码；onWrong：没有收到响应(网络或解析失败)。
 */
public interface HttpInterface {

    interface NetCallback<T> {
        void onSuccess(T result);

        void onError(int code, String msg);

        void onWrong(int code, String msg);
    }

    interface ProgressCallback<T> extends NetCallback<T> {
        void onProgress(int progress);
    }

    interface GeneralCallback {
        void onSuccess(Object... objects);

        void onError(int code, String msg);

        void onWrong(String msg);
    }
}
