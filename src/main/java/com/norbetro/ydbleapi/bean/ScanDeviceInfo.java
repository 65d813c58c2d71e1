/*
 * Mutable pair of a scanned Bluetooth device and its signal reading, reached through plain getters
 * and setters.
 */
package com.norbetro.ydbleapi.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的蓝牙设备及信号强度
 */
public class ScanDeviceInfo {
    public BluetoothDevice bleDevice;
    /**
     * Signal strength as given by the scan; the setter stores any int.
     */
    public int rssi;

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
