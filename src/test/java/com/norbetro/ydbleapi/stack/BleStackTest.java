/*
 * Checks the frame codec BleStack and the ciphers and record parsers in StackL2 by round trip.
 * Each constructor's frame goes back through BleStack.parse, and its fields are decrypted the way
 * that frame was built. Old-protocol frames use decryptData, keyed by a string, the frame's time
 * field and a key. New-protocol frames use decryptDataNewProtocol, keyed by a key and the
 * challenge. Other tests map lock replies to their reply classes, join frames split across 20-byte
 * notifications and split event records into two lists. parse keeps partial frames in the static
 * mBuffer, so tests clear it before parsing.
 */
package com.norbetro.ydbleapi.stack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Function;

import org.junit.Test;

public class BleStackTest {
    /**
     * TK keys old-protocol frames, and SK with CC keys new-protocol ones. AES is the key record's
     * own secret, which unlock frames are encrypted under.
     */
    static final String UUID = "0123456789LOCK0001", TK = "trans", SK = "session", CC = "challenge", AES = "keysecret";
    /**
     * Decoders for the keys column of the table. PLAIN reads unencrypted fields. OLD passes
     * "LOCK0001", the tail of UUID, with the frame's time and TK. OLD_KEY and NEW_KEY decrypt
     * unlock frames with the key's secret AES instead.
     */
    static final Function<BleCommand, HashMap<Integer, Object>> PLAIN = c -> c.fields,
            OLD = c -> StackL2.decryptData(data(c), "LOCK0001", time(c), TK),
            NEW = c -> StackL2.decryptDataNewProtocol(data(c), SK, CC),
            OLD_KEY = c -> StackL2.decryptData(data(c), "", time(c), AES),
            NEW_KEY = c -> StackL2.decryptDataNewProtocol(data(c), AES, CC);

    /**
     * The encrypted payload that every decoder except PLAIN works on.
     */
    static byte[] data(BleCommand c) {
        return ((byte[]) c.fields.get(BleStack.F_DATA));
    }

