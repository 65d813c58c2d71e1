/*
 * One NFC card record. id, card_type, status and permission are read through getters, while name,
 * operation and operation_stage are only set through setters or the public fields.
 */
package com.norbetro.ydbleapi.bean;

/**
 * NFC卡信息
 */
public class LockNFCInfo {
    public int id;
    public String name;
    public int card_type;
    public int status;
    public YDPermission permission;
    public int operation;
    public int operation_stage;

    public int getId() {
        return id;
    }

    public int getCard_type() {
        return card_type;
    }

    public int getStatus() {
        return status;
    }

    public YDPermission getPermission() {
        return permission;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCard_type(int card_type) {
        this.card_type = card_type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Keeps the given YDPermission by reference, so later changes to it show here.
     */
    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }
}
