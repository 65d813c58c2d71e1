/*
 * Serializable permission window nested in SyncBleKeyStateRequstInfo, SyncPwdByIdRequestInfo and
 * UpdateBlekeyInfo.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 权限：status 1 永久，2 时间段(begin到end)
 */
public class YDPermission implements Serializable {
    public int status;
    /**
     * begin and end bound the window for status 2; the class stores them without checking their
     * order or the status.
     */
    public long begin;
    public long end;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
