/*
 * Returned by YdSaasApi.getOTAInfo; holds the upgrade version, the declared length and CRC, and
 * the image bytes.
 */
package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 整包升级信息
 */
public class OTAInfo {
    public String version;
    public int data_length;
    public int data_crc;
    /**
     * Gson maps a JSON array of numbers to byte[]; length and CRC are stored separately, and
     * nothing in this class compares them with data.
     */
    public byte[] data;

    public byte[] getData() {
        return data;
    }

    public int getData_crc() {
        return data_crc;
    }

    public int getData_length() {
        return data_length;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setData_crc(int data_crc) {
        this.data_crc = data_crc;
    }

    public void setData_length(int data_length) {
        this.data_length = data_length;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
