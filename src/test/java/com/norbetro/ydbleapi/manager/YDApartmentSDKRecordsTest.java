/*
 * Runs the record-keeping calls of the YDApartmentSDK facade end to end: open-door history, log
 * upload, device cache and pass-through commands. Each test signs a lock in with StandIns.signIn
 * and drives the facade, using StandIns.call for the first answer or value for a success's first
 * value. It then checks the lock from DoorLock.of and the cloud's JSON from StandIns.cloudState.
 * Unlock records come from open, which unlocks through openLock. Pass-through commands are queued
 * straight on the cloud over HTTP by queue, using the address that setUp keeps from startCloud.
 */
package com.norbetro.ydbleapi.manager;

import static com.norbetro.ydbleapi.StandIns.call;
import static com.norbetro.ydbleapi.StandIns.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.StandIns;
import com.norbetro.ydbleapi.bean.Constants;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;

/**
 * The lock's records through the facade, as an app makes the calls, against the lock-cloud and
 * door-lock stand-ins: open-door history up and down, log upload, device cache, pass-through
 * commands. Where the facade names (adminPassword, lockMac) the manager reads (mac, uuid); for
 * uploadLogFiles (title, description), for downloadPassThroughCommand2Lock (lockMac, data) (mac, uuid).
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKRecordsTest {
    /**
     * A device id the cloud has no record of, used to sign the NEW lock in for the error test.
     */
    private static final String UNKNOWN_DEVICE = "869999999999999";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cloud's base address, returned by startCloud; queue builds its state URL from it.
     */
    private String address;
    private YDApartmentSDK sdk;

    @Before
    public void setUp() throws Exception {
        address = StandIns.startCloud();
        sdk = YDApartmentSDK.getInstance();
    }

    @After
    public void tearDown() {
        StandIns.stopCloud();
    }

    /** Records each call, and the first value of each onSuccess. */
    private static class Recorder extends StandIns.Recorder {
        final List<Object> values = new ArrayList<>();

        @Override
        public void onSuccess(Object... values) {
            // Keeps null for a success handed no values, so each onSuccess still adds one entry.
            this.values.add(values.length > 0 ? values[0] : null);
            super.onSuccess(values);
        }
    }

    /** The first value that a call's onSuccess hands. */
    @SuppressWarnings("unchecked")
    private static <T> T value(Consumer<Recorder> call) throws InterruptedException {
        Recorder calls = new Recorder();
        call.accept(calls);
        // The assertion message is the outcome itself, so an unexpected error shows in full.
        String outcome = calls.await();
        assertTrue(outcome, outcome.startsWith("onSuccess"));
        // Cast to whatever the caller assigns, such as Map<String, Long> for getCacheExpireTime; a
        // wrong type fails only where the value is used.
        return (T) calls.values.get(0);
    }

    private void open(LockTable.Lock lock) throws InterruptedException {
        // The expected code comes from Constants, so the check follows whatever value that
        // constant holds.
        assertEquals("onSuccess[" + Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS + ", 开锁成功]",
                call(calls -> sdk.openLock(context, lock.mac, lock.uuid, LockTable.PHONE, calls)));
    }

    /** The times (seconds) of the cloud's open-door records of a lock, oldest first. */
    private static List<Long> cloudHistory(LockTable.Lock lock) throws Exception {
        List<Long> times = new ArrayList<>();
        for (JsonElement record : StandIns.cloudState(lock.deviceId).getAsJsonArray("history")) {
            // Every record must be of type 1, and its time in ms is cut to seconds to match the
            // lock's own records.
            assertEquals(1, record.getAsJsonObject().get("type").getAsInt());
            times.add(record.getAsJsonObject().get("time").getAsLong() / 1000);
        }
        // Sorted because the order in which the cloud stores records is not relied on.
        Collections.sort(times);
        return times;
    }

    @Test
    public void uploadOpenDoorHistory2ServerBringsEachLocksUnlocksToTheCloudAndClearsThemOnTheLock() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            open(lock);
            open(lock);
            DoorLock door = DoorLock.of(lock.mac);
            // A copy, because the type 1 upload empties the lock's list and the times are still
            // needed for the comparison.
            List<Long> unlocks = new ArrayList<>(door.openDoorRecords);
            assertEquals(2, unlocks.size());
            // type 1: the lock deletes what reached the cloud
            assertEquals(lock.model, "onSuccess[2, 0]",
                    call(calls -> sdk.uploadOpenDoorHistory2Server(context, lock.mac, lock.uuid, 1, calls)));
            assertEquals(lock.model, unlocks, cloudHistory(lock));
            assertTrue(lock.model, door.openDoorRecords.isEmpty());
        }
        // another type: the lock keeps its records, and the next sync begins after this one
        LockTable.Lock lock = LockTable.NEW;
        // After the loop the NEW lock holds no records, so one open leaves exactly one to send.
        open(lock);
        assertEquals("onSuccess[1, 0]", call(calls -> sdk.uploadOpenDoorHistory2Server(context, lock.mac, lock.uuid, 2, calls)));
        assertEquals(1, DoorLock.of(lock.mac).openDoorRecords.size());
        // Two records from the loop plus this one give 3 on the cloud, while the lock keeps its
        // single record.
        assertEquals(3, cloudHistory(lock).size());
    }

    @Test
    public void getOpenDoorHistoryFromServerSyncsTheLocksRecordsAfterTheCloudsLatest() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            open(lock);
            assertEquals(lock.model, "onSuccess[1, 0]",
                    call(calls -> sdk.uploadOpenDoorHistory2Server(context, lock.mac, lock.uuid, 1, calls)));
            // A second unlock after the upload, newer than the cloud's latest record, so the sync
            // sends just this one (the "1" in "1, 0") and the cloud ends with 2.
            open(lock);
            // the manager syncs from the cloud's latest record; start, page and count go unread
            assertEquals(lock.model, "onSuccess[1, 0]",
                    call(calls -> sdk.getOpenDoorHistoryFromServer(context, lock.mac, lock.uuid, 0L, 1, 20, calls)));
            assertEquals(lock.model, 2, cloudHistory(lock).size());
        }
    }

    @Test
    public void uploadLogFilesSendsTheSdksLogFilesToTheCloudWithProgress() throws Exception {
        signIn(LockTable.NEW, LockTable.NEW.deviceId);
        Recorder calls = new Recorder();
        sdk.uploadLogFiles(context, "door sticks", "since Monday", calls);
        assertEquals("onSuccess[]", calls.await());
        // The answer before the final success is a progress report at 100.
        assertEquals("onProgress[100]", calls.calls.get(calls.calls.size() - 2));

        JsonObject upload = StandIns.cloudState(LockTable.NEW.deviceId).getAsJsonArray("logs").get(0).getAsJsonObject();
        assertEquals("door sticks", upload.get("title").getAsString());
        assertEquals("since Monday", upload.get("description").getAsString());
        List<String> names = new ArrayList<>();
        for (JsonElement file : upload.getAsJsonArray("files")) {
            names.add(file.getAsJsonObject().get("name").getAsString());
            assertTrue(file.getAsJsonObject().get("size").getAsInt() > 0);
        }
        List<String> logFiles = new ArrayList<>();
        // The cloud must hold the manager's log files by name, in the same order and with a size
        // above zero each.
        for (File file : YDBleManager.getInstance().getLogFilePaths()) {
            logFiles.add(file.getName());
        }
        assertEquals(logFiles, names);
    }

    @Test
    public void deviceCacheKeepsEachLocksKeyUntilCleared() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
        }
        String[] uuids = {LockTable.OLD.uuid, LockTable.NEW.uuid};
        HashMap<String, Long> seconds = new HashMap<>();
        // 259200 s is accepted while 3600 s is refused with 5026 in the last test.
        seconds.put(LockTable.OLD.uuid, 259200L);
        seconds.put(LockTable.NEW.uuid, 2592000L);
        assertEquals("onSuccess[]", call(calls -> sdk.cacheDeviceInfo(context, LockTable.PHONE, seconds, calls)));
        // Taken after the cache call, and each expiry may differ from the expected value by up to
        // 60 s.
        long now = System.currentTimeMillis();
        Map<String, Long> expiry = value(calls -> sdk.getCacheExpireTime(context, uuids, calls));
        // each lock's key is kept for the seconds given: 3 and 30 days (ms)
        assertTrue(Math.abs(expiry.get(LockTable.OLD.uuid) - (now + 259200000L)) < 60000);
        assertTrue(Math.abs(expiry.get(LockTable.NEW.uuid) - (now + 2592000000L)) < 60000);
        Map<String, Boolean> valid = value(calls -> sdk.hasValidCache(context, uuids, calls));
        assertEquals(true, valid.get(LockTable.OLD.uuid));
        assertEquals(true, valid.get(LockTable.NEW.uuid));
        // cached again with the same key: the phone tells the cloud that the old lock's (dark bind) key is unused no more
        assertEquals("onSuccess[]", call(calls -> sdk.cacheDeviceInfo(context, LockTable.PHONE, seconds, calls)));
        // After the second cache call the cloud holds used state 1 for the OLD lock's key and 2
        // for the NEW lock's.
        assertEquals(1, usedState(LockTable.OLD));
        assertEquals(2, usedState(LockTable.NEW));

        assertEquals("onSuccess[]", call(calls -> sdk.clearDeviceCacheInfo(context, new String[] {LockTable.OLD.uuid}, calls)));
        expiry = value(calls -> sdk.getCacheExpireTime(context, uuids, calls));
        // Once its cache is cleared, the OLD lock's expiry reads 0 and its cache is reported not
        // valid, while the NEW lock's stays in the future.
        assertEquals(0L, (long) expiry.get(LockTable.OLD.uuid));
        assertTrue(expiry.get(LockTable.NEW.uuid) > now);
        valid = value(calls -> sdk.hasValidCache(context, uuids, calls));
        assertEquals(false, valid.get(LockTable.OLD.uuid));
        assertEquals(true, valid.get(LockTable.NEW.uuid));
    }

    /** The used state of the tenant's BLE key that the cloud holds for a lock. */
    private static int usedState(LockTable.Lock lock) throws Exception {
        return StandIns.cloudState(lock.deviceId).getAsJsonObject("keys").getAsJsonObject(LockTable.PHONE).get("used").getAsInt();
    }

    /** Queues a pass-through command for the lock, as the cloud's operator would. */
    private void queue(LockTable.Lock lock, String op) throws Exception {
        // Posts {"op": …} to the device's pass_through state, which adds the command to the
        // cloud's queue for that lock.
        HttpURLConnection post = (HttpURLConnection) new URL(address + "state/" + lock.deviceId + "/pass_through").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"op\":\"" + op + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // 200 confirms the cloud took the command before the test goes on.
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void downloadPassThroughCommand2LockRunsTheCloudsCommandsOnTheLockOneByOne() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        DoorLock door = DoorLock.of(lock.mac);
        door.battery = 55;
        // Queued in this order, and the lock runs them in the same order.
        queue(lock, "utc_time");
        queue(lock, "battery");
        Recorder calls = new Recorder();
        sdk.downloadPassThroughCommand2Lock(context, lock.mac, lock.uuid, calls);
        assertEquals("onSuccess[下发透传指令成功]", calls.await());
        // Each command is answered with its index and its result JSON before the final success.
        assertEquals("[onProgress[1, {\"result\":[]}], onProgress[2, {\"result\":[]}], onSuccess[下发透传指令成功]]",
                calls.calls.toString());

        // utc_time set the lock's clock to the current time, and battery brought the lock's 55 to
        // the cloud.
        assertTrue(Math.abs(door.clock - System.currentTimeMillis() / 1000) <= 5);
        JsonObject cloud = StandIns.cloudState(lock.deviceId);
        assertEquals(55, cloud.get("battery").getAsInt());
        // The queue is emptied, and the results keep the order in which the commands ran.
        assertEquals(0, cloud.getAsJsonArray("passThrough").size());
        JsonArray results = cloud.getAsJsonArray("passThroughResults");
        assertEquals("utc_time", results.get(0).getAsJsonObject().get("op").getAsString());
        assertEquals("battery", results.get(1).getAsJsonObject().get("op").getAsString());
    }

    @Test
    public void callsForALockTheCloudDoesNotKnowReportItsError() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, UNKNOWN_DEVICE);
        assertEquals("onError[4004, 上传开门历史记录失败]",
                call(calls -> sdk.uploadOpenDoorHistory2Server(context, lock.mac, lock.uuid, 1, calls)));
        Recorder down = new Recorder();
        sdk.getOpenDoorHistoryFromServer(context, lock.mac, lock.uuid, 0L, 1, 20, down);
        // getOpenDoorHistoryFromServer reports the unknown lock through onStage, so that answer is
        // awaited by its kind rather than through call.
        assertEquals("onStage[4004, 锁不存在]", StandIns.awaitCall(down, 20000, "onStage"));
        assertEquals("onError[4004, 锁不存在]", call(calls -> sdk.uploadLogFiles(context, "title", "text", calls)));
        HashMap<String, Long> seconds = new HashMap<>();
        seconds.put("unknown-uuid", 259200L);
        // A uuid the cloud does not know makes the cache call end in 5028.
        assertEquals("onError[5028, 缓存失败：锁不存在]", call(calls -> sdk.cacheDeviceInfo(context, LockTable.PHONE, seconds, calls)));
    }

    @Test
    public void callsThatTheSdkRefusesBeforeTheCloud() throws Exception {
        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        assertEquals("onError[-1, 该锁不支持透传指令]",
                call(calls -> sdk.downloadPassThroughCommand2Lock(context, LockTable.OLD.mac, LockTable.OLD.uuid, calls)));
        HashMap<String, Long> seconds = new HashMap<>();
        seconds.put(LockTable.OLD.uuid, 3600L);
        // One hour is outside the accepted range, so the call ends in 5026 before reaching the
        // cloud.
        assertEquals("onError[5026, 缓存失败：设置的有效时长不在有效范围内]",
                call(calls -> sdk.cacheDeviceInfo(context, LockTable.PHONE, seconds, calls)));
        // An empty uuid array ends in 5045.
        assertEquals("onError[5045, 查询有效缓存失败：传入uuids为空]", call(calls -> sdk.hasValidCache(context, new String[0], calls)));
        // no log files: the app's log folder emptied
        com.norbetro.ydbleapi.util.MyLogger.getLogger().clear();
        // With the log folder emptied the upload ends in 5046.
        assertEquals("onError[5046, 本地没有日志文件]", call(calls -> sdk.uploadLogFiles(context, "title", "text", calls)));
    }
}
