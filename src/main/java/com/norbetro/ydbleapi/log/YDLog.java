/*
 * Logs to logcat and, once start() opens a per-day file under a folder on external storage, also
 * appends each line there with its time, level and caller position. The writer, file and folder
 * are shared statics, guarded by the class lock in start(), write() and clear(). clear() drops the
 * writer, so file output stays off until start() runs again.
 */
package com.norbetro.ydbleapi.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SDK日志：按级别输出到logcat(可关)，start()之后同时写入日志文件夹下按天命名的文件(可关)。
 */
public class YDLog {
    private static final String FOLDER = "YDBleLog";
    private static boolean sLogEnabled = true;
    private static boolean sLogcatEnabled = true;
    private static File sFolder;
    private static File sFile;
    private static PrintWriter sWriter;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogcatEnabled(boolean enabled) {
        sLogcatEnabled = enabled;
    }

    /** 打开当天的日志文件，之后的日志追加写入(已打开且文件还在时不变) */
    public static synchronized void start() {
        sFolder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        File file = new File(sFolder, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        // The open writer is kept only if it targets today's file and that file still exists; a
        // new day or a deleted file makes start() reopen.
        if (sWriter != null && file.equals(sFile) && file.exists()) {
            return;
        }
        if (sWriter != null) {
            sWriter.close();
        }
        sFolder.mkdirs();
        try {
            // Append mode keeps the earlier lines of the same day; autoFlush makes each println
            // reach the file at once.
            sWriter = new PrintWriter(new FileWriter(file, true), true);
            sFile = file;
        } catch (Exception e) {
            // On failure, file output stays off until the next start(); logcat output is not
            // affected.
            sWriter = null;
            Log.e("YDLog", YDLogUtils.getStackTraceString(e));
        }
    }

    public static void log(int priority, String tag, Object message) {
        write(priority, YDLogUtils.isEmpty(tag) ? "YDLog" : tag, YDLogUtils.toString(message));
    }

    private static synchronized void write(int priority, String tag, String message) {
        if (sLogcatEnabled) {
            Log.println(priority, tag, message);
        }
        if (sLogEnabled && sWriter != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            sWriter.println(time + " " + YDLogUtils.logLevel(priority) + "/" + tag + " " + caller() + message);
        }
    }

    /** 调用日志的代码位置，如 "(YDBleManager.java:120) " */
    private static String caller() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int offset = YDLogUtils.getStackOffset(trace);
        // A negative offset means no caller frame was found, so the prefix is empty.
        return offset < 0 ? "" : "(" + trace[offset].getFileName() + ":" + trace[offset].getLineNumber() + ") ";
    }

    public static String getLogFolderPath() {
        return sFolder == null ? null : sFolder.getAbsolutePath();
    }

    /** 日志文件，按修改时间从旧到新 */
    public static List<File> getLogFiles() {
        // Built from the storage root directly, so it works even before start() has set sFolder.
        return YDLogUtils.getDirAllFile(new File(Environment.getExternalStorageDirectory(), FOLDER));
    }

    /** 关闭当前文件并删除所有日志文件；再次start()后重新记录 */
    public static synchronized void clear() {
        if (sWriter != null) {
            sWriter.close();
            sWriter = null;
        }
        for (File file : getLogFiles()) {
            file.delete();
        }
    }
}
