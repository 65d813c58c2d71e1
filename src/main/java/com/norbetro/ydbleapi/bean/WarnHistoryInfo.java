/*
 * Serializable warning record holding only a time value, read through the public field.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 告警记录
 */
public class WarnHistoryInfo implements Serializable {
    public long time;
}
