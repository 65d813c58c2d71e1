/*
 * Calls the facade's fingerprint and NFC methods end to end, against the cloud started by
 * StandIns.startCloud and the DoorLock found by the lock's MAC. Each test signs in, calls one
 * facade method with a StandIns.Recorder, and waits with awaitCall for a final entry or onError.
 * It then compares the recorded callbacks, written as "name[args]" strings, and reads the lock's
 * fingerprint state and the cloud's JSON state. setUp starts a fresh cloud for every test and
 * tearDown stops it. Expected callback lists are built from the shared PRESSES prefix with concat.
 */
package com.norbetro.ydbleapi.manager;

import static com.norbetro.ydbleapi.StandIns.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.StandIns;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.YDPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;
import standin.doorlock.LockFingerprintActions;

/**
 * Fingerprints and NFC cards through the facade, as an app calls it, against the lock-cloud and
 * door-lock stand-ins. The facade hands its arguments on by position: where it names
 * (adminPassword, lockMac, fpId) the manager reads (mac, uuid, phone), addFingerprintToLock's
 * requestId is the manager's bind user, and initialize's arguments are (uuid, mac, deviceId, model,
 * version). These are new-protocol paths; the old lock gets what the SDK answers there.
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKFingerprintTest {
    /**
     * Every test but the last uses this lock.
     */
    private static final LockTable.Lock LOCK = LockTable.NEW;
    /**
     * The four stage callbacks an enrolment reports, one per press, in this order, before anything
     * else.
     */
    private static final List<String> PRESSES = Arrays.asList("onStage[6017, 4, 1]", "onStage[6017, 4, 2]",
            "onStage[6017, 4, 3]", "onStage[6017, 4, 4]");
    /**
     * Last callback of a successful save on the lock, used as the point to stop waiting.
     */
    private static final String SAVED = "onProgress[6039, 通知服务器门锁保存指纹模板成功]";
    /**
     * Last callback of an update or delete, once the cloud has been told.
     */
    private static final String SERVER_UPDATED = "onProgress[6046, 更新指纹状态到服务器成功]";
    private final Context context = RuntimeEnvironment.getApplication();
    private YDApartmentSDK sdk;

    @Before
    public void setUp() throws Exception {
        StandIns.startCloud();
        sdk = YDApartmentSDK.getInstance();
    }

    @After
    public void tearDown() {
        StandIns.stopCloud();
    }

    /**
     * All fingerprints built here carry permission status 1 with begin and end of 0.
     */
    private static FingerPrintInfo fingerprint(int id, String name) {
        FingerPrintInfo fingerprint = new FingerPrintInfo();
        fingerprint.id = id;
        fingerprint.name = name;
        fingerprint.renter_id = "7";
        fingerprint.permission = permission(1, 0, 0);
        return fingerprint;
    }

    private static YDPermission permission(int status, long begin, long end) {
        YDPermission permission = new YDPermission();
        permission.status = status;
        permission.begin = begin;
        permission.end = end;
        return permission;
    }

    /** Enrols a fingerprint on the lock: type 1 saves it there, type 2 sends its template to the cloud. */
    private List<String> add(FingerPrintInfo fingerprint, int type, String last) throws Exception {
        // awaitCall waits up to 20 s for a recorded call that begins with last or with onError, so
        // a failure ends the wait early.
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.addFingerprintToLock(context, LOCK.mac, LOCK.uuid, LockTable.PHONE, type, fingerprint, "tenant-7", calls);
        StandIns.awaitCall(calls, 20000, last, "onError");
        // Returns the whole sequence, so tests compare every callback and not only the last one.
        return calls.calls;
    }

    private List<String> download(FingerPrintInfo fingerprint, String last) throws Exception {
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.downloadFingerprintTemplateToLock(context, LOCK.mac, LOCK.uuid, LockTable.PHONE, fingerprint, calls);
        StandIns.awaitCall(calls, 20000, last, "onError");
        return calls.calls;
    }

    private static List<String> concat(List<String> first, String... rest) {
        // Copies first, because PRESSES comes from Arrays.asList, whose fixed-size list would
        // reject addAll.
        List<String> all = new ArrayList<>(first);
        all.addAll(Arrays.asList(rest));
        return all;
    }

    private static LockFingerprintActions.State lock() {
        // Read again on each call, so assertions see the lock's state at that moment.
        return DoorLock.of(LOCK.mac).fingerprintState;
    }

    private static JsonObject cloudFingerprints() throws Exception {
        // The cloud's fingerprints, keyed by fingerprint id as a string.
        return StandIns.cloudState(LOCK.deviceId).getAsJsonObject("fingerprints");
    }

    @Test
    public void addFingerprintToLockEnrolsTwoFingerprintsAndTheCloudRecordsEach() throws Exception {
        signIn(LOCK, LOCK.deviceId);
        // Type 1 sequence: four presses, enrolled (6018), saved on the lock (6036), cloud told
        // (6039).
        assertEquals(concat(PRESSES, "onProgress[6018, 录入指纹成功]", "onProgress[6036, 门锁保存指纹模板成功]", SAVED),
                add(fingerprint(1, "Left thumb"), 1, SAVED));
        assertTrue(lock().fingerprints.containsKey(1));
        assertEquals("Left thumb", cloudFingerprints().getAsJsonObject("1").get("name").getAsString());

        // Type 2 sequence: after the presses, the template is read from the lock in stages of 200,
        // 400 and 512 of 512 bytes. Then 6031 reports the read and 6043 carries the template id,
        // fpt1, that the cloud gave it.
        assertEquals(concat(PRESSES, "onStage[6042, 512, 200]", "onStage[6042, 512, 400]", "onStage[6042, 512, 512]",
                "onProgress[6031, 从门锁获取指纹模板成功]", "onProgress[6043, fpt1]"),
                add(fingerprint(2, "Right thumb"), 2, "onProgress[6043"));
        JsonObject template = StandIns.cloudState(LOCK.deviceId).getAsJsonObject("templates").getAsJsonObject("fpt1");
        byte[] data = Base64.getDecoder().decode(template.get("data").getAsString());
        assertEquals(LockFingerprintActions.TEMPLATE_SIZE, data.length);
        // The stored crc matches the decoded bytes, so the template reached the cloud intact.
        assertEquals(LockFingerprintActions.crc(data), template.get("crc").getAsInt());
        assertEquals("Right thumb", template.get("name").getAsString());
        // the template is the cloud's to hand out; neither the lock nor the cloud holds fingerprint 2
        assertFalse(lock().fingerprints.containsKey(2));
        assertFalse(cloudFingerprints().has("2"));
    }

    @Test
    public void downloadFingerprintTemplateToLockSendsTheCloudsTemplateInPiecesAndTheLockChecksIt() throws Exception {
        signIn(LOCK, LOCK.deviceId);
        add(fingerprint(2, "Right thumb"), 2, "onProgress[6043");
        JsonObject template = StandIns.cloudState(LOCK.deviceId).getAsJsonObject("templates").getAsJsonObject("fpt1");
        FingerPrintInfo fingerprint = fingerprint(2, "Right thumb");
        fingerprint.fp_template_id = "fpt9";
        // An id the cloud does not know gives a 404, reported as a 6034 progress and not as
        // onError.
        assertEquals("onProgress[6034, 404-download failed: Not Found]", download(fingerprint, "onProgress[6034").get(0));
        fingerprint.fp_template_id = "fpt1";

        // XOR with 1 flips the lowest bit, so this crc always differs from the real one. The lock
        // rejects the template (6038) and keeps nothing.
        fingerprint.data_crc = template.get("crc").getAsInt() ^ 1;
        assertEquals("onProgress[6038, 指纹模板校验失败]", download(fingerprint, "onProgress[6038").get(0));
        assertFalse(lock().fingerprints.containsKey(2));

        fingerprint.data_crc = template.get("crc").getAsInt();
        assertEquals(Arrays.asList("onProgress[6033, 下载指纹模板到门锁成功]", "onProgress[6036, 门锁保存指纹模板成功]", SAVED),
                download(fingerprint, SAVED));
        // pieces counts the chunks the lock received, so the template was sent split and not
        // whole.
        assertEquals(3, lock().pieces);
        assertArrayEquals(Base64.getDecoder().decode(template.get("data").getAsString()), lock().fingerprints.get(2).template);
        assertEquals("fpt1", lock().fingerprints.get(2).templateId);
        // The cloud record for id 2 appears only after the download has been saved.
        assertEquals("Right thumb", cloudFingerprints().getAsJsonObject("2").get("name").getAsString());
    }

    @Test
    public void updateAndDeleteFingerprintChangeTheLockAndTheCloud() throws Exception {
        signIn(LOCK, LOCK.deviceId);
        add(fingerprint(1, "Left thumb"), 1, SAVED);
        StandIns.Recorder update = new StandIns.Recorder();
        // type 2 freezes the fingerprint
        sdk.updateFingerprintToLock(context, LOCK.mac, LOCK.uuid, LockTable.PHONE, 2, fingerprint(1, "Left thumb"), update);
        StandIns.awaitCall(update, 20000, SERVER_UPDATED, "onError");
        // One callback for the lock's change (6045), then one for the cloud's (6046).
        assertEquals(Arrays.asList("onProgress[6045, 更新指纹成功]", SERVER_UPDATED), update.calls);
        assertEquals(LockFingerprintActions.STATE_FROZEN, lock().fingerprints.get(1).state);
        // The cloud's fp_state takes the lock's new state.
        assertEquals(LockFingerprintActions.STATE_FROZEN, cloudFingerprints().getAsJsonObject("1").get("fp_state").getAsInt());

        StandIns.Recorder delete = new StandIns.Recorder();
        sdk.deleteFingerprintFromLock(context, LOCK.mac, LOCK.uuid, LockTable.PHONE, fingerprint(1, "Left thumb"), delete);
        StandIns.awaitCall(delete, 20000, SERVER_UPDATED, "onError");
        // Delete follows the same two-step pattern, and the cloud's map ends empty.
        assertEquals(Arrays.asList("onProgress[6026, 删除指纹成功]", SERVER_UPDATED), delete.calls);
        assertTrue(lock().fingerprints.isEmpty());
        assertEquals(0, cloudFingerprints().size());
    }

    @Test
    public void syncFingerprintListMakesTheCloudsListTheLocksKeepingTheCloudsNames() throws Exception {
        signIn(LOCK, LOCK.deviceId);
        add(fingerprint(1, "Left thumb"), 1, SAVED);
        // at the lock itself: fingerprint 1 frozen, 3 enrolled, 4 enrolled with a period the SDK does not pass on
        lock().fingerprints.get(1).state = LockFingerprintActions.STATE_FROZEN;
        // Set directly on the lock, so only the sync can bring fingerprint 3 to the cloud.
        LockFingerprintActions.Fingerprint third = new LockFingerprintActions.Fingerprint(3, new byte[8]);
        third.state = LockFingerprintActions.STATE_ACTIVE;
        third.status = 1;
        lock().fingerprints.put(3, third);
        LockFingerprintActions.Fingerprint fourth = new LockFingerprintActions.Fingerprint(4, new byte[8]);
        fourth.status = 2;
        lock().fingerprints.put(4, fourth);

        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.syncFingerprintList(context, LOCK.mac, LOCK.uuid, LockTable.PHONE, calls);
        // A successful sync reports a single 6020 progress.
        assertEquals("onProgress[6020, 同步指纹列表到服务器成功]", StandIns.awaitCall(calls, 20000, "onProgress", "onError"));
        JsonObject fingerprints = cloudFingerprints();
        // Fingerprint 4 is dropped and the order follows the ids. Fingerprint 1 keeps the cloud's
        // name but takes the lock's frozen state. Fingerprint 3, unknown to the cloud, gets a
        // default name built from its id.
        assertEquals(Arrays.asList("1", "3"), new ArrayList<>(fingerprints.keySet()));
        assertEquals("Left thumb", fingerprints.getAsJsonObject("1").get("name").getAsString());
        assertEquals(LockFingerprintActions.STATE_FROZEN, fingerprints.getAsJsonObject("1").get("fp_state").getAsInt());
        assertEquals("指纹3", fingerprints.getAsJsonObject("3").get("name").getAsString());
    }

    @Test
    public void fingerprintCommandsTheLockCannotCarryOutEndInTheSdksFailureCodes() throws Exception {
        signIn(LOCK, LOCK.deviceId);
        StandIns.Recorder update = new StandIns.Recorder();
        // Id 9 was never enrolled; the lock's NO_SUCH_ID code comes back as the onError code.
        sdk.updateFingerprintToLock(context, LOCK.mac, LOCK.uuid, LockTable.PHONE, 2, fingerprint(9, "none"), update);
        assertEquals("onError[" + LockFingerprintActions.NO_SUCH_ID + ", 更新指纹返回结果失败]",
                StandIns.awaitCall(update, 20000, "onError", "onProgress"));

        add(fingerprint(1, "Left thumb"), 1, SAVED);
        // a second fingerprint under an id that the lock holds: the lock refuses, the cloud is told
        String refused = "onProgress[6040, 通知服务器门锁保存指纹模板失败]";
        // The presses and the enrolment still succeed. Only the save fails (6037), and the cloud
        // is told of the failure (6040).
        assertEquals(concat(PRESSES, "onProgress[6018, 录入指纹成功]", "onProgress[6037, 指纹保存失败]", refused),
                add(fingerprint(1, "Index finger"), 1, refused));
        // The refused enrolment leaves the cloud's first name in place.
        assertEquals("Left thumb", cloudFingerprints().getAsJsonObject("1").get("name").getAsString());
    }

    @Test
    public void updateNFCs2ServerPutsTheLocksCardsInTheCloud() throws Exception {
        signIn(LOCK, LOCK.deviceId);
        // Epoch milliseconds, expected to reach the cloud's permission.begin unchanged.
        long begin = 1704067200000L;
        long end = 1893456000000L;
        lock().nfcCards.put(1, new LockFingerprintActions.NfcCard(1, 1, 2, 1, 0, 0));
        lock().nfcCards.put(2, new LockFingerprintActions.NfcCard(2, 2, 2, 2, begin, end));
        // a period outside the years that the SDK accepts: not passed on
        lock().nfcCards.put(3, new LockFingerprintActions.NfcCard(3, 1, 2, 2, 0, end));
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.updateNFCs2Server(context, LOCK.mac, LOCK.uuid, calls);
        assertEquals("onSuccess[6061, 同步NFC列表到服务器成功]", StandIns.awaitCall(calls, 20000, "onSuccess", "onError"));
        JsonArray cards = StandIns.cloudState(LOCK.deviceId).getAsJsonArray("nfcCards");
        // Card 3 is dropped; the two others keep card-id order and are named "NFC" plus their id.
        assertEquals(2, cards.size());
        JsonObject second = cards.get(1).getAsJsonObject();
        assertEquals("NFC2", second.get("name").getAsString());
        assertEquals(2, second.get("card_type").getAsInt());
        assertEquals(begin, second.getAsJsonObject("permission").get("begin").getAsLong());
        assertEquals("NFC1", cards.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void theOldLockHasNeitherPath() throws Exception {
        LockTable.Lock old = LockTable.OLD;
        signIn(old, old.deviceId);
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.updateNFCs2Server(context, old.mac, old.uuid, calls);
        // Read without waiting: the old lock's NFC refusal comes back before the call returns.
        assertEquals("onError[-1, 该锁不支持NFC]", calls.last());

        // the SDK connects to the lock and sends it nothing, nor answers
        StandIns.Recorder add = new StandIns.Recorder();
        sdk.addFingerprintToLock(context, old.mac, old.uuid, LockTable.PHONE, 1, fingerprint(1, "Left thumb"), "tenant-7", add);
        DoorLock lock = DoorLock.of(old.mac);
        // Waits for the BLE connection first, so the checks below cover the time after connecting.
        assertTrue(StandIns.await(lock::isConnected, 20000));
        // A condition that is never true makes this a plain 1.5 s pause for anything the SDK might
        // still send.
        StandIns.await(() -> false, 1500);
        assertTrue(lock.received.isEmpty());
        assertTrue(add.calls.isEmpty());
    }
}
