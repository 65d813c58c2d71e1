/*
 * One lock key with its connection identifiers, credentials and permission window. It is
 * Serializable and is nested inside LockerInfo.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 蓝牙钥匙；也作为离线开门缓存保存
 */
public class BleKeyInfo implements Serializable {
    public int id;
    public String uuid;
    public String address;
    public String mac;
    /**
     * No field is transient, so token, aes_secret and transKey are written out with the rest
     * whenever the object is serialized.
     */
    public String token;
    public String aes_secret;
    public String transKey;
    public int used;
    public int is_default;
    public long valid_duration;
    public String write_raw;
    public boolean dark_bind;
    public boolean is_session_key;
    public int back_rent_remind;
    public BleKeyPermission permission;

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Accessor names drop the underscores of the field they map to; for example, getAesSecret
     * reads aes_secret.
     */
    public String getAesSecret() {
        return aes_secret;
    }

    public void setAesSecret(String aesSecret) {
        this.aes_secret = aesSecret;
    }

    public String getTransKey() {
        return transKey;
    }

    public void setTransKey(String transKey) {
        this.transKey = transKey;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    /**
     * is_default and back_rent_remind have no getter, so readers use the public fields.
     */
    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }

    public long getValid_duration() {
        return valid_duration;
    }

    public void setValid_duration(long valid_duration) {
        this.valid_duration = valid_duration;
    }

    public String getWrite_raw() {
        return write_raw;
    }

    /**
     * id, write_raw and permission have getters but no setters, so they are only set through the
     * public fields.
     */
    public boolean isDark_bind() {
        return dark_bind;
    }

    public void setDark_bind(boolean dark_bind) {
        this.dark_bind = dark_bind;
    }

    public boolean isIs_session_key() {
        return is_session_key;
    }

    public void setIs_session_key(boolean is_session_key) {
        this.is_session_key = is_session_key;
    }

    public BleKeyPermission getPermission() {
        return permission;
    }

    /**
     * Overwrites back_rent_remind with 0 unless model is a back-rent model: "DSL-PB10" keeps 1,
     * while "DSL-D2F" or null gives 0. Call it after the value is loaded.
     */
    public void judgeSupportBackRent(String model) {
        back_rent_remind = Constants.backRentRemind(model, back_rent_remind);
    }
}
