/*
 * Keeps SDK settings in one private SharedPreferences file through a lazily created singleton. put
 * picks the typed setter from the runtime class of the value and writes asynchronously with apply.
 * get picks the typed getter from the class of the default, so a value must be read back with a
 * default of the type it was stored as.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的SharedPreferences存取：值的类型由存入的值或默认值决定
 */
public class SPUtil {
    private static SPUtil sInstance;
    private final SharedPreferences mSp;

    private SPUtil(Context context) {
        mSp = context.getSharedPreferences("yd_ble_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized SPUtil getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton never holds an Activity. Later
            // calls ignore their context argument.
            sInstance = new SPUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSp.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, Double included, is stored as its toString text, and null stores a
            // null string.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Integer) {
            return mSp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSp.getFloat(key, (Float) defaultValue);
        }
        // A default of any other non-String type, such as a Double, makes this cast throw
        // ClassCastException. A null default reads the value as a String.
        return mSp.getString(key, (String) defaultValue);
    }

    public void remove(String key) {
        mSp.edit().remove(key).apply();
    }
}
