/*
 * Thin front end over YDLog. Each instance carries a tag and forwards d, i and e with the matching
 * android.util.Log priority. The other methods pass the file and logcat switches, start, folder
 * lookup, file listing and clearing straight to YDLog, so they behave the same on any instance.
 * ddLog makes a new instance on every call, and getLogger returns one shared instance tagged
 * YDLog.
 */
package com.norbetro.ydbleapi.util;

import android.util.Log;

import com.norbetro.ydbleapi.log.YDLog;

import java.io.File;
import java.util.List;

/**
 * SDK日志入口：MyLogger.ddLog(TAG).e(...) 按标签输出，MyLogger.getLogger() 管理日志文件。
 */
public class MyLogger {
    private static final MyLogger sLogger = new MyLogger("YDLog");
    private final String tag;

    private MyLogger(String tag) {
        this.tag = tag;
    }

    public static MyLogger ddLog(String tag) {
        return new MyLogger(tag);
    }

    public static MyLogger getLogger() {
        return sLogger;
    }

    public void d(Object message) {
        YDLog.log(Log.DEBUG, tag, message);
    }

    public void i(Object message) {
        YDLog.log(Log.INFO, tag, message);
    }

    public void e(Object message) {
        YDLog.log(Log.ERROR, tag, message);
    }

    /** 是否写日志文件 */
    public void enableLog(boolean enable) {
        YDLog.setLogEnabled(enable);
    }

    /** 是否输出到logcat */
    public void enableLogcat(boolean enable) {
        YDLog.setLogcatEnabled(enable);
    }

    public void start() {
        YDLog.start();
    }

    public String getLogFolderPath() {
        return YDLog.getLogFolderPath();
    }

    public List<File> getLogFilePaths() {
        return YDLog.getLogFiles();
    }

    public void clear() {
        YDLog.clear();
    }
}
