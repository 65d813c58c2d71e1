/*
 * Element of the list returned by YdSaasApi.getLockInfos, bundling a lock's uuid, two flags, its
 * Bluetooth key data and hardware info for offline use.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;

/**
 * 离线缓存用的锁信息
 */
public class CacheLockInfo {
    public String uuid;
    public boolean dark_bind;
    public boolean is_session_key;
    public BleKeyInfo ble;
    public LockerInfo hardware_info;

    public String getUuid() {
        return uuid;
    }

    public boolean isDark_bind() {
        return dark_bind;
    }

    /**
     * The getter keeps the is_ prefix of the field is_session_key, so its name reads
     * isIs_session_key.
     */
    public boolean isIs_session_key() {
        return is_session_key;
    }

    public BleKeyInfo getBle() {
        return ble;
    }

    public LockerInfo getHardware_info() {
        return hardware_info;
    }
}
