/*
 * Fills the lock's identity and version fields from the parsed TLV map: the strings through
 * text(), and has_super and factory_state through number().
 */
package com.norbetro.ydbleapi.stack;

/**
 * Command 129 with lockInfoType 2: the lock's configuration, sent before it is bound.
 */
public class BleCmdRequestConfigRet extends BleCommand {
    public String device_sn;
    public String device_mac;
    public String device_model;
    public String hardware_version;
    public String protocol_version;
    public int has_super;
    public int factory_state;
    public String app_version;
    public String zigbee_version;

    @Override
    void read() {
        // super.read() runs first and fills lockInfoType and errorCode from the same map.
        super.read();
        device_sn = text(BleStack.F_SN);
        device_mac = text(BleStack.F_MAC);
        device_model = text(BleStack.F_MODEL);
        hardware_version = text(BleStack.F_HARDWARE);
        protocol_version = text(BleStack.F_PROTOCOL);
        // number() returns 0 for an absent tag, so a missing flag reads as 0.
        has_super = number(BleStack.F_HAS_SUPER);
        factory_state = number(BleStack.F_FACTORY);
        app_version = text(BleStack.F_APP);
        zigbee_version = text(BleStack.F_ZIGBEE);
    }
}
