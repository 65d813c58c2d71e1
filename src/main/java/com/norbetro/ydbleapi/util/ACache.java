/*
 * Stores serializable objects on disk, one file per key, inside a subdirectory of the app cache
 * directory picked by name. get builds an instance and creates that directory. put writes a value
 * with Java serialization, and getAsObject reads it back. remove deletes one key's file, and clear
 * deletes every file in the directory.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 按名称分区的对象缓存(如每个手机号一份)，每个键一个文件，保存在应用缓存目录。
 */
public class ACache {
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
        mDir.mkdirs();
    }

    public static ACache get(Context context, String name) {
        return new ACache(new File(context.getCacheDir(), "ACache_" + name));
    }

    private File file(String key) {
        // The file name is the decimal hashCode of the key, so key "a" is stored in file "97". A
        // null key throws NullPointerException before any file is touched.
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            // Write failures are only printed; the caller gets no signal that nothing was stored.
            e.printStackTrace();
        }
    }

    /** 没有该键或读取失败时返回null */
    public Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean remove(String key) {
        return file(key).delete();
    }

    public void clear() {
        File[] files = mDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
