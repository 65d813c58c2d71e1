package com.norbetro.ydbleapi.manager;

import static com.norbetro.ydbleapi.StandIns.call;
import static com.norbetro.ydbleapi.StandIns.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbetro.ydbleapi.StandIns;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.httpclient.HttpUrl;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.LockTable;
import standin.doorlock.DoorLock;

/**
 * The lock SDK's session calls through its facade, as an app makes them, against the lock-cloud
 * and door-lock stand-ins: token, set-up, connection, bind and match, open online and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKSessionTest {
    private static final String MARK = "ydapp_opa";
    /**
     * The outcome string of a successful open: the SDK's open-success code followed by its
     * message.
     */
    private static final String OPENED = "onSuccess[" + Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS + ", 开锁成功]";
    private final Context context = RuntimeEnvironment.getApplication();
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
        // Puts both log switches back on, which the logging test turns off. This runs even when
        // that test fails partway.
        sdk.setLog(true);
        sdk.setLogCat(true);
    }

    private String token(String token) throws InterruptedException {
        return call(calls -> sdk.setAccessToken(context, token, calls));
    }

    private String open(LockTable.Lock lock) throws InterruptedException {
        return call(calls -> sdk.openLock(context, lock.mac, lock.uuid, LockTable.PHONE, calls));
    }

    private String match(LockTable.Lock lock) throws InterruptedException {
        return call(calls -> sdk.matchLock(context, lock.mac, lock.uuid, calls));
    }

    @Test
    public void setAccessTokenAcceptsTheCloudsTokenAndReportsAnUnknownOne() throws Exception {
        sdk.setYDAppMark(MARK, address, address);
        assertEquals("onSuccess[" + LockTable.PHONE + ", " + LockTable.PHONE + "]", token(LockTable.TOKEN));
        assertEquals("onError[4001, access_token invalid]", token("unknown-token"));
    }

    @Test
    public void delAccessTokenLeavesLaterCloudCallsRefused() throws Exception {
        // signIn sets up the session for OLD. delAccessToken then drops its token, so the cloud
        // request that matchLock makes is refused with 4001.
        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        sdk.delAccessToken(context);
        assertEquals("onError[4001, access_token invalid]", match(LockTable.OLD));
    }

    @Test
    public void initializeTakesALockAndRefusesAnEmptyArgument() throws Exception {
        signIn(LockTable.NEW, LockTable.NEW.deviceId);
        LockTable.Lock lock = LockTable.NEW;
        // An empty value in the argument between uuid and deviceId makes initialize return the
        // failure constant rather than throw.
        assertEquals(Constants.YD_BLE_INITIALIZE_FAILED,
                sdk.initialize(context, lock.uuid, "", lock.deviceId, lock.model, lock.bleVersion));
    }

    @Test
    public void setYDAppMarkNamesTheCloudThatTheSdkCalls() throws Exception {
        // With the property cleared, the SDK can only learn the cloud's address from setYDAppMark.
        System.clearProperty(HttpUrl.CLOUD_PROPERTY);
        sdk.setYDAppMark(MARK, address, address);
        assertEquals("onSuccess[" + LockTable.PHONE + ", " + LockTable.PHONE + "]", token(LockTable.TOKEN));
    }

    @Test
    public void setLogAndSetLogCatTurnTheLogFileAndLogcatOffAndOn() throws Exception {
        sdk.setYDAppMark(MARK, address, address);
        token(LockTable.TOKEN);
        // The newest log file is the one the token call just wrote to. The logcat check filters on
        // the implementation class's tag.
        List<File> files = YDBleManager.getInstance().getLogFilePaths();
        File file = files.get(files.size() - 1);
        String tag = YDApartmentSDKImp.class.getName();

        sdk.setLog(false);
        sdk.setLogCat(false);
        // The length is taken after both switches are off, and ShadowLog is emptied, so any growth
        // or entry can only come from the next call.
        long length = file.length();
        ShadowLog.clear();
        sdk.setYDAppMark(MARK, address, address);
        assertEquals(length, file.length());
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        sdk.setLog(true);
        sdk.setLogCat(true);
        sdk.setYDAppMark(MARK, address, address);
        // With both switches back on, the same call grows the file and writes to logcat again.
        assertTrue(file.length() > length);
        assertFalse(ShadowLog.getLogsForTag(tag).isEmpty());
    }

    @Test
    public void aGuardedCallBeforeInitializeReportsError5043() {
        StandIns.Recorder calls = new StandIns.Recorder();
        // No signIn here, so initialize has not run. last() is read without await, so the 5043
        // error is recorded during the connectLock call itself.
        sdk.connectLock(context, LockTable.OLD.mac, calls);
        assertEquals("onError[5043, 请调用initialize方法]", calls.last());
    }

    @Test
    public void connectLockConnectsAndStopConnectAndDisconnectBleCloseTheGatt() throws Exception {
        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        DoorLock lock = DoorLock.of(LockTable.OLD.mac);
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.connectLock(context, LockTable.OLD.mac, calls);
        assertEquals("onSuccess[]", calls.await());
        assertTrue(lock.isConnected());
        sdk.stopConnect();
        assertFalse(lock.isConnected());

        // A second connect with a fresh recorder checks that disconnectBle closes the connection
        // just as stopConnect did.
        calls = new StandIns.Recorder();
        sdk.connectLock(context, LockTable.OLD.mac, calls);
        assertEquals("onSuccess[]", calls.await());
        assertTrue(lock.isConnected());
        sdk.disconnectBle();
        assertFalse(lock.isConnected());
    }

    @Test
    public void bindLock2UserBindsTheOldLockOnTheLockAndOnTheCloud() throws Exception {
        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        DoorLock lock = DoorLock.of(LockTable.OLD.mac);
        assertFalse(lock.bound);
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.bindLock2User(context, LockTable.OLD.uuid, calls);
        assertEquals("onSuccess[]", calls.await());
        assertTrue(lock.bound);
        assertTrue(StandIns.cloudState(LockTable.OLD.deviceId).get("bound").getAsBoolean());
        // the key that the bind gave the lock opens it
        assertEquals(OPENED, open(LockTable.OLD));
    }

    @Test
    public void matchLockFindsTheNewLockBoundAndBindsTheOldOneOnce() throws Exception {
        signIn(LockTable.NEW, LockTable.NEW.deviceId);
        // NEW is already bound, so matchLock reports that it is bound without binding again.
        assertEquals("onSuccess[门锁已绑定]", match(LockTable.NEW));

        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        // The first match binds OLD. The second one reports it already bound, so the bind happens
        // once.
        assertEquals("onSuccess[门锁绑定成功]", match(LockTable.OLD));
        assertTrue(DoorLock.of(LockTable.OLD.mac).bound);
        assertEquals("onSuccess[门锁已绑定]", match(LockTable.OLD));
    }

    @Test
    public void openLockOpensEachLock() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            // The model is the assert message, so a failure names the lock. Each lock must count
            // exactly one unlock after its own sign-in.
            assertEquals(lock.model, OPENED, open(lock));
            assertEquals(lock.model, 1, DoorLock.of(lock.mac).unlocks);
        }
    }

    /** Opens online, keeps the lock's information, then opens with the cloud gone. */
    private void openOffline(LockTable.Lock lock) throws Exception {
        signIn(lock, lock.deviceId);
        assertEquals(OPENED, open(lock));
        HashMap<String, Long> seconds = new HashMap<>();
        // Keeps this lock's information for 259200 seconds (72 hours).
        seconds.put(lock.uuid, 259200L);
        StandIns.Recorder cached = new StandIns.Recorder();
        sdk.cacheDeviceInfo(context, lock.deviceId, seconds, cached);
        assertEquals("onSuccess[]", cached.await());

        // With the cloud stopped, only the cached information can serve the offline open.
        StandIns.stopCloud();
        StandIns.Recorder calls = new StandIns.Recorder();
        sdk.openLockOffline(context, lock.uuid, calls);
        assertEquals("onSuccess[离线开门成功]", calls.await());
        // Two unlocks: the online open and the offline one.
        assertEquals(2, DoorLock.of(lock.mac).unlocks);
    }

    @Test
    public void openLockOfflineOpensTheOldLockWithTheKeptKey() throws Exception {
        // OLD exercises the offline path for the lock that opens without a challenge.
        openOffline(LockTable.OLD);
    }

    @Test
    public void openLockOfflineOpensTheNewLockWithTheKeptKeyUnderTheLocksChallenge() throws Exception {
        // NEW exercises the offline path under the lock's challenge.
        openOffline(LockTable.NEW);
    }
}
