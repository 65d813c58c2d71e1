/*
 * Describes one lock: its identity, model, firmware versions, state flags and ownership fields,
 * plus the BLE key for it. It is Serializable together with that key.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

/**
 * 门锁信息
 */
public class LockerInfo implements Serializable {
    public String uuid;
    public String name;
    public String sn;
    public String mac;
    public String modelName;
    /**
     * Versions are kept as strings, so any comparison needs parsing; this bean does none.
     */
    public String hardware_version;
    public String protocol_version;
    public int has_super;
    public int factory_state;
    public String app_version;
    public String zigbee_version;
    public int power;
    public int online;
    public int role;
    public int accepted;
    public String parent;
    public long createTime;
    /**
     * Serializing a LockerInfo also writes the nested BleKeyInfo, including its token and secrets,
     * since neither class marks them transient.
     */
    public BleKeyInfo bleKey;

    /**
     * uuid, power, online, role, accepted, parent, createTime and bleKey have only getters and are
     * set through the public fields.
     */
    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getSn() {
        return sn;
    }

    public String getMac() {
        return mac;
    }

    public String getModelName() {
        return modelName;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public int getHas_super() {
        return has_super;
    }

    public int getFactory_state() {
        return factory_state;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getZigbee_version() {
        return zigbee_version;
    }

    public int getPower() {
        return power;
    }

    public int getOnline() {
        return online;
    }

    public int getRole() {
        return role;
    }

    public int getAccepted() {
        return accepted;
    }

    public String getParent() {
        return parent;
    }

    public long getCreateTime() {
        return createTime;
    }

    public BleKeyInfo getBleKey() {
        return bleKey;
    }

    /**
     * Setters cover name through zigbee_version and simply assign without checks.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    public void setHas_super(int has_super) {
        this.has_super = has_super;
    }

    public void setFactory_state(int factory_state) {
        this.factory_state = factory_state;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setZigbee_version(String zigbee_version) {
        this.zigbee_version = zigbee_version;
    }
}
