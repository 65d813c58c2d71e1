/*
 * Body for YdSaasApi.uploadFirmwareInfo2Server, built in one constructor call that sets every
 * field.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 上传锁版本信息的请求，未知值为null
 */
public class UploadVersionReq {
    public String firmware_version;
    public String hardware_version;
    public String boot_version;
    public String mcu_version;
    public String ble_version;
    public String model_id;
    /**
     * nb_type and nb_rsrp are boxed Integer so they can be null; Gson skips null fields by
     * default, so unknown values are left out of the JSON instead of being sent as 0.
     */
    public Integer nb_type;
    public String nb_imei;
    public String nb_imsi;
    public String nb_cid;
    public Integer nb_rsrp;

    /**
     * Parameters follow field order exactly; nine of them are Strings, so the compiler cannot
     * catch two swapped positions and callers must keep the order straight.
     */
    public UploadVersionReq(String firmware_version, String hardware_version, String boot_version, String mcu_version, String ble_version, String model_id, Integer nb_type, String nb_imei, String nb_imsi, String nb_cid, Integer nb_rsrp) {
        this.firmware_version = firmware_version;
        this.hardware_version = hardware_version;
        this.boot_version = boot_version;
        this.mcu_version = mcu_version;
        this.ble_version = ble_version;
        this.model_id = model_id;
        this.nb_type = nb_type;
        this.nb_imei = nb_imei;
        this.nb_imsi = nb_imsi;
        this.nb_cid = nb_cid;
        this.nb_rsrp = nb_rsrp;
    }
}
