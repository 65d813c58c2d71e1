/*
 * Field-only NB module holder; its int fields default to 0, not null.
 */
package com.norbetro.ydbleapi.bean.ydv3;

/**
 * NB模组信息
 */
public class NBInfo {
    public int nbType;
    public String nbIMEI;
    public String nbIMSI;
    public String nbCID;
    public int nbRSSI;
}
