/*
 * Wraps the card list; cards stays null until it is assigned.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * 服务器上的NFC卡列表
 */
public class GetNFCListRsp {
    public List<LockNFCInfo> cards;

    public List<LockNFCInfo> getCards() {
        return cards;
    }
}
