/*
 * Body for YdSaasApi.syncFp: a fingerprint list plus a time marker, both filled through setters
 * before the call.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * 同步指纹列表的请求
 */
public class SyncFpListInfo {
    public long lasttime;
    public List<FingerPrintInfo> fingerprints;

    public void setLasttime(long lasttime) {
        this.lasttime = lasttime;
    }

    public void setFingerprints(List<FingerPrintInfo> fingerprints) {
        this.fingerprints = fingerprints;
    }
}
