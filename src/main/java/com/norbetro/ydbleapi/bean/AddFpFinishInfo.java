/*
 * Carries the outcome of one fingerprint enrolment, with every field public and filled in one go
 * by the constructor.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 录入指纹完成后上报服务器的信息
 */
public class AddFpFinishInfo {
    public int id;
    public String name;
    public String index;
    /** 1: the lock saved the fingerprint; 2: it failed to. */
    public int type;
    public YDPermission permission;
    public int back_rent_remind;

    /**
     * Every argument is stored as given without checks, and permission is kept by reference.
     */
    public AddFpFinishInfo(int id, String name, String index, int type, YDPermission permission, int back_rent_remind) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.type = type;
        this.permission = permission;
        this.back_rent_remind = back_rent_remind;
    }
}
