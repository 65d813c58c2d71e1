/*
 * Holds one battery reading in batt, set through setBatt or the public field.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 电池电量
 */
public class BatteryInfo {
    public int batt;

    public void setBatt(int batt) {
        this.batt = batt;
    }
}
