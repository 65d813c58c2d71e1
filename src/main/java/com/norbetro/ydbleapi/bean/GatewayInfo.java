/*
 * A read-only view of one gateway: uuid, online as an int, and nickname, all exposed through
 * getters.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 网关信息
 */
public class GatewayInfo implements Serializable {
    public String uuid;
    public int online;
    public String nickname;

    public String getUuid() {
        return uuid;
    }

    public int getOnline() {
        return online;
    }

    public String getNickname() {
        return nickname;
    }
}
