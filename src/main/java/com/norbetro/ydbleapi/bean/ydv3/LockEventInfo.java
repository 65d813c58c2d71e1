/*
 * Body for YdSaasApi.uploadLockEvent; voltage is sent as text, and fields never set stay null.
 */
package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 锁事件
 */
public class LockEventInfo {
    public String source_name;
    public String voltage;

    public void setSource_name(String source_name) {
        this.source_name = source_name;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }
}
