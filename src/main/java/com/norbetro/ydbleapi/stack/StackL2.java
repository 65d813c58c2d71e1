/*
 * Packs and unpacks the encrypted payload of lock commands. Outgoing fields go into a tag-to-bytes
 * map, which BleStack.mapToBytes serialises and aes encrypts. Incoming payloads are decrypted by
 * aes and turned back into a tag map by BleStack.originalDataToMap. The parse methods then read
 * typed values out of that map. List payloads are chains of TLV items whose values are maps
 * themselves; the records method splits them before the per-type parsers convert each map into a
 * bean. Failures surface as null rather than exceptions, so callers must check every result.
 */
package com.norbetro.ydbleapi.stack;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted layer of the lock protocol: the fields a command carries under
 * {@link BleStack#F_DATA}, a TLV map (see {@link BleStack#mapToBytes}) encrypted with AES, its key
 * the MD5 of the key text (old protocol: trans key, uuid from index 10 and frame time; new
 * protocol: session key and challenge code), and the records inside it.
 */
public class StackL2 {
    /** Tags of the encrypted fields. */
    public static final int K_BATTERY = 16, K_APP_VERSION = 52, K_OFFSET = 56, K_LENGTH = 57, K_CRC = 62,
            K_TOTAL_LENGTH = 63, K_DATA = 65, K_PASSWORD = 67, K_ID = 69, K_STATUS = 74, K_BEGIN = 75, K_END = 76,
            K_STATE = 77, K_TYPE = 78, K_BACK_RENT = 79, K_TEMPLATE_ID = 80, K_OPERATION = 81, K_ADMIN = 85,
            K_OTA_TYPE = 92, K_TOKEN = 97, K_AES_SECRET = 98, K_DEFAULT = 99, K_TIME = 128, K_CMD = 130,
            K_ERROR_CODE = 131, K_CONFIG = 150, K_BLE_ID_LIST = 164, K_COUNT = 216;
    /** Kinds (tag {@link #K_TYPE}) of the records in an event list. */
    public static final int RECORD_OPEN_DOOR = 1, RECORD_WARN = 2;
    /**
     * One shared Gson instance serves both the config serialiser and the JSON parsers.
     */
    private static final Gson GSON = new Gson();

    public static byte[] encryptData(Map<Integer, byte[]> map, String uuidPart, long time, String transKey) {
        // The key text is plain string concatenation, with time appended in decimal. For example,
        // trans key "K", uuid part "ab" and time 1700 give "Kab1700". The sender and lock must
        // build exactly the same text or decryption fails.
        return aes(Cipher.ENCRYPT_MODE, transKey + uuidPart + time, BleStack.mapToBytes(map));
    }

    public static byte[] encryptDataNewProtocol(Map<Integer, byte[]> map, String sessionKey, String challengeCode) {
        // Session key followed by challenge code; swapping their order yields a different MD5 and
        // so a different AES key.
        return aes(Cipher.ENCRYPT_MODE, sessionKey + challengeCode, BleStack.mapToBytes(map));
    }

    /** Null when data is missing or does not decrypt with these keys. */
    public static HashMap<Integer, Object> decryptData(byte[] data, String uuidPart, long time, String transKey) {
        // A wrong key normally fails padding in aes, so null reaches originalDataToMap here;
        // callers see that result.
        return BleStack.originalDataToMap(aes(Cipher.DECRYPT_MODE, transKey + uuidPart + time, data));
    }

    public static HashMap<Integer, Object> decryptDataNewProtocol(byte[] data, String sessionKey, String challengeCode) {
        return BleStack.originalDataToMap(aes(Cipher.DECRYPT_MODE, sessionKey + challengeCode, data));
    }

    /**
     * Shared by all four encrypt and decrypt entry points. A null input returns null without
     * touching the cipher.
     */
    private static byte[] aes(int mode, String key, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // MD5 always yields 16 bytes, so the key text of any length becomes an AES-128 key.
            byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // ECB with PKCS5 padding. Ciphertext is a multiple of 16 bytes, and a plaintext
            // already 16 bytes long grows by a full padding block.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * For payloads that are a plain TLV map without encryption.
     */
    public static HashMap<Integer, Object> parseMap(byte[] data) {
        return BleStack.originalDataToMap(data);
    }

    /** 2-byte ids; null for a missing or odd-length list. */
    public static List<Integer> parsePwdIdList(byte[] data) {
        // An empty array passes this check and gives an empty list, not null.
        if (data == null || data.length % 2 != 0) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) {
            // Each pair is read high byte first; for example, bytes 00 05 01 00 give ids 5 and
            // 256.
            ids.add(BytesUtilsBE.getShort(data[i], data[i + 1]));
        }
        return ids;
    }

    /** 2-byte NFC card ids, as {@link #parsePwdIdList}. */
    public static List<Integer> parseNFCIdList(byte[] data) {
        return parsePwdIdList(data);
    }

    /** Records, each the value of one TLV item, as maps; null when they do not parse. */
    static List<HashMap<Integer, Object>> records(byte[] data) {
        if (data == null) {
            return null;
        }
        List<HashMap<Integer, Object>> list = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            // Each item is a one-byte tag, a two-byte length and the value. This rejects a
            // truncated header or a value running past the end, so a partial list never yields
            // partial records.
            if (i + 3 > data.length || i + 3 + BytesUtilsBE.getShort(data[i + 1], data[i + 2]) > data.length) {
                return null;
            }
            // The tag byte at data[i] is skipped; only the value is parsed. For example, 41 00 03
            // x y z gives a three-byte item and moves i from 0 to 6.
            int len = BytesUtilsBE.getShort(data[i + 1], data[i + 2]);
            byte[] item = new byte[len];
            System.arraycopy(data, i + 3, item, 0, len);
            HashMap<Integer, Object> map = BleStack.originalDataToMap(item);
            // One malformed record discards the whole list.
            if (map == null) {
                return null;
            }
            list.add(map);
            i += 3 + len;
        }
        return list;
    }

    /**
     * Reads the tag's bytes as an unsigned big-endian number, so 01 00 gives 256. A missing tag
     * gives 0, and beyond eight bytes the leading bytes shift out.
     */
    static long longValue(HashMap<Integer, Object> map, int tag) {
        long value = 0;
        if (map.get(tag) != null) {
            for (byte b : (byte[]) map.get(tag)) {
                value = (value << 8) | (b & 0xff);
            }
        }
        return value;
    }

    static int intValue(HashMap<Integer, Object> map, int tag) {
        // The cast keeps only the low 32 bits, so a value wider than four bytes is truncated.
        return (int) longValue(map, tag);
    }

    static byte[] longBytes(long value) {
        // Times and permission bounds are written as six bytes, filled by BleStack.fillTime.
        byte[] out = new byte[6];
        BleStack.fillTime(out, value);
        return out;
    }

    static YDPermission permission(HashMap<Integer, Object> map) {
        // A record without permission tags still yields a permission, with status, begin and end
        // all 0.
        YDPermission p = new YDPermission();
        p.setStatus(intValue(map, K_STATUS));
        p.setBegin(longValue(map, K_BEGIN));
        p.setEnd(longValue(map, K_END));
        return p;
    }

    /** A password: id, password, permission, state and back-rent reminder. */
    public static HashMap<Integer, byte[]> pwdRecord(LockPasswordInfo pwd) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        // shortBytes keeps only the low 16 bits of the id; parsing reads it back as unsigned
        // 0..65535.
        map.put(K_ID, BytesUtilsBE.shortBytes(pwd.id));
        if (pwd.password != null) {
            map.put(K_PASSWORD, pwd.password.getBytes(StandardCharsets.UTF_8));
        }
        // A null permission leaves out the status, begin and end tags entirely.
        putPermission(map, pwd.permission);
        // State and reminder are cast to one byte, so only values 0..255 survive the trip through
        // intValue.
        map.put(K_STATE, new byte[]{(byte) pwd.pwd_state});
        map.put(K_BACK_RENT, new byte[]{(byte) pwd.back_rent_remind});
        return map;
    }

    public static ArrayList<LockPasswordInfo> parsePwdList(byte[] data) {
        List<HashMap<Integer, Object>> records = records(data);
        if (records == null) {
            return null;
        }
        ArrayList<LockPasswordInfo> list = new ArrayList<>();
        for (HashMap<Integer, Object> r : records) {
            LockPasswordInfo pwd = new LockPasswordInfo();
            pwd.id = intValue(r, K_ID);
            // A record without a password tag gives a null password.
            pwd.password = BytesUtilsBE.byteArrayToStr((byte[]) r.get(K_PASSWORD));
            pwd.permission = permission(r);
            pwd.pwd_state = intValue(r, K_STATE);
            pwd.back_rent_remind = intValue(r, K_BACK_RENT);
            list.add(pwd);
        }
        return list;
    }

    /** A fingerprint: id, template id, permission, state and back-rent reminder. */
    public static HashMap<Integer, byte[]> fpRecord(FingerPrintInfo fp) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        // Same layout as pwdRecord, with the template id in place of the password.
        map.put(K_ID, BytesUtilsBE.shortBytes(fp.id));
        if (fp.fp_template_id != null) {
            map.put(K_TEMPLATE_ID, fp.fp_template_id.getBytes(StandardCharsets.UTF_8));
        }
        putPermission(map, fp.permission);
        map.put(K_STATE, new byte[]{(byte) fp.fp_state});
        map.put(K_BACK_RENT, new byte[]{(byte) fp.back_rent_remind});
        return map;
    }

    public static ArrayList<FingerPrintInfo> parseFpList(byte[] data) {
        List<HashMap<Integer, Object>> records = records(data);
        if (records == null) {
            return null;
        }
        ArrayList<FingerPrintInfo> list = new ArrayList<>();
        for (HashMap<Integer, Object> r : records) {
            FingerPrintInfo fp = new FingerPrintInfo();
            fp.id = intValue(r, K_ID);
            // A missing template id tag leaves the field null.
            fp.fp_template_id = BytesUtilsBE.byteArrayToStr((byte[]) r.get(K_TEMPLATE_ID));
            fp.permission = permission(r);
            fp.fp_state = intValue(r, K_STATE);
            fp.back_rent_remind = intValue(r, K_BACK_RENT);
            list.add(fp);
        }
        return list;
    }

    /** NFC cards: id, card type (tag {@link #K_TYPE}), state and permission. */
    public static ArrayList<LockNFCInfo> parseNFCList(byte[] data) {
        List<HashMap<Integer, Object>> records = records(data);
        if (records == null) {
            return null;
        }
        ArrayList<LockNFCInfo> list = new ArrayList<>();
        for (HashMap<Integer, Object> r : records) {
            LockNFCInfo nfc = new LockNFCInfo();
            nfc.id = intValue(r, K_ID);
            // The card type shares tag K_TYPE with the record kind of event lists.
            nfc.card_type = intValue(r, K_TYPE);
            nfc.status = intValue(r, K_STATE);
            nfc.permission = permission(r);
            list.add(nfc);
        }
        return list;
    }

    /** The open-door records of an event list; each record's time (seconds) becomes milliseconds. */
    public static ArrayList<OpenDoorHistoryInfo> parseHistoryList(byte[] data) {
        List<HashMap<Integer, Object>> records = records(data);
        if (records == null) {
            return null;
        }
        ArrayList<OpenDoorHistoryInfo> list = new ArrayList<>();
        for (HashMap<Integer, Object> r : records) {
            // Records of any other kind are dropped, so a list holding only warnings parses to an
            // empty list, not null.
            if (intValue(r, K_TYPE) == RECORD_OPEN_DOOR) {
                OpenDoorHistoryInfo info = new OpenDoorHistoryInfo();
                // Seconds to milliseconds. A missing time tag gives 0.
                info.time = longValue(r, K_TIME) * 1000;
                list.add(info);
            }
        }
        return list;
    }

    public static ArrayList<WarnHistoryInfo> parseWarnHistoryList(byte[] data) {
        List<HashMap<Integer, Object>> records = records(data);
        if (records == null) {
            return null;
        }
        ArrayList<WarnHistoryInfo> list = new ArrayList<>();
        for (HashMap<Integer, Object> r : records) {
            // Same event list as parseHistoryList; this method keeps only the warning records.
            if (intValue(r, K_TYPE) == RECORD_WARN) {
                WarnHistoryInfo info = new WarnHistoryInfo();
                info.time = longValue(r, K_TIME) * 1000;
                list.add(info);
            }
        }
        return list;
    }

    /** NB module: type (tag {@link #K_TYPE}), IMEI (1), IMSI (2), cell id (3); rssi one signed byte. */
    public static NBInfo parseNBInfo(byte[] info, byte[] rssi) {
        NBInfo nb = new NBInfo();
        // Undecodable info leaves the type, IMEI, IMSI and cell id at their defaults, while rssi
        // is still read.
        HashMap<Integer, Object> map = info == null ? null : BleStack.originalDataToMap(info);
        if (map != null) {
            nb.nbType = intValue(map, K_TYPE);
            // Missing tags give null strings through byteArrayToStr.
            nb.nbIMEI = BytesUtilsBE.byteArrayToStr((byte[]) map.get(1));
            nb.nbIMSI = BytesUtilsBE.byteArrayToStr((byte[]) map.get(2));
            nb.nbCID = BytesUtilsBE.byteArrayToStr((byte[]) map.get(3));
        }
        if (rssi != null && rssi.length > 0) {
            // The byte is signed, so 0xC4 is stored as -60.
            nb.nbRSSI = rssi[0];
        }
        return nb;
    }

    /** The lock's configuration travels as the JSON of {@link LockConfigInfo}. */
    public static byte[] lockConfigBytes(LockConfigInfo config) {
        // Must stay in step with parseLockConfigInfo, which reads the same JSON back with the same
        // Gson instance.
        return GSON.toJson(config).getBytes(StandardCharsets.UTF_8);
    }

    public static LockConfigInfo parseLockConfigInfo(byte[] data) {
        return fromJson(data, LockConfigInfo.class);
    }

    /** A lock event travels as the JSON of {@link LockEventInfo}; null when it is not one. */
    public static LockEventInfo parseLockEvent(byte[] data) {
        return fromJson(data, LockEventInfo.class);
    }

    private static <T> T fromJson(byte[] data, Class<T> type) {
        try {
            // Null data skips Gson. Malformed JSON is caught below and also gives null.
            return data == null ? null : GSON.fromJson(new String(data, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    static void putPermission(HashMap<Integer, byte[]> map, YDPermission p) {
        // A null permission writes nothing, unlike the overload below, which always writes all
        // three tags.
        if (p != null) {
            putPermission(map, p.getStatus(), p.getBegin(), p.getEnd());
        }
    }

    static void putPermission(HashMap<Integer, byte[]> map, int status, long begin, long end) {
        // Only the low 8 bits of status are kept.
        map.put(K_STATUS, new byte[]{(byte) status});
        map.put(K_BEGIN, longBytes(begin));
        map.put(K_END, longBytes(end));
    }

    static byte[] idListBytes(List<Integer> ids) {
        // A null list throws here. Each id takes two bytes high first, the inverse of
        // parsePwdIdList, and ids above 65535 lose their high bits.
        byte[] out = new byte[ids.size() * 2];
        for (int i = 0; i < ids.size(); i++) {
            out[2 * i] = (byte) (ids.get(i) >> 8);
            out[2 * i + 1] = (byte) (ids.get(i) & 0xff);
        }
        return out;
    }
}
