package com.norbetro.ydbleapi.stack;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Frames of the lock protocol, as the phone and the lock write them to each other over the UART
 * characteristics.
 *
 * A frame is an 8-byte header and a body:
 * <pre>
 * [0..1] 0xD5 0x5D   [2..3] body length   [4] msgType (1 ack, 2 command)
 * [5] ack flag (1 accepted)   [6..7] seqId   body: [cmdid] fields
 * </pre>
 * An ack has no body. The fields are a TLV list ({@link #mapToBytes}): tag (1 byte), length (2
 * bytes), value. A frame longer than one notification arrives in pieces, which {@link #parse}
 * joins in {@link #mBuffer}.
 *
 * Commands of a lock session carry their own fields encrypted under {@link #F_DATA} (see
 * {@link StackL2}): the old protocol with the lock's uuid and trans key and the frame's
 * {@link #F_TIME}, the new one with the session key and the lock's challenge code. Inside, tag
 * {@link StackL2#K_CMD} names the action.
 */
public class BleStack {
    private static final byte MAGIC0 = (byte) 0xD5, MAGIC1 = 0x5D;
    private static final int HEADER = 8;

    /** Frame fields (outer TLV tags). */
    public static final int F_ERROR = 1, F_TIME = 2, F_DATA = 3, F_CHALLENGE = 4, F_UUID = 5, F_INFO_TYPE = 6,
            F_TRANS_KEY = 7, F_OPENID = 8, F_TOKEN = 9, F_SN = 10, F_MAC = 11, F_MODEL = 12, F_HARDWARE = 13,
            F_PROTOCOL = 14, F_HAS_SUPER = 15, F_FACTORY = 16, F_APP = 17, F_ZIGBEE = 18;

    /** Commands of the phone. */
    public static final int CMD_REQUEST_CONFIG = 1, CMD_SEND_UUID = 2, CMD_GET_UUID = 3, CMD_UNLOCK = 6,
            CMD_REMOTE_RSP = 12, CMD_SERVICE = 17;
    /** Replies and reports of the lock; it also sends 8 (session key taken) and 32 (offline unlock). */
    public static final int CMD_UNLOCK_RET = 4, CMD_UUID_RET = 5, CMD_OTA_RET = 84, CMD_LOCK_INFO = 129,
            CMD_POST_DEVICE = 134, CMD_POST_DEVICE_RAW = 136, CMD_REMOTE_SERVICE_RET = 139, CMD_STATUS_RET = 145, CMD_SIGN_ERROR = 161;

    /** Actions (tag {@link StackL2#K_CMD}) of the commands that take none from their caller. */
    public static final int ACT_BLE_ADD = 101, ACT_PWD_ADD = 102, ACT_PWD_DELETE = 103, ACT_PWD_UPDATE = 104,
            ACT_FP_DELETE = 105, ACT_FP_UPDATE = 106, ACT_BLE_DELETE = 107, ACT_BLE_ID_LIST = 108,
            ACT_BLE_UPDATE = 109, ACT_SET_CONFIG = 110, ACT_UTC_TIME = 111, ACT_UNLOCK = 112;

    /** Pieces of a frame received so far; null when none is pending. */
    public static byte[] mBuffer;
    private static int sSeqId;

    /**
     * Joins data to what {@link #mBuffer} holds and parses the frame once it is whole. Returns null
     * while pieces are missing and for bytes that do not start a frame.
     */
    public static synchronized BleMessage parse(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] buf = data;
        if (mBuffer != null) {
            buf = new byte[mBuffer.length + data.length];
            System.arraycopy(mBuffer, 0, buf, 0, mBuffer.length);
            System.arraycopy(data, 0, buf, mBuffer.length, data.length);
        }
        mBuffer = null;
        if (buf.length == 0 || buf[0] != MAGIC0 || (buf.length > 1 && buf[1] != MAGIC1)) {
            return null;
        }
        if (buf.length < HEADER || buf.length < HEADER + BytesUtilsBE.getShort(buf[2], buf[3])) {
            mBuffer = buf;
            return null;
        }
        int end = HEADER + BytesUtilsBE.getShort(buf[2], buf[3]);
        int msgType = buf[4];
        BleMessage msg;
        if (msgType == BleMessage.TYPE_ACK) {
            msg = new BleMessage();
        } else if (msgType == BleMessage.TYPE_COMMAND && end > HEADER) {
            byte[] fields = new byte[end - HEADER - 1];
            System.arraycopy(buf, HEADER + 1, fields, 0, fields.length);
            HashMap<Integer, Object> map = originalDataToMap(fields);
            if (map == null) {
                return null;
            }
            BleCommand cmd = newCommand(buf[HEADER] & 0xff, map);
            cmd.cmdid = buf[HEADER] & 0xff;
            cmd.fields = map;
            cmd.originData = new byte[end];
            System.arraycopy(buf, 0, cmd.originData, 0, end);
            cmd.read();
            msg = cmd;
        } else {
            return null;
        }
        msg.msgType = msgType;
        msg.ok = buf[5] == 1;
        msg.seqId = BytesUtilsBE.getShort(buf[6], buf[7]);
        return msg;
    }

    private static BleCommand newCommand(int cmdid, HashMap<Integer, Object> map) {
        switch (cmdid) {
            case CMD_UNLOCK_RET:
                return new BleCmdUnlockRet();
            case CMD_UUID_RET:
                return new BleCmdUuidRet();
            case CMD_OTA_RET:
                return new BleCmdAutoDecryptRet();
            case CMD_LOCK_INFO:
                return map.containsKey(F_INFO_TYPE) && BytesUtilsBE.byteInt((byte[]) map.get(F_INFO_TYPE)) == 2
                        ? new BleCmdRequestConfigRet() : new BleCmdSendUuidRet();
            case CMD_POST_DEVICE:
                return new BleCmdPostDeviceRet();
            case CMD_POST_DEVICE_RAW:
                return new BleCmdPostDeviceRawRet();
            case CMD_REMOTE_SERVICE_RET:
            case CMD_STATUS_RET:
                return new BleCmdEncryptRet();
            case CMD_SIGN_ERROR:
                return new BleCmdSignErrorRet();
            default:
                return new BleCommand();
        }
    }

    /** TLV fields to a map of tag to value bytes; null when they run past the end. */
    public static HashMap<Integer, Object> originalDataToMap(byte[] data) {
        if (data == null) {
            return null;
        }
        HashMap<Integer, Object> map = new HashMap<>();
        int i = 0;
        while (i < data.length) {
            if (i + 3 > data.length) {
                return null;
            }
            int len = BytesUtilsBE.getShort(data[i + 1], data[i + 2]);
            if (i + 3 + len > data.length) {
                return null;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i + 3, value, 0, len);
            map.put(data[i] & 0xff, value);
            i += 3 + len;
        }
        return map;
    }

    /** A map of tag to value bytes as TLV fields, tags in ascending order. */
    public static byte[] mapToBytes(Map<?, ?> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(map).entrySet()) {
            putField(out, ((Number) e.getKey()).intValue(), (byte[]) e.getValue());
        }
        return out.toByteArray();
    }

    static void putField(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** A command frame with the next seqId. */
    public static synchronized byte[] constructFrame(int cmdid, Map<?, ?> fields) {
        sSeqId = (sSeqId + 1) & 0xffff;
        byte[] body = mapToBytes(fields);
        byte[] frame = header(BleMessage.TYPE_COMMAND, 0, sSeqId, body.length + 1);
        frame[HEADER] = (byte) cmdid;
        System.arraycopy(body, 0, frame, HEADER + 1, body.length);
        return frame;
    }

    private static byte[] header(int msgType, int flag, int seqId, int bodyLength) {
        byte[] frame = new byte[HEADER + bodyLength];
        frame[0] = MAGIC0;
        frame[1] = MAGIC1;
        frame[2] = (byte) (bodyLength >> 8);
        frame[3] = (byte) bodyLength;
        frame[4] = (byte) msgType;
        frame[5] = (byte) flag;
        frame[6] = (byte) (seqId >> 8);
        frame[7] = (byte) seqId;
        return frame;
    }

    public static byte[] constructAck(int seqId, boolean flag) {
        return header(BleMessage.TYPE_ACK, flag ? 1 : 0, seqId, 0);
    }

    /** Six bytes, high first: the time in seconds. */
    public static void fillTime(byte[] dest, long seconds) {
        for (int i = 5; i >= 0; i--) {
            dest[i] = (byte) seconds;
            seconds >>= 8;
        }
    }

    private static HashMap<Integer, byte[]> fields(Object... tagValues) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        for (int i = 0; i < tagValues.length; i += 2) {
            Object v = tagValues[i + 1];
            if (v != null) {
                map.put((Integer) tagValues[i], v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v);
            }
        }
        return map;
    }

    /** Action and entries of an encrypted command. */
    private static HashMap<Integer, byte[]> action(int action, Map<?, ?> entries) {
        HashMap<Integer, byte[]> map = new HashMap<>();
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            map.put(((Number) e.getKey()).intValue(), (byte[]) e.getValue());
        }
        map.put(StackL2.K_CMD, BytesUtilsBE.shortBytes(action));
        return map;
    }

    /** An old-protocol command: its entries encrypted with the uuid (from index 10), the time and transKey. */
    private static byte[] oldService(int cmdid, String uuid, String transKey, Map<Integer, byte[]> entries) {
        return sealOld(cmdid, transKey, uuid.substring(10), entries);
    }

    private static byte[] sealOld(int cmdid, String key, String uuidPart, Map<Integer, byte[]> entries) {
        long time = System.currentTimeMillis() / 1000;
        return constructFrame(cmdid, fields(F_TIME, BytesUtilsBE.intBytes((int) time),
                F_DATA, StackL2.encryptData(entries, uuidPart, time, key)));
    }

    /** A new-protocol command: its entries encrypted with the session key and challenge code. */
    private static byte[] newService(int cmdid, String sessionKey, String challengeCode, Map<Integer, byte[]> entries) {
        return constructFrame(cmdid, fields(F_DATA, StackL2.encryptDataNewProtocol(entries, sessionKey, challengeCode)));
    }

    public static byte[] constructRequestConfig(int type) {
        return constructFrame(CMD_REQUEST_CONFIG, fields(F_INFO_TYPE, new byte[]{(byte) type}));
    }

    public static byte[] constructGetUuid() {
        return constructFrame(CMD_GET_UUID, fields());
    }

    public static byte[] constructSendUuid(String uuid, String transKey) {
        return constructFrame(CMD_SEND_UUID, fields(F_UUID, uuid, F_TRANS_KEY, transKey));
    }

    public static byte[] constructGetChallengeCode(Map<?, ?> map, int cmdid) {
        return constructFrame(cmdid, map);
    }

    public static byte[] constructCheckToken(int cmdid, String openid, String token) {
        return constructFrame(cmdid, fields(F_OPENID, openid, F_TOKEN, token));
    }

    public static byte[] constructSetDeviceStatus(String uuid, String transKey, int action, Map<?, ?> entries) {
        return oldService(CMD_SERVICE, uuid, transKey, action(action, entries));
    }

    public static byte[] constructNewProtocolSetDeviceStatus(String sessionKey, String challengeCode, int action, Map<?, ?> entries) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(action, entries));
    }

    /** Action with the OTA type (tag 92) and target version (tag 52) added to entries. */
    public static byte[] constructNewProtocolSetOTAStatus(String sessionKey, String challengeCode, int action, int otaType,
                                                          String version, Map<?, ?> entries) {
        HashMap<Integer, byte[]> map = action(action, entries);
        map.putAll(fields(StackL2.K_OTA_TYPE, new byte[]{(byte) otaType}, StackL2.K_APP_VERSION, version));
        return newService(CMD_SERVICE, sessionKey, challengeCode, map);
    }

    public static byte[] constructGetUtcTime(String uuid, String transKey, long seconds) {
        return oldService(CMD_SERVICE, uuid, transKey, timeEntries(seconds));
    }

    public static byte[] constructNewProtocolGetUtcTime(String sessionKey, String challengeCode, long seconds) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, timeEntries(seconds));
    }

    private static HashMap<Integer, byte[]> timeEntries(long seconds) {
        byte[] time = new byte[6];
        fillTime(time, seconds);
        return action(ACT_UTC_TIME, fields(StackL2.K_TIME, time));
    }

    /** Answers a lock's result of action actionCode (tag 130) with reserved (tag 131). */
    public static byte[] constructRemoteRsp(String uuid, String transKey, int actionCode, int reserved) {
        return oldService(CMD_REMOTE_RSP, uuid, transKey, remoteRsp(actionCode, reserved));
    }

    public static byte[] constructNewProtocolRemoteRsp(String sessionKey, String challengeCode, int actionCode, int reserved) {
        return newService(CMD_REMOTE_RSP, sessionKey, challengeCode, remoteRsp(actionCode, reserved));
    }

    private static HashMap<Integer, byte[]> remoteRsp(int actionCode, int reserved) {
        return fields(StackL2.K_CMD, BytesUtilsBE.shortBytes(actionCode), StackL2.K_ERROR_CODE, BytesUtilsBE.shortBytes(reserved));
    }

    public static byte[] constructPwdDeleteService(int pwdId, String uuid, String transKey) {
        return oldService(CMD_SERVICE, uuid, transKey, action(ACT_PWD_DELETE, fields(StackL2.K_ID, BytesUtilsBE.shortBytes(pwdId))));
    }

    public static byte[] constructNewProtocolPwdDeleteService(int pwdId, String sessionKey, String challengeCode) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(ACT_PWD_DELETE, fields(StackL2.K_ID, BytesUtilsBE.shortBytes(pwdId))));
    }

    public static byte[] constructNewProtocolFingerPrintDeleteService(int fpId, String sessionKey, String challengeCode) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(ACT_FP_DELETE, fields(StackL2.K_ID, BytesUtilsBE.shortBytes(fpId))));
    }

    public static byte[] constructNewProtocolBLEDeleteService(int bleKeyId, String sessionKey, String challengeCode) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(ACT_BLE_DELETE, fields(StackL2.K_ID, BytesUtilsBE.shortBytes(bleKeyId))));
    }

    /** The ids as 2-byte values under tag 164. */
    public static byte[] constructSyncBleKeyIdListService(List<Integer> ids, String uuid, String transKey) {
        return oldService(CMD_SERVICE, uuid, transKey, action(ACT_BLE_ID_LIST, fields(StackL2.K_BLE_ID_LIST, StackL2.idListBytes(ids))));
    }

    /** One chunk of a file: offset (56), length (57), chunks left (216) and the data (65). */
    public static byte[] constructNewProtocolFingerPrintOriginalSendService(String sessionKey, String challengeCode, int action,
                                                                           int offset, int length, int count, byte[] data) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(action, fields(StackL2.K_OFFSET, BytesUtilsBE.intBytes(offset),
                StackL2.K_LENGTH, BytesUtilsBE.shortBytes(length), StackL2.K_COUNT, BytesUtilsBE.shortBytes(count), StackL2.K_DATA, data)));
    }

    /** A BLE key for the lock: id, token, AES secret, default flag, permission, back-rent reminder. */
    private static HashMap<Integer, byte[]> bleKey(BleKeyInfo key) {
        HashMap<Integer, byte[]> map = fields(StackL2.K_ID, BytesUtilsBE.shortBytes(key.id), StackL2.K_TOKEN, key.token,
                StackL2.K_AES_SECRET, key.aes_secret, StackL2.K_DEFAULT, new byte[]{(byte) key.is_default},
                StackL2.K_BACK_RENT, new byte[]{(byte) key.back_rent_remind});
        if (key.permission != null) {
            StackL2.putPermission(map, key.permission.getStatus(), key.permission.getBegin(), key.permission.getEnd());
        }
        return action(ACT_BLE_ADD, map);
    }

    public static byte[] constructBLEAddService(BleKeyInfo key, String uuid, String transKey) {
        return oldService(CMD_SERVICE, uuid, transKey, bleKey(key));
    }

    public static byte[] constructNewProtocolBLEAddService(BleKeyInfo key, String sessionKey, String challengeCode) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, bleKey(key));
    }

    /** Unlock with a BLE key: its token, keyId and admin flag, encrypted with the key's AES secret. */
    private static HashMap<Integer, byte[]> unlock(BleKeyInfo key, int keyId) {
        return action(ACT_UNLOCK, fields(StackL2.K_TOKEN, key.token, StackL2.K_ID, BytesUtilsBE.shortBytes(keyId)));
    }

    /** Old protocol: encrypted with the key's AES secret and the frame time (no uuid part); null without a key. */
    public static byte[] constructUnlock(BleKeyInfo key, int keyId, int admin) {
        if (key == null) {
            return null;
        }
        HashMap<Integer, byte[]> map = unlock(key, keyId);
        map.put(StackL2.K_ADMIN, new byte[]{(byte) admin});
        return sealOld(CMD_UNLOCK, key.aes_secret, "", map);
    }

    /** New protocol: encrypted with the key's AES secret and the challenge code; null without a key. */
    public static byte[] constructNewProtocolUnlock(BleKeyInfo key, String challengeCode, int keyId, int admin) {
        if (key == null) {
            return null;
        }
        HashMap<Integer, byte[]> map = unlock(key, keyId);
        map.put(StackL2.K_ADMIN, new byte[]{(byte) admin});
        return newService(CMD_UNLOCK, key.aes_secret, challengeCode, map);
    }

    public static byte[] constructOwnerPwdAddService(LockPasswordInfo pwd, String uuid, String transKey) {
        return oldService(CMD_SERVICE, uuid, transKey, action(ACT_PWD_ADD, StackL2.pwdRecord(pwd)));
    }

    public static byte[] constructNewProtocolOwnerPwdAddService(LockPasswordInfo pwd, String sessionKey, String challengeCode) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(ACT_PWD_ADD, StackL2.pwdRecord(pwd)));
    }

    /** The password record with the update type (tag 78). */
    public static byte[] constructNewProtocolUpdatePwd(LockPasswordInfo pwd, int type, String sessionKey, String challengeCode) {
        HashMap<Integer, byte[]> map = action(ACT_PWD_UPDATE, StackL2.pwdRecord(pwd));
        map.put(StackL2.K_TYPE, new byte[]{(byte) type});
        return newService(CMD_SERVICE, sessionKey, challengeCode, map);
    }

    /** Template of a fingerprint about to be sent: id, template id, CRC (62) and length (63). */
    public static byte[] constructNewProtocolFingerPrintSendService(String sessionKey, String challengeCode, int action, FingerPrintInfo fp) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(action, fields(StackL2.K_ID, BytesUtilsBE.shortBytes(fp.id),
                StackL2.K_TEMPLATE_ID, fp.fp_template_id, StackL2.K_CRC, BytesUtilsBE.shortBytes(fp.data_crc),
                StackL2.K_TOTAL_LENGTH, BytesUtilsBE.intBytes(fp.template_length))));
    }

    /** Saves the enrolled fingerprint with its record. */
    public static byte[] constructNewProtocolSaveFpTemplate(String sessionKey, String challengeCode, int action, FingerPrintInfo fp) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(action, StackL2.fpRecord(fp)));
    }

    public static byte[] constructNewProtocolSaveFpTemplate(String sessionKey, String challengeCode, int action) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(action, fields()));
    }

    /** The fingerprint record with the update type (tag 78). */
    public static byte[] constructNewProtocolUpdateFp(String sessionKey, String challengeCode, FingerPrintInfo fp, int type) {
        HashMap<Integer, byte[]> map = action(ACT_FP_UPDATE, StackL2.fpRecord(fp));
        map.put(StackL2.K_TYPE, new byte[]{(byte) type});
        return newService(CMD_SERVICE, sessionKey, challengeCode, map);
    }

    /** Operation (81), permission and 2-byte key ids (164) of a BLE key update. */
    public static byte[] constructUpdateBleKeys(UpdateBlekeyInfo info, String sessionKey, String challengeCode) {
        HashMap<Integer, byte[]> map = fields(StackL2.K_OPERATION, new byte[]{(byte) info.operation},
                StackL2.K_BLE_ID_LIST, StackL2.idListBytes(info.ids == null ? new ArrayList<Integer>() : info.ids));
        StackL2.putPermission(map, info.permission);
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(ACT_BLE_UPDATE, map));
    }

    public static byte[] constructNewProtocolSetConfig(LockConfigInfo config, String sessionKey, String challengeCode) {
        return newService(CMD_SERVICE, sessionKey, challengeCode, action(ACT_SET_CONFIG, fields(StackL2.K_CONFIG, StackL2.lockConfigBytes(config))));
    }
}