    /**
     * The frame's time field read as an int. It is the second input to the old-protocol cipher.
     */
    static long time(BleCommand c) {
        return BytesUtilsBE.byteInt((byte[]) c.fields.get(BleStack.F_TIME));
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Two-byte encoding used for ids, error codes and actions in expected values; for example,
     * s(5) is the bytes 0, 5.
     */
    static byte[] s(int v) {
        return BytesUtilsBE.shortBytes(v);
    }

    /**
     * Clears mBuffer first, so a partial frame left by an earlier parse cannot be joined onto this
     * one. Commands are the only kind these frames parse to.
     */
    static BleCommand parse(byte[] frame) {
        BleStack.mBuffer = null;
        return (BleCommand) BleStack.parse(frame);
    }

    @Test
    public void eachCommandParsesBackToItsTypeSeqIdAndFields() {
        BleKeyInfo key = new BleKeyInfo();
        key.id = 7;
        key.token = "tok";
        key.aes_secret = AES;
        LockPasswordInfo pwd = new LockPasswordInfo();
        pwd.id = 3;
        pwd.password = "123456";
        pwd.permission = new YDPermission();
        pwd.permission.setEnd(1800000000L);
        FingerPrintInfo fp = new FingerPrintInfo();
        fp.id = 9;
        fp.fp_template_id = "tpl";
        UpdateBlekeyInfo update = new UpdateBlekeyInfo();
        update.setOperation(2);
        update.setIds(new ArrayList<>(Arrays.asList(7, 8)));
        // fillTime writes 1700000000 into six bytes. Rows that send a time expect exactly these
        // bytes under tag 128.
        byte[] time = new byte[6];
        BleStack.fillTime(time, 1700000000L);
        HashMap<Integer, byte[]> timeMap = new HashMap<>();
        timeMap.put(128, time);
        // An action of -1 means the row checks no tag 130. A null value expects the tag to be
        // absent, since assertArrayEquals(null, null) passes only then. Example: the id-list row
        // sends 1 and 2 and expects tag 164 to hold 0, 1, 0, 2, two bytes per id.
        Object[][] rows = {
                // frame, cmdid, keys, action (tag 130, -1 none), tag, value
                {BleStack.constructRequestConfig(1), 1, PLAIN, -1, BleStack.F_INFO_TYPE, new byte[]{1}},
                {BleStack.constructGetUuid(), 3, PLAIN, -1, BleStack.F_UUID, null},
                {BleStack.constructSendUuid(UUID, TK), 2, PLAIN, -1, BleStack.F_UUID, b(UUID)},
                {BleStack.constructGetChallengeCode(new HashMap<>(), 39), 39, PLAIN, -1, BleStack.F_DATA, null},
                {BleStack.constructCheckToken(33, "openid", "tk"), 33, PLAIN, -1, BleStack.F_TOKEN, b("tk")},
                {BleStack.constructSetDeviceStatus(UUID, TK, 23, timeMap), 17, OLD, 23, 128, time},
                {BleStack.constructSetDeviceStatus(UUID, TK, 3, new HashMap<String, String>()), 17, OLD, 3, 1, null},
                {BleStack.constructGetUtcTime(UUID, TK, 1700000000L), 17, OLD, BleStack.ACT_UTC_TIME, 128, time},
                {BleStack.constructRemoteRsp(UUID, TK, 87, 0), 12, OLD, 87, 131, s(0)},
                {BleStack.constructPwdDeleteService(5, UUID, TK), 17, OLD, BleStack.ACT_PWD_DELETE, 69, s(5)},
                {BleStack.constructSyncBleKeyIdListService(Arrays.asList(1, 2), UUID, TK), 17, OLD, BleStack.ACT_BLE_ID_LIST, 164, new byte[]{0, 1, 0, 2}},
                {BleStack.constructBLEAddService(key, UUID, TK), 17, OLD, BleStack.ACT_BLE_ADD, 98, b(AES)},
                {BleStack.constructOwnerPwdAddService(pwd, UUID, TK), 17, OLD, BleStack.ACT_PWD_ADD, 67, b("123456")},
                {BleStack.constructUnlock(key, -255, 1), 6, OLD_KEY, BleStack.ACT_UNLOCK, 97, b("tok")},
                {BleStack.constructNewProtocolUnlock(key, CC, 7, 1), 6, NEW_KEY, BleStack.ACT_UNLOCK, 69, s(7)},
                {BleStack.constructNewProtocolSetDeviceStatus(SK, CC, 21, new HashMap<>()), 17, NEW, 21, 1, null},
                {BleStack.constructNewProtocolSetOTAStatus(SK, CC, 24, 6, "2.0", timeMap), 17, NEW, 24, 52, b("2.0")},
                {BleStack.constructNewProtocolGetUtcTime(SK, CC, 1700000000L), 17, NEW, BleStack.ACT_UTC_TIME, 128, time},
                {BleStack.constructNewProtocolRemoteRsp(SK, CC, 82, 0), 12, NEW, 82, 131, s(0)},
                {BleStack.constructNewProtocolPwdDeleteService(5, SK, CC), 17, NEW, BleStack.ACT_PWD_DELETE, 69, s(5)},
                {BleStack.constructNewProtocolFingerPrintDeleteService(9, SK, CC), 17, NEW, BleStack.ACT_FP_DELETE, 69, s(9)},
                {BleStack.constructNewProtocolBLEDeleteService(7, SK, CC), 17, NEW, BleStack.ACT_BLE_DELETE, 69, s(7)},
                {BleStack.constructNewProtocolFingerPrintOriginalSendService(SK, CC, 35, 0, 3, 1, new byte[]{4, 5, 6}), 17, NEW, 35, 65, new byte[]{4, 5, 6}},
                {BleStack.constructNewProtocolFingerPrintSendService(SK, CC, 49, fp), 17, NEW, 49, 80, b("tpl")},
                {BleStack.constructNewProtocolSaveFpTemplate(SK, CC, 31, fp), 17, NEW, 31, 69, s(9)},
                {BleStack.constructNewProtocolSaveFpTemplate(SK, CC, 31), 17, NEW, 31, 69, null},
                {BleStack.constructNewProtocolUpdateFp(SK, CC, fp, 2), 17, NEW, BleStack.ACT_FP_UPDATE, 78, new byte[]{2}},
                {BleStack.constructNewProtocolBLEAddService(key, SK, CC), 17, NEW, BleStack.ACT_BLE_ADD, 97, b("tok")},
                {BleStack.constructNewProtocolOwnerPwdAddService(pwd, SK, CC), 17, NEW, BleStack.ACT_PWD_ADD, 69, s(3)},
                {BleStack.constructNewProtocolUpdatePwd(pwd, 4, SK, CC), 17, NEW, BleStack.ACT_PWD_UPDATE, 78, new byte[]{4}},
                {BleStack.constructUpdateBleKeys(update, SK, CC), 17, NEW, BleStack.ACT_BLE_UPDATE, 164, new byte[]{0, 7, 0, 8}},
                {BleStack.constructNewProtocolSetConfig(new LockConfigInfo(), SK, CC), 17, NEW, BleStack.ACT_SET_CONFIG, 150, b("{}")},
        };
        // Every frame must get a sequence number different from the one before it. The check
        // starts at -1, so the first row always passes.
        int lastSeq = -1;
        for (Object[] row : rows) {
            byte[] frame = (byte[]) row[0];
            BleCommand cmd = parse(frame);
            String name = "cmd " + row[1] + " action " + row[3];
            // Type 2 is a command; the ack test below shows type 1.
            assertEquals(name, 2, cmd.msgType);
            // The parsed sequence number must equal the two bytes at offsets 6 and 7 of the raw
            // frame.
            assertEquals(name, BytesUtilsBE.getShort(frame[6], frame[7]), cmd.seqId);
            assertTrue(name, cmd.seqId != lastSeq);
            lastSeq = cmd.seqId;
            assertEquals(name, row[1], cmd.cmdid);
            // Applies the row's decoder, so a wrong key or protocol gives a null map and fails the
            // next assert.
            HashMap<Integer, Object> map = ((Function<BleCommand, HashMap<Integer, Object>>) row[2]).apply(cmd);
            assertNotNull(name, map);
            // Tag 130 holds the action as an int, read with byteInt.
            if ((int) row[3] >= 0) {
                assertEquals(name, row[3], BytesUtilsBE.byteInt((byte[]) map.get(130)));
            }
            assertArrayEquals(name, (byte[]) row[5], (byte[]) map.get(row[4]));
        }
        // the records the lock stores read back as its lists do
        HashMap<Integer, Object> added = NEW.apply(parse(BleStack.constructNewProtocolOwnerPwdAddService(pwd, SK, CC)));
        // Re-encodes the decrypted record as a one-item list, so the list parser must return the
        // same password and end time that were sent.
        LockPasswordInfo back = StackL2.parsePwdList(item(added)).get(0);
        assertEquals("123456", back.password);
        assertEquals(1800000000L, back.permission.getEnd());
        assertEquals("tpl", StackL2.parseFpList(item(NEW.apply(parse(BleStack.constructNewProtocolSaveFpTemplate(SK, CC, 31, fp))))).get(0).fp_template_id);
        assertNotNull(StackL2.parseLockConfigInfo((byte[]) NEW.apply(parse(BleStack.constructNewProtocolSetConfig(new LockConfigInfo(), SK, CC))).get(150)));
        // a wrong key gives no fields
        assertNull(StackL2.decryptDataNewProtocol(data(parse(BleStack.constructNewProtocolGetUtcTime(SK, CC, 1L))), SK, "other"));
    }

    /** One record (its fields less the action) as a one-item list. */
    static byte[] item(HashMap<Integer, Object> fields) {
        // Removes the action from the caller's map, then wraps the remaining fields under tag 0 as
        // a single list entry.
        fields.remove(130);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BleStack.putField(out, 0, BleStack.mapToBytes(fields));
        return out.toByteArray();
    }

    @Test
    public void lockRepliesParseToTheTypesTheManagerCastsTo() {
        // f carries every reply field at once. Each cmd id below picks the fields its reply class
        // reads. Tag 223 holds 1304, encrypted the way new-protocol replies are.
        HashMap<Integer, byte[]> inner = new HashMap<>();
        inner.put(223, s(1304));
        HashMap<Integer, byte[]> f = new HashMap<>();
        f.put(BleStack.F_CHALLENGE, b("rnd"));
        f.put(BleStack.F_DATA, StackL2.encryptDataNewProtocol(inner, SK, CC));
        f.put(BleStack.F_UUID, b(UUID));
        f.put(BleStack.F_ERROR, s(6));
        f.put(BleStack.F_TIME, BytesUtilsBE.intBytes(1700000000));
        // Cmd 134 yields the challenge and, from F_TIME, the time as a long.
        BleCmdPostDeviceRet post = (BleCmdPostDeviceRet) parse(BleStack.constructFrame(134, f));
        assertEquals("rnd", BytesUtilsBE.byteArrayToStr(post.challengeRandom));
        assertEquals(1700000000L, post.timeStamp);
        // The decryption does not happen during parse. decryptMap is filled only once
        // decryptDataNewProtocol is called with the key and challenge.
        BleCmdAutoDecryptRet ota = (BleCmdAutoDecryptRet) parse(BleStack.constructFrame(84, f));
        ota.decryptDataNewProtocol(SK, CC);
        assertArrayEquals(s(1304), (byte[]) ota.decryptMap.get(223));
        assertEquals(UUID, ((BleCmdUuidRet) parse(BleStack.constructFrame(5, f))).uuid);
        assertEquals(6, ((BleCmdUnlockRet) parse(BleStack.constructFrame(4, f))).errorCode);
        assertEquals(6, ((BleCmdSignErrorRet) parse(BleStack.constructFrame(161, f))).errorCode);
        assertNotNull(((BleCmdEncryptRet) parse(BleStack.constructFrame(139, f))).encryptData);
        assertNotNull(((BleCmdPostDeviceRawRet) parse(BleStack.constructFrame(136, f))).encryptData);
        // Cmd 129 depends on F_INFO_TYPE. Type 1 gives BleCmdSendUuidRet with the error code. Type
        // 2 gives BleCmdRequestConfigRet with the serial and has_super.
        f.put(BleStack.F_INFO_TYPE, new byte[]{1});
        BleCommand sent = parse(BleStack.constructFrame(129, f));
        assertEquals(1, sent.lockInfoType);
        assertEquals(6, ((BleCmdSendUuidRet) sent).errorCode);
        f.put(BleStack.F_INFO_TYPE, new byte[]{2});
        f.put(BleStack.F_SN, b("SN1"));
        f.put(BleStack.F_HAS_SUPER, new byte[]{1});
        BleCmdRequestConfigRet config = (BleCmdRequestConfigRet) parse(BleStack.constructFrame(129, f));
        assertEquals("SN1", config.device_sn);
        assertEquals(1, config.has_super);
    }

    @Test
    public void framesJoinAcrossNotificationsAndNonFramesGiveNull() {
        // Thirty data bytes push the frame past 40 bytes, so it arrives in at least three 20-byte
        // pieces.
        byte[] frame = BleStack.constructNewProtocolFingerPrintOriginalSendService(SK, CC, 50, 0, 30, 1, new byte[30]);
        assertTrue(frame.length > 40);
        BleStack.mBuffer = null;
        BleMessage msg = null;
        // Every piece before the last returns null while mBuffer collects it. The last one returns
        // the command, carrying the whole frame as originData, and leaves the buffer cleared.
        for (int i = 0; i < frame.length; i += 20) {
            assertNull(msg);
            msg = BleStack.parse(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
        assertArrayEquals(frame, ((BleCommand) msg).originData);
        assertNull(BleStack.mBuffer);

        // An ack parses to a plain BleMessage of type 1 that keeps the sequence number and the ok
        // flag.
        BleMessage ack = BleStack.parse(BleStack.constructAck(0x1234, true));
        assertEquals(1, ack.msgType);
        assertEquals(0x1234, ack.seqId);
        assertTrue(ack.ok && !(ack instanceof BleCommand));

        // A three-byte fragment gives null and leaves nothing buffered for the next parse.
        assertNull(BleStack.parse(new byte[]{1, 2, 3}));
        assertNull(BleStack.mBuffer);
        assertNull(BleStack.parse(new byte[0]));
        byte[] bad = BleStack.constructRequestConfig(1);
        // Changing byte 4 of a valid frame, or lowering byte 3, makes parse return null.
        bad[4] = 7;
        assertNull(BleStack.parse(bad));
        bad = BleStack.constructRequestConfig(1);
        bad[3]--;
        assertNull(BleStack.parse(bad));
    }

    @Test
    public void eventRecordsSplitIntoOpenDoorAndWarnings() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two records, of type 1 and type 2, at 1600000001 and 1600000002 seconds, each wrapped
        // under tag 0 in one list.
        for (int type = 1; type <= 2; type++) {
            HashMap<Integer, byte[]> r = new HashMap<>();
            r.put(StackL2.K_TYPE, new byte[]{(byte) type});
            r.put(StackL2.K_TIME, StackL2.longBytes(1600000000L + type));
            BleStack.putField(out, 0, BleStack.mapToBytes(r));
        }
        // The history list turns seconds into milliseconds: 1600000001 becomes 1600000001000. The
        // warning list keeps only the type 2 record.
        assertEquals(1600000001000L, StackL2.parseHistoryList(out.toByteArray()).get(0).getTime());
        assertEquals(1, StackL2.parseWarnHistoryList(out.toByteArray()).size());
        assertEquals(1600000002000L, StackL2.parseWarnHistoryList(out.toByteArray()).get(0).time);
        // Three bytes do not split into two-byte ids, which gives null. The bytes 0, 1, 1, 2 give
        // 1 and 1 × 256 + 2 = 258.
        assertNull(StackL2.parsePwdIdList(new byte[3]));
        assertEquals(Arrays.asList(1, 258), StackL2.parsePwdIdList(new byte[]{0, 1, 1, 2}));
    }
}
