package com.norbetro.ydbleapi.util;

/**
 * 字节与十六进制文本转换
 */
public class DingTextUtils {

    /** 如 {0x0a, 0x1b} 得 "0a1b" */
    public static String convertToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /** 如 {0x0a, 0x1b} 得 "0a 1b" */
    public static String convertToHexStringWithSpace(byte[] data) {
        return convertToHexString(data).replaceAll("(..)(?!$)", "$1 ");
    }
}
