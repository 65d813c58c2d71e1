/*
 * Runs the password and BLE key calls of the YDApartmentSDK facade end to end. Each test signs a
 * lock in with StandIns.signIn and makes its calls through the local call helper, whose Recorder
 * waits for the first error or for the number of successes asked for. It then checks the lock's
 * password and key maps from DoorLock.of and the cloud's JSON from StandIns.cloudState. The
 * helpers password and permission build the arguments: every password gets status 2 and the window
 * 1700000000–1900000000 s. cloudPasswords reduces the cloud's list to text such as "1:tenant 5".
 */
package com.norbetro.ydbleapi.manager;

import static com.norbetro.ydbleapi.StandIns.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norbetro.ydbleapi.StandIns;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;
import standin.doorlock.LockKeyActions;

/**
 * A lock's passwords and BLE keys through the facade, as an app calls it, against the lock-cloud and
 * door-lock stand-ins. The facade hands its arguments on by position, so each call passes what the
 * manager reads there: (mac, uuid) for (adminPassword, lockMac); the uuid for the lockMac of the
 * password calls (updatePassword2Lock's lockCount is the update kind); (uuid, the user's phone) for
 * the key calls to the cloud; (mac, operation, key id) for updateBleKeys' (adminPassword,
 * relocationKeyIndex, keyNumber).
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKPasswordKeyTest {
    /**
     * A phone other than LockTable.PHONE, so keys sent to it stay apart from the key the lock
     * takes for the signed-in phone.
     */
    private static final String OTHER_PHONE = "13900139000";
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

    /** Records its answers, and the values of each onSuccess. */
    private static class Recorder extends StandIns.Recorder {
        /**
         * One entry per onSuccess, in arrival order, because getPasswordsFromServer answers with
         * two successes and the test reads the second.
         */
        final List<Object[]> values = new ArrayList<>();

        @Override
        public void onSuccess(Object... objects) {
            values.add(objects);
            super.onSuccess(objects);
        }

        /** Awaits an error or that many successes; the first of them. */
        String await(int successes) throws InterruptedException {
            // Returns as soon as an error arrives or the successes reach the count, and gives up
            // after 20 s.
            StandIns.await(() -> any("onError") || values.size() >= successes, 20000);
            // Walks a copy so that answers arriving while it runs do not disturb the loop.
            for (String answer : new ArrayList<>(calls)) {
                // Stage reports are passed over, so the first other answer, success or error, is
                // the one returned.
                if (!answer.startsWith("onStage")) {
                    return answer;
                }
            }
            // Reached when only stage reports, or no answers at all, came within the wait.
            return null;
        }
    }

    /** Makes a call and returns its first error or success. */
    private static String call(Consumer<Recorder> call) throws Exception {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        // One success is enough for the calls that answer once.
        return recorder.await(1);
    }

    private static LockPasswordInfo password(int id, String text, String name) {
        LockPasswordInfo info = new LockPasswordInfo();
        info.id = id;
        info.password = text;
        info.name = name;
        // The end of this window is what the write test finds on the lock, as 1900000000.
        info.permission = permission(2, 1700000000L, 1900000000L);
        return info;
    }

    private static YDPermission permission(int status, long begin, long end) {
        YDPermission permission = new YDPermission();
        permission.setStatus(status);
        permission.setBegin(begin);
        permission.setEnd(end);
        return permission;
    }

    private String write(LockTable.Lock lock, LockPasswordInfo info) throws Exception {
        // Sends the mac and uuid in the manager's argument order and returns the call's first
        // answer.
        return call(callback -> sdk.writePassword2Lock(context, lock.mac, lock.uuid, info, callback));
    }

    /** The ids and names of the cloud's passwords for the lock. */
    private static String cloudPasswords(LockTable.Lock lock) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (JsonElement password : StandIns.cloudState(lock.deviceId).getAsJsonArray("passwords")) {
            JsonObject p = password.getAsJsonObject();
            // An entry without a name gives its id alone, so ids 1 named "tenant" and 5 without a
            // name give "1:tenant 5".
            sb.append(p.get("id").getAsInt()).append(p.has("name") ? ":" + p.get("name").getAsString() : "").append(' ');
        }
        // trim drops the last space, and an empty list gives "".
        return sb.toString().trim();
    }

    @Test
    public void writePassword2LockPutsBothPasswordsOnEachLockAndTellsTheCloud() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            assertEquals(lock.model, "onSuccess[添加密码成功]", write(lock, password(1, "123456", "tenant")));
            assertEquals(lock.model, "onSuccess[添加密码成功]", write(lock, password(2, "654321", "cleaner")));
            DoorLock door = DoorLock.of(lock.mac);
            // The lock keys its passwords by the id they were written with.
            assertEquals("123456", door.passwords.get(1).password);
            assertEquals("654321", door.passwords.get(2).password);
            assertEquals(1900000000L, door.passwords.get(2).end);
            assertEquals(lock.model, "1:tenant 2:cleaner", cloudPasswords(lock));
        }
    }

    @Test
    public void updatePassword2LockGivesTheNewLockTheNewValueAndIsRefusedForTheOldOne() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        write(lock, password(1, "123456", "tenant"));
        LockPasswordInfo changed = password(1, "112233", "tenant");
        assertEquals("onSuccess[更新密码成功，上传密码到服务器成功]",
                call(callback -> sdk.updatePassword2Lock(context, lock.uuid, changed, 3, callback)));
        assertEquals("112233", DoorLock.of(lock.mac).passwords.get(1).password);
        // a freeze reaches the lock and the cloud as such
        assertEquals("onSuccess[更新密码成功，上传密码到服务器成功]",
                call(callback -> sdk.updatePassword2Lock(context, lock.uuid, changed, 2, callback)));
        assertEquals(LockKeyActions.FROZEN, DoorLock.of(lock.mac).passwords.get(1).state);
        // The cloud records the freeze as pwd_state 5.
        assertEquals(5, StandIns.cloudState(lock.deviceId).getAsJsonArray("passwords").get(0).getAsJsonObject()
                .get("pwd_state").getAsInt());

        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        assertEquals("onError[-1, 该锁不支持修改密码]",
                call(callback -> sdk.updatePassword2Lock(context, LockTable.OLD.uuid, changed, 3, callback)));
        // Nothing reached the OLD lock, so the refusal came before any command was sent.
        assertTrue(DoorLock.of(LockTable.OLD.mac).received.isEmpty());
    }

    @Test
    public void delPasswordOfLockDeletesOneThenAllFromEachLockAndTheCloud() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            write(lock, password(1, "123456", "tenant"));
            write(lock, password(2, "654321", "cleaner"));
            DoorLock door = DoorLock.of(lock.mac);
            assertEquals(lock.model, "onSuccess[密码已删除]",
                    call(callback -> sdk.delPasswordOfLock(context, lock.uuid, 1, false, callback)));
            // Only id 2 is left after deleting id 1.
            assertEquals(lock.model, "[2]", door.passwords.keySet().toString());
            assertEquals(lock.model, "2:cleaner", cloudPasswords(lock));
            assertEquals(lock.model, "onSuccess[密码已删除]",
                    call(callback -> sdk.delPasswordOfLock(context, lock.uuid, LockTable.ALL_PASSWORDS, true, callback)));
            assertTrue(lock.model, door.passwords.isEmpty());
            assertEquals(lock.model, "", cloudPasswords(lock));
        }
    }

    @Test
    public void aPasswordIdThatTheLockDoesNotHoldIsRefused() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            // Id 7 was never written in this test, so the lock refuses with 1002 whatever its
            // protocol.
            assertEquals(lock.model, "onError[1002, 删除密码失败]",
                    call(callback -> sdk.delPasswordOfLock(context, lock.uuid, 7, false, callback)));
        }
        assertEquals("onError[1002, 更新密码失败]",
                call(callback -> sdk.updatePassword2Lock(context, LockTable.NEW.uuid, password(7, "1", "x"), 3, callback)));
    }

    @Test
    public void updatePasswords2ServerGivesTheCloudEachLocksList() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            write(lock, password(1, "123456", "tenant"));
            // a password set at the lock's own keypad, which the cloud has not heard of
            DoorLock.of(lock.mac).passwords.put(5, new LockKeyActions.Password(5, "909090"));
            assertEquals(lock.model, "onSuccess[0, 密码列表已经更新]",
                    call(callback -> sdk.updatePasswords2Server(context, lock.uuid, callback)));
            // The keypad password arrives without a name, so it shows as a bare "5".
            assertEquals(lock.model, "1:tenant 5", cloudPasswords(lock));
        }
    }

    @Test
    public void getPasswordsFromServerGivesTheCloudsListBack() throws Exception {
        LockTable.Lock lock = LockTable.OLD;
        signIn(lock, lock.deviceId);
        write(lock, password(1, "123456", "tenant"));
        Recorder recorder = new Recorder();
        sdk.getPasswordsFromServer(context, lock.uuid, recorder);
        // await(2) waits for both successes but returns the first, "0, …"; the list of passwords
        // is the second success's value.
        assertEquals("onSuccess[0, 密码列表已经更新]", recorder.await(2));
        List<?> passwords = (List<?>) recorder.values.get(1)[0];
        assertEquals(1, passwords.size());
        assertEquals("tenant", ((LockPasswordInfo) passwords.get(0)).getName());
        assertEquals("123456", ((LockPasswordInfo) passwords.get(0)).password);
    }

    @Test
    public void callsForALockThatTheCloudDoesNotKnowEndInItsError() throws Exception {
        // Signing in with a device id the cloud has no record of makes the next cloud call end in
        // 5050.
        signIn(LockTable.OLD, "86299999");
        assertEquals("onError[5050, 锁不存在]",
                call(callback -> sdk.getPasswordsFromServer(context, LockTable.OLD.uuid, callback)));
        // An unknown uuid makes the key call end in 4004.
        assertEquals("onError[4004, 锁不存在]", call(callback ->
                sdk.sendBleKey2User(context, "unknown-uuid", OTHER_PHONE, "guest", permission(1, 0, 0), callback)));
    }

    @Test
    public void sendBleKey2UserGivesTheUserAKeyWithThatPermission() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        YDPermission permission = permission(2, 1700000000L, 1800000000L);
        assertEquals("onSuccess[]",
                call(callback -> sdk.sendBleKey2User(context, lock.uuid, OTHER_PHONE, "guest", permission, callback)));
        JsonObject key = StandIns.cloudState(lock.deviceId).getAsJsonObject("keys").getAsJsonObject(OTHER_PHONE);
        // The end and status given in the permission both reach the cloud's record of the key.
        assertEquals(1800000000L, key.getAsJsonObject("permission").get("end").getAsLong());
        assertEquals(2, key.getAsJsonObject("permission").get("status").getAsInt());
    }

    @Test
    public void delBleKeyOfServerTakesTheUsersKeyFromTheCloudOnce() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        call(callback -> sdk.sendBleKey2User(context, lock.uuid, OTHER_PHONE, "guest", permission(1, 0, 0), callback));
        assertEquals("onSuccess[]", call(callback -> sdk.delBleKeyOfServer(context, lock.uuid, OTHER_PHONE, callback)));
        assertFalse(StandIns.cloudState(lock.deviceId).getAsJsonObject("keys").has(OTHER_PHONE));
        // A second delete finds no key and ends in 4000 instead of succeeding again.
        assertEquals("onError[4000, no ble key]",
                call(callback -> sdk.delBleKeyOfServer(context, lock.uuid, OTHER_PHONE, callback)));
    }

    @Test
    public void updateBleKeysChangesTheLocksKeysAndTheCloudRecordsTheirState() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        assertEquals("onSuccess[5110, 开锁成功]", call(callback -> sdk.openLock(context, lock.mac, lock.uuid, LockTable.PHONE, callback)));
        // the key that the lock took for the open: its state reaches the cloud
        assertTrue(StandIns.await(() -> keyState(lock) == 1, 5000));
        DoorLock door = DoorLock.of(lock.mac);
        // The first id in the lock's key map, which is the key taken for the open when it is the
        // only one.
        int id = door.keys.keySet().iterator().next();

        assertEquals("onSuccess[更新蓝牙钥匙成功]",
                call(callback -> sdk.updateBleKeys(context, lock.mac, 2, id, permission(2, 0, 1900000000L), callback)));
        assertEquals(LockKeyActions.FROZEN, door.keyRights.get(id).state);
        assertTrue(StandIns.await(() -> keyState(lock) == 4, 5000));

        assertEquals("onSuccess[更新蓝牙钥匙成功]",
                call(callback -> sdk.updateBleKeys(context, lock.mac, 1, id, permission(2, 0, 1900000000L), callback)));
        assertFalse(door.keys.containsKey(id));
        assertTrue(StandIns.await(() -> keyState(lock) == 2, 5000));
    }

    /** The state of the phone's key that the cloud recorded; 0 for none. */
    private static int keyState(LockTable.Lock lock) {
        // cloudState's exceptions are rethrown unchecked, so keyState can sit inside the
        // conditions given to StandIns.await.
        try {
            JsonObject key = StandIns.cloudState(lock.deviceId).getAsJsonObject("keys").getAsJsonObject(LockTable.PHONE);
            return key.has("state") ? key.get("state").getAsInt() : 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void updateBleKeysIsRefusedForAKeyTheLockDoesNotHoldAndByTheOldLock() throws Exception {
        signIn(LockTable.NEW, LockTable.NEW.deviceId);
        // Key id 9 is not held by the lock, so the NEW lock refuses with 1002.
        assertEquals("onError[1002, 更新蓝牙钥匙失败]",
                call(callback -> sdk.updateBleKeys(context, LockTable.NEW.mac, 1, 9, permission(1, 0, 0), callback)));

        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        // updateBleKeys is given the mac alone, so the OLD lock is connected first and its
        // refusal, 5044, comes from a connected lock.
        assertEquals("onSuccess[]", call(callback -> sdk.connectLock(context, LockTable.OLD.mac, callback)));
        assertEquals("onError[5044, 该门锁不支持该操作]",
                call(callback -> sdk.updateBleKeys(context, LockTable.OLD.mac, 1, 1, permission(1, 0, 0), callback)));
    }
}
