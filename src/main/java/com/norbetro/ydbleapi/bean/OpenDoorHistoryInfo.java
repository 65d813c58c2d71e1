/*
 * Serializable record whose time HttpMethod.getOpenDoorHistory fills from the server history list.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 开门记录，time为毫秒
 */
public class OpenDoorHistoryInfo implements Serializable {
    public long time;

    public long getTime() {
        return time;
    }
}
