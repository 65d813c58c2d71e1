package com.norbetro.ydbleapi.stack;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian byte helpers of the lock protocol.
 */
public class BytesUtilsBE {

    /** Two bytes, high first, as an unsigned value 0..65535. */
    public static int getShort(byte high, byte low) {
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    public static byte[] shortBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Up to four bytes, high first, as one number. */
    public static int byteInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static String bytes2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String byte2HexStr(byte[] bytes) {
        return bytes2HexString(bytes);
    }

    /** UTF-8 text of the bytes, null for null. */
    public static String byteArrayToStr(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
