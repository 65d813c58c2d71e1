/*
 * Runs the lock-state calls of the YDApartmentSDK facade end to end and checks what each one
 * leaves behind. Each test starts the cloud server through StandIns.startCloud and signs a lock in
 * with signIn. It then makes a facade call through StandIns.call, which turns the callback's
 * answer into text such as "onSuccess[6048, 87]". Finally it checks the lock object that
 * DoorLock.of returns for the mac, and the JSON that StandIns.cloudState returns for the device
 * id. Loops over LockTable.LOCKS sign each lock in before its own calls, so every call in an
 * iteration runs with that lock's deviceId.
 */
package com.norbetro.ydbleapi.manager;

import static com.norbetro.ydbleapi.StandIns.call;
import static com.norbetro.ydbleapi.StandIns.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.StandIns;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;

/**
 * The lock's own state through the facade, as an app calls it, against the lock-cloud and door-lock
 * stand-ins. The facade hands its arguments on by position: where it names a password and lockMac
 * the manager reads (mac, uuid), and initialize's arguments after the context are (uuid, mac,
 * deviceId, model, version).
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKLockStateTest {
    /**
     * The Robolectric application context, handed as the first argument of every facade call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private YDApartmentSDK sdk;

    @Before
    public void setUp() throws Exception {
        // The cloud must be up before any test's first call, because signIn and every cloud-bound
        // call reach it.
        StandIns.startCloud();
        sdk = YDApartmentSDK.getInstance();
    }

    @After
    public void tearDown() {
        // as an app does when done: no lock stays connected to the manager that later runs share
        sdk.stopConnect();
        // Stopped only after stopConnect, so the disconnect runs while the cloud is still up.
        StandIns.stopCloud();
    }

    @Test
    public void setLongLinkModelPutsEachLockInLongLinkMode() throws Exception {
        // Covers every lock in the table, which takes in both the old and the new protocol, so one
        // test proves the call for each kind.
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            // lock.model is the assertion message, so a failure names the lock it failed for;
            // "onSuccess[]" is a success handed no values.
            assertEquals(lock.model, "onSuccess[]", call(callback -> sdk.setLongLinkModel(context, lock.mac, lock.uuid, callback)));
            assertTrue(lock.model, DoorLock.of(lock.mac).longLink);
        }
    }

    @Test
    public void syncServerTimeToLockSetsEachLocksClockToTheCloudsTime() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            assertEquals(lock.model, "onSuccess[同步服务器时间到锁成功]",
                    call(callback -> sdk.syncServerTimeToLock(context, lock.mac, lock.uuid, callback)));
            // The lock's clock is in seconds, so the current time is divided by 1000 before
            // comparing. Up to 5 s of drift is allowed for the time between the cloud's answer and
            // this check: a clock of 1700000003 against 1700000000 passes.
            assertTrue(lock.model, Math.abs(DoorLock.of(lock.mac).clock - System.currentTimeMillis() / 1000) <= 5);
        }
    }

    @Test
    public void getBatteryInfoGivesEachLocksLevelAndTheCloudReceivesIt() throws Exception {
        // Gives the OLD lock a level other than 87, which the unchanged NEW lock reports in the
        // offline test, so a call that reads the wrong lock shows up.
        DoorLock.of(LockTable.OLD.mac).battery = 64;
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            // Read before the call so the expected answer follows whatever the lock holds: 64
            // gives "onSuccess[6048, 64]".
            int level = DoorLock.of(lock.mac).battery;
            assertEquals(lock.model, "onSuccess[6048, " + level + "]",
                    call(callback -> sdk.getBatteryInfo(context, lock.mac, lock.uuid, callback)));
            // The same level must reach the cloud's record for the device, not only the callback.
            assertEquals(lock.model, level, StandIns.cloudState(lock.deviceId).get("battery").getAsInt());
        }
    }

    @Test
    public void getBatteryOfflineReadsTheLevelAndRefusesOneOutOfRange() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        assertEquals("onSuccess[6048, 87]", call(callback -> sdk.getBatteryOffline(context, lock.mac, lock.uuid, callback)));
        // A level of 0 makes the same call end in its error instead of a success.
        DoorLock.of(lock.mac).battery = 0;
        assertEquals("onError[-1, 获取电量异常]", call(callback -> sdk.getBatteryOffline(context, lock.mac, lock.uuid, callback)));
    }

    @Test
    public void setConfig2LockThenGetConfigFromLockGivesTheSetConfigBack() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        DoorLock door = DoorLock.of(lock.mac);
        // Seeded with other JSON, so the check after setConfig2Lock proves the call overwrote it
        // rather than matching what was there.
        door.config = "{\"earlier\":1}";
        LockConfigInfo config = new LockConfigInfo();
        assertEquals("onSuccess[下发配置到锁成功]", call(callback -> sdk.setConfig2Lock(context, lock.mac, lock.uuid, config, callback)));
        // The lock holds the Gson JSON of the default-constructed config it was sent.
        assertEquals(new Gson().toJson(config), door.config);
        String answer = call(callback -> sdk.getConfigFromLock(context, lock.mac, lock.uuid, callback));
        // Only the type of the returned value is checked, through its class-name@hash text, not
        // its fields.
        assertTrue(answer, answer.startsWith("onSuccess[" + LockConfigInfo.class.getName() + "@"));
    }

    @Test
    public void configCallsOnTheOldProtocolLockAnswerTheirErrorWithoutReachingIt() throws Exception {
        LockTable.Lock lock = LockTable.OLD;
        signIn(lock, lock.deviceId);
        assertEquals("onError[-1, 该锁不支持下发配置]",
                call(callback -> sdk.setConfig2Lock(context, lock.mac, lock.uuid, new LockConfigInfo(), callback)));
        assertEquals("onError[-1, 该锁不支持获取配置]", call(callback -> sdk.getConfigFromLock(context, lock.mac, lock.uuid, callback)));
        // The lock received nothing, so both refusals came before any command was sent.
        assertTrue(DoorLock.of(lock.mac).received.isEmpty());
    }

    @Test
    public void syncLockVersionToServerGivesTheCloudEachLocksVersions() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            assertEquals(lock.model, "onSuccess[1, 同步版本号成功]",
                    call(callback -> sdk.syncLockVersionToServer(context, lock.mac, lock.uuid, callback)));
            JsonObject versions = StandIns.cloudState(lock.deviceId).getAsJsonObject("versions");
            // The lock's appVersion is what the cloud stores as firmware_version; bleVersion goes
            // to ble_version.
            assertEquals(lock.model, lock.appVersion, versions.get("firmware_version").getAsString());
            assertEquals(lock.model, lock.bleVersion, versions.get("ble_version").getAsString());
        }
    }

    @Test
    public void setNBActiveActivatesTheNewProtocolLockOnly() throws Exception {
        signIn(LockTable.NEW, LockTable.NEW.deviceId);
        assertEquals("onSuccess[]", call(callback -> sdk.setNBActive(context, LockTable.NEW.mac, LockTable.NEW.uuid, callback)));
        assertTrue(StandIns.cloudState(LockTable.NEW.deviceId).get("nbActive").getAsBoolean());

        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        StandIns.Recorder calls = new StandIns.Recorder();
        // A bare Recorder instead of call, because the OLD lock's call is expected to give no
        // answer at all.
        sdk.setNBActive(context, LockTable.OLD.mac, LockTable.OLD.uuid, calls);
        DoorLock old = DoorLock.of(LockTable.OLD.mac);
        // Up to 20 s for the connection, which proves the call did reach for the lock.
        assertTrue(StandIns.await(old::isConnected, 20000));
        // A condition that is never true, so this only waits the full 2 s and gives a late
        // callback time to arrive.
        StandIns.await(() -> false, 2000);
        assertEquals(null, calls.last());
        assertTrue(old.received.isEmpty());
        // The cloud's flag for the OLD lock stays false, while the NEW lock's was set to true
        // above.
        assertFalse(StandIns.cloudState(LockTable.OLD.deviceId).get("nbActive").getAsBoolean());
    }

    @Test
    public void callsReportTheCloudsRefusalOnceTheTokenIsDeleted() throws Exception {
        LockTable.Lock lock = LockTable.OLD;
        signIn(lock, lock.deviceId);
        // A success first shows the token worked before it is deleted.
        assertEquals("onSuccess[6048, 87]", call(callback -> sdk.getBatteryInfo(context, lock.mac, lock.uuid, callback)));
        sdk.delAccessToken(context);
        // Each call reports the cloud's refusal with its own code: 6049, 6051 and 4001 for these
        // three.
        assertEquals("onError[6049, access_token invalid]", call(callback -> sdk.getBatteryInfo(context, lock.mac, lock.uuid, callback)));
        assertEquals("onError[6051, access_token invalid]", call(callback -> sdk.syncServerTimeToLock(context, lock.mac, lock.uuid, callback)));
        assertEquals("onError[4001, access_token invalid]", call(callback -> sdk.syncLockVersionToServer(context, lock.mac, lock.uuid, callback)));
    }
}
