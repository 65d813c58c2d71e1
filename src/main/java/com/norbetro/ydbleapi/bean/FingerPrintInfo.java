/*
 * One fingerprint record with its permission, state and template metadata. It is Serializable,
 * with getters for what is read back and setters for the fields set in code.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 指纹信息；template_data为模板原始数据，不随JSON和本地文件保存
 */
public class FingerPrintInfo implements Serializable {
    public int id;
    public String name;
    public YDPermission permission;
    public int back_rent_remind;
    public int data_crc;
    public int fp_state;
    /**
     * Fields such as fp_template_id, renter_id and foreign_key have only a getter or only a
     * setter, so the other side goes through the public field.
     */
    public String fp_template_id;
    public String renter_id;
    public String foreign_key;
    /**
     * fp_id is an int here while FpTemplateResponse carries fp_id as a String, so moving a value
     * between them needs a conversion.
     */
    public int fp_id;
    public int operation;
    public int operation_stage;
    public int template_length;
    /**
     * Being transient, the template is left out of Java serialization, so a deserialized copy
     * returns null from getTemplate_data until it is set again.
     */
    public transient byte[] template_data;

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

    public int getData_crc() {
        return data_crc;
    }

    public int getFp_state() {
        return fp_state;
    }

    public String getFp_template_id() {
        return fp_template_id;
    }

    public String getRenter_id() {
        return renter_id;
    }

    /**
     * Returns the stored array itself, so changes made to it reach this object.
     */
    public byte[] getTemplate_data() {
        return template_data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }

    public void setData_crc(int data_crc) {
        this.data_crc = data_crc;
    }

    public void setFp_state(int fp_state) {
        this.fp_state = fp_state;
    }

    public void setForeign_key(String foreign_key) {
        this.foreign_key = foreign_key;
    }

    public void setFp_id(int fp_id) {
        this.fp_id = fp_id;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setOperation_stage(int operation_stage) {
        this.operation_stage = operation_stage;
    }

    public void setTemplate_length(int template_length) {
        this.template_length = template_length;
    }

    public void setTemplate_data(byte[] template_data) {
        this.template_data = template_data;
    }
}
