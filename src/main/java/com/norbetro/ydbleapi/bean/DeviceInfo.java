package com.norbetro.ydbleapi.bean;

/**
 * 服务器返回的设备及其蓝牙钥匙
 */
public class DeviceInfo {
}
