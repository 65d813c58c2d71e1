/*
 * File helpers for the SDK: directories under the app files dir, whole-file reads, a CRC16 over a
 * file, appending fingerprint template chunks, storing a string map with Java serialization, and
 * zipping a folder's top-level files. fileToBytes is the shared reader. getFileCrc and zipFolder
 * both go through it, so in those two methods an unreadable file counts as empty.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件工具
 */
public class FileUtils {

    /** 应用文件目录下的子目录(不存在则创建)，以"/"结尾 */
    public static String getDirPath(Context context, String subDir) {
        File dir = new File(context.getFilesDir(), subDir);
        dir.mkdirs();
        // The trailing slash lets callers append a file name directly, as
        // writeFpTemplateInFileByRdA does.
        return dir.getAbsolutePath() + "/";
    }

    /** 读出整个文件，失败时返回空数组 */
    public static byte[] fileToBytes(String path) {
        File file = new File(path);
        // The buffer is sized from the file length before reading. For a missing file, opening the
        // stream throws, and the method returns an empty array.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            int len;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full or the stream ends.
            while (off < data.length && (len = in.read(data, off, data.length - off)) > 0) {
                off += len;
            }
        } catch (Exception e) {
            return new byte[0];
        }
        return data;
    }

    /** 文件内容的CRC16(CCITT：多项式0x1021，初值0xFFFF) */
    public static int getFileCrc(String path) {
        int crc = 0xFFFF;
        for (byte b : fileToBytes(path)) {
            // Each byte goes into the high half and is then shifted out MSB first. The ASCII bytes
            // "123456789" give 0x29B1.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The shifts inside the loop are not masked, but only bit 15 is ever tested and higher
        // bits never flow down, so masking once here gives the same 16-bit value.
        return crc & 0xFFFF;
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** 指纹模板分包数据依次追加到模板文件 */
    public static void writeFpTemplateInFileByRdA(byte[] data, Context context) {
        try (RandomAccessFile file = new RandomAccessFile(getDirPath(context, "/fingerprint/") + "template.jpeg", "rw")) {
            // Seeking to the current length makes each call append. Chunks must therefore arrive
            // in order, and a file left from an earlier template would be extended rather than
            // replaced.
            file.seek(file.length());
            file.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 应用私有文件中保存的映射表，读取失败时为空表 */
    public static HashMap<String, String> syncHashMapFromFile(Context context, String name) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            // Anything that is not a HashMap makes this cast throw, and the empty map is returned.
            // Key and value types are not checked here.
            return (HashMap<String, String>) in.readObject();
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public static void syncHashMapToFile(Context context, HashMap<String, String> map, String name) {
        // MODE_PRIVATE replaces the whole file each time, so the map passed in becomes the
        // complete stored state.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 把文件夹下的文件打包为zip */
    public static void zipFolder(String srcFolder, String destZip) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destZip))) {
            File[] files = new File(srcFolder).listFiles();
            if (files == null) {
                // listFiles returns null for a missing path or a non-directory, and that case is
                // reported to the caller as FileNotFoundException.
                throw new java.io.FileNotFoundException(srcFolder);
            }
            for (File file : files) {
                // Only files directly inside the folder are stored, under their bare names;
                // subfolders are skipped.
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(fileToBytes(file.getAbsolutePath()));
                    zip.closeEntry();
                }
            }
        }
    }
}
