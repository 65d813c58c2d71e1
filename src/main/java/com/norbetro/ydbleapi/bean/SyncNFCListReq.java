/*
 * Body for YdSaasApi.syncNFC, carrying the lock's card list and a last-sync time set before
 * sending.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * 同步NFC列表的请求
 */
public class SyncNFCListReq {
    public long last_time;
    public List<LockNFCInfo> cards;

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }

    public void setCards(List<LockNFCInfo> cards) {
        this.cards = cards;
    }
}
