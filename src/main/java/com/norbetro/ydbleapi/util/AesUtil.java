/*
 * Encrypts and decrypts text with AES in CBC mode and passes ciphertext as Base64 text. Both
 * directions build their Cipher through cipher(), so the same key string yields the same key bytes
 * and IV on each side.
 */
package com.norbetro.ydbleapi.util;

import com.norbetro.ydbleapi.security.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding：密钥取key的UTF-8字节(补0或截为16字节)，IV同密钥；密文以Base64文本传输。
 */
public class AesUtil {

    public static String cbcEncrypt(String data, String key) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encode(out, "UTF-8");
    }

    public static String cbcDecrypt(String data, String key) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data.getBytes(StandardCharsets.UTF_8)));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // Arrays.copyOf pads with zero bytes or truncates to 16, which always gives AES-128. A
        // 5-byte key gets 11 zero bytes appended, and a 20-byte key loses its last 4 bytes.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return cipher;
    }
}
