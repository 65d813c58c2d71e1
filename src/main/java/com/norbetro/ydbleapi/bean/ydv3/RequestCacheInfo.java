/*
 * Shared body for YdSaasApi.updateBleUsedStates and getLockInfos, naming one user and the lock
 * uuids to act on.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import java.util.List;

/**
 * 批量查询锁信息的请求
 */
public class RequestCacheInfo {
    public String userid;
    public List<String> uuids;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }
}
