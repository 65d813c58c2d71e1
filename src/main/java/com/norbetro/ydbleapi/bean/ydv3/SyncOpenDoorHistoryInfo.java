/*
 * Shared time reply for several history endpoints and YdSaasApi.getServiceTime.
 */
package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 时间戳(秒)
 */
public class SyncOpenDoorHistoryInfo {
    public long time;

    public long getTime() {
        return time;
    }
}
