/*
 * Static helpers for the logging package: null-tolerant text checks, stack trace text, log level
 * names, array-aware string conversion, file listing sorted by modification time, MD5 hex digests,
 * and finding the first caller frame outside logging and thread classes. The helpers hold no
 * state. md5 relies on isEmpty, getDirAllFile on fileSortByTime and getStackOffset on
 * checkNotNull.
 */
package com.norbetro.ydbleapi.log;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YDLogUtils {
    /**
     * First stack index getStackOffset examines; frames below it are never returned.
     */
    private static final int MIN_STACK_OFFSET = 5;

    static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The same reference, including both null, is equal, but a single null is not. Two Strings use
     * String.equals, and any other mix compares char by char, so the String "ab" equals a
     * StringBuilder holding "ab".
     */
    static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }

        if (a != null && b != null) {
            int length = a.length();

            if (length == b.length()) {
                if (a instanceof String && b instanceof String) {
                    return a.equals(b);
                } else {
                    for (int i = 0; i < length; i++) {
                        if (a.charAt(i) != b.charAt(i)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    static String getStackTraceString(Throwable t) {
        if (t == null) {
            return "";
        }

        // The whole cause chain is walked first: if any cause is an UnknownHostException, the
        // result is empty rather than a trace.
        Throwable throwable = t;
        while (throwable != null) {
            if (throwable instanceof UnknownHostException) {
                return "";
            } else {
                throwable = throwable.getCause();
            }
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The flush makes sure all buffered text reaches the StringWriter before it is read.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Maps the android.util.Log priority constants to their names; any other value gives UNKNOWN.
     */
    static String logLevel(int value) {
        switch (value) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }

    public static String toString(Object object) {
        if (object == null) {
            return "null";
        }
        // Non-arrays use their own toString. Arrays are matched by component type because
        // Arrays.toString has one overload per primitive type.
        if (!object.getClass().isArray()) {
            return object.toString();
        }
        if (object instanceof boolean[]) {
            return Arrays.toString((boolean[]) object);
        }
        if (object instanceof byte[]) {
            return Arrays.toString((byte[]) object);
        }
        if (object instanceof char[]) {
            return Arrays.toString((char[]) object);
        }
        if (object instanceof short[]) {
            return Arrays.toString((short[]) object);
        }
        if (object instanceof int[]) {
            return Arrays.toString((int[]) object);
        }
        if (object instanceof long[]) {
            return Arrays.toString((long[]) object);
        }
        if (object instanceof float[]) {
            return Arrays.toString((float[]) object);
        }
        if (object instanceof double[]) {
            return Arrays.toString((double[]) object);
        }
        if (object instanceof Object[]) {
            // deepToString also expands nested arrays, e.g. an Object[] holding new int[]{1,2}
            // gives [[1, 2]].
            return Arrays.deepToString((Object[]) object);
        }
        return "Couldn't find a correct type for the object";
    }

    static <T> T checkNotNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }


    public static void fileSortByTime(List<File> list) {
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File file, File t1) {
                // Ascending by lastModified, so the oldest file comes first; the list is sorted in
                // place.
                return Long.compare(file.lastModified(), t1.lastModified());
            }
        });
    }


    public static List<File> getDirAllFile(File directory) {
        List<File> list = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list.
        File[] files = directory.listFiles();
        if(files == null){
            return list;
        }
        for (File file : files) {
            list.add(file);
        }
        fileSortByTime(list);
        return list;
    }

    public static String md5(final String string) {
        if (isEmpty(string)) {
            return "";
        }
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            // The string is converted to bytes with the platform default charset.
            final byte[] bytes = digester.digest(string.getBytes());
            final StringBuilder hexString = new StringBuilder();
            String hex;
            for (final byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes ff, and
                // single-digit values get a leading zero, e.g. 10 gives 0a, so the 16 digest bytes
                // always make 32 hex characters.
                hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (final NoSuchAlgorithmException ignored) {
            ignored.printStackTrace();
        }
        return "";
    }


    public static int getStackOffset(StackTraceElement[] trace) {
        checkNotNull(trace);

        // Returns the index of the first non-native frame at or after MIN_STACK_OFFSET whose class
        // is not Thread or one of the named logger classes, or -1 if none qualifies.
        for (int i = MIN_STACK_OFFSET; i < trace.length; i++) {
            StackTraceElement e = trace[i];
            if (!e.isNativeMethod()) {
                String name = e.getClassName();
                if (!name.equals(Thread.class.getName()) && !name.equals("com.orhanobut.logger.LoggerPrinter") && !name.equals("com.orhanobut.logger.Logger") && !name.equals("com.norbetro.ydbleapi.util.MyLogger")) {
                    return i;
                }
            }
        }
        return -1;
    }
}
