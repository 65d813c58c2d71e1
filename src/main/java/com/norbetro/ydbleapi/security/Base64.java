/*
 * Thin wrappers on android.util.Base64: decode takes DEFAULT-format input, and encode emits one
 * unwrapped line, read back as a string in the given charset.
 */
package com.norbetro.ydbleapi.security;

import java.io.UnsupportedEncodingException;

/**
 * Base64编解码
 */
public class Base64 {

    public static byte[] decode(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
        return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP), charset);
    }
}
