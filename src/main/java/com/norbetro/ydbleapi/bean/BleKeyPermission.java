/*
 * The validity window of a key: status plus begin and end as longs. All three are read through
 * getters and are serialized with their owner.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 蓝牙钥匙的权限
 */
public class BleKeyPermission implements Serializable {
    public int status;
    public long begin;
    public long end;

    public int getStatus() {
        return status;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }
}
