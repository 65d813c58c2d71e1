/*
 * One element of UploadPassThroughCmdResultRsp.result, holding a single raw string.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 服务器返回的需继续发给锁的命令(Base64)
 */
public class UploadPassThroughCmdResult {
    public String raw;

    public String getRaw() {
        return raw;
    }
}
