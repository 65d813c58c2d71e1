/*
 * One lock password with its permission, state and reminder flags. It is Serializable and no field
 * is transient, so password is written out with the rest.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 门锁密码信息
 */
public class LockPasswordInfo implements Serializable {
    public int id;
    public String name;
    public String password;
    /**
     * Uses the same YDPermission type as the fingerprint and NFC beans.
     */
    public YDPermission permission;
    public int back_rent_remind;
    public int notify;
    public int operation;
    public int operation_stage;
    public int pwd_state;
    public long time;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public int getBack_rent_remind() {
        return back_rent_remind;
    }

    public int getNotify() {
        return notify;
    }

    public int getOperation() {
        return operation;
    }

    public int getOperation_stage() {
        return operation_stage;
    }

    public int getPwd_state() {
        return pwd_state;
    }

    public long getTime() {
        return time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }

    public void setPwd_state(int pwd_state) {
        this.pwd_state = pwd_state;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Follows the same rule as BleKeyInfo: back_rent_remind keeps its value only for the listed
     * back-rent models, so 1 stays 1 for "DSL-PB09" and becomes 0 for any other model or null.
     * Call it after the value is set, since it overwrites it.
     */
    public void judgeSupportBackRent(String model) {
        back_rent_remind = Constants.backRentRemind(model, back_rent_remind);
    }
}
