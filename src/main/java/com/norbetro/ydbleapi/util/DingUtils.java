/*
 * Small helpers for lock handling: choosing the protocol from a version string, normalising and
 * comparing lock MAC addresses, and parsing dates to epoch seconds.
 */
package com.norbetro.ydbleapi.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 锁相关的小工具：协议版本、MAC格式、时间
 */
public class DingUtils {

    /** 蓝牙协议主版本号3及以上的锁使用新协议(会话密钥+挑战码) */
    public static boolean getIsUseNewProtocol(String model, String version) {
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        // The regex keeps the first run of digits after any leading non-digits, so "V3.1.2" gives
        // "3" and "abc" gives "", which returns false. model is not consulted, and a digit run too
        // long for an int makes parseInt throw NumberFormatException.
        String major = version.replaceAll("^\\D*(\\d*).*$", "$1");
        return !major.isEmpty() && Integer.parseInt(major) >= 3;
    }

    /**
     * 连接用的MAC：带冒号的原样转大写；不带冒号的(锁上报格式)按字节倒序并以冒号分隔，
     * 如 "A1B2C3D4E5F6" 得 "F6:E5:D4:C3:B2:A1"。
     */
    public static String getConnectLockMac(String mac) {
        if (mac == null || mac.contains(":")) {
            return mac == null ? null : mac.toUpperCase(Locale.US);
        }
        StringBuilder sb = new StringBuilder();
        // For "A1B2C3D4E5F6", i runs 10, 8, ..., 0, so "F6" is taken first. The colon is left off
        // only after the pair at index 0.
        for (int i = mac.length() - 2; i >= 0; i -= 2) {
            sb.append(mac, i, i + 2).append(i > 0 ? ":" : "");
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /** 两种MAC格式之间也能比较 */
    public static boolean isMacEqual(String mac1, String mac2) {
        return mac1 != null && mac2 != null && getConnectLockMac(mac1).equals(getConnectLockMac(mac2));
    }

    /** 日期文本转时间戳(秒)，解析失败返回0 */
    public static long date2TimeStamp(String date, String format) {
        try {
            // Milliseconds are divided by 1000. Unless the format carries a zone, the text is read
            // in the device's default time zone.
            return new SimpleDateFormat(format, Locale.US).parse(date).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
