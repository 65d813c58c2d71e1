/*
 * Tests DeviceInfoManager's persistence by nulling its static mManager, so that getInstance builds
 * a fresh instance which must read locks, BLE keys, passwords and history back from its files.
 * Passwords and history are merged with server lists between instances, and removals must persist
 * too. A second test checks the emptiness flags and that locks and gateways are found by equal
 * text rather than by the same object.
 */
package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.GatewayInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {
    private static final String UUID = "0123456789lock-1";

    /** A new instance, as after a restart: it reads everything back from its files. */
    private static DeviceInfoManager newInstance() throws Exception {
        // Clearing the static field makes the next getInstance construct a new manager.
        Field field = DeviceInfoManager.class.getDeclaredField("mManager");
        field.setAccessible(true);
        field.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        return DeviceInfoManager.getInstance(app);
    }

    private static LockPasswordInfo pwd(int id, String name) {
        LockPasswordInfo info = new LockPasswordInfo();
        info.setId(id);
        info.setName(name);
        return info;
    }

    private static OpenDoorHistoryInfo history(long time) {
        OpenDoorHistoryInfo info = new OpenDoorHistoryInfo();
        info.time = time;
        return info;
    }

    @Test
    public void keepsLocksKeysPasswordsAndHistoryAcrossNewInstance() throws Exception {
        YDBleManager.getInstance().setPhoneNum("13800000000");
        DeviceInfoManager manager = newInstance();
        LockerInfo lock = new LockerInfo();
        lock.uuid = UUID;
        manager.addLockerInfo(lock);
        BleKeyInfo key = new BleKeyInfo();
        key.uuid = UUID;
        key.token = "token-1";
        manager.addBleKey(key);
        // Local passwords are 1 "local" and 3 "only local", and the server list has 1 "server" and
        // 2 "new". After the merge, id 1 takes the server's name, 2 is added and 3 is kept.
        manager.addPwd(UUID, pwd(1, "local"));
        manager.addPwd(UUID, pwd(3, "only local"));
        manager.updatePwdLocal(new ArrayList<>(Arrays.asList(pwd(1, "server"), pwd(2, "new"))), UUID);
        // The file holds times 200 and 300, and the update brings 100 and 300. Four entries with
        // 300 twice come back as three, with 300 first and 100 last.
        manager.syncHistoryToFile(new ArrayList<>(Arrays.asList(history(200), history(300))), UUID);
        manager.updateHistoryLocal(new ArrayList<>(Arrays.asList(history(100), history(300))), UUID);

        DeviceInfoManager again = newInstance();
        // A different object proves the values below were read from files, not from memory.
        assertNotSame(manager, again);
        assertEquals(UUID, again.getLockerInfo(UUID).getUuid());
        assertEquals("token-1", again.getBleKey(UUID).getToken());
        assertEquals("server", again.findPwd(UUID, 1).getName());
        assertEquals("new", again.findPwd(UUID, 2).getName());
        assertEquals("only local", again.findPwd(UUID, 3).getName());
        ArrayList<OpenDoorHistoryInfo> historys = again.syncHistoryFromFile(UUID);
        assertEquals(3, historys.size());
        assertEquals(300, historys.get(0).getTime());
        assertEquals(100, historys.get(2).getTime());

        // Removals are checked through a third instance, so they must be written to files as well.
        again.clearUpBleKey(UUID);
        again.removeLockerInfo(UUID);
        DeviceInfoManager third = newInstance();
        assertNull(third.getBleKey(UUID));
        assertNull(third.getLockerInfo(UUID));
    }

    @Test
    public void findsLocksAndGatewaysByTheirTextAndTellsWhetherItHoldsAny() throws Exception {
        DeviceInfoManager manager = newInstance();
        // Empty lock and gateway lists make both flags false.
        manager.setLockerList(new ArrayList<>());
        manager.setCenterList(new ArrayList<>());
        assertFalse(manager.hasLocker());
        assertFalse(manager.hasDevice());

        GatewayInfo gateway = new GatewayInfo();
        gateway.uuid = "gateway-1";
        // new String gives distinct objects with equal text, so the lookups below succeed only if
        // they compare by content.
        gateway.nickname = new String("Hall");
        manager.setCenterList(new ArrayList<>(Arrays.asList(gateway)));
        assertTrue(manager.hasDevice());
        // A gateway alone makes hasDevice true while hasLocker stays false.
        assertFalse(manager.hasLocker());
        GatewayInfo fromServer = new GatewayInfo();
        fromServer.uuid = "gateway-1";
        fromServer.nickname = new String("Hall");
        assertTrue(manager.findCenterInfo(fromServer));

        LockerInfo lock = new LockerInfo();
        lock.uuid = UUID;
        lock.parent = new String("GOD");
        manager.addLockerInfo(lock);
        assertTrue(manager.hasLocker());
        LockerInfo serverLock = new LockerInfo();
        serverLock.uuid = UUID;
        serverLock.parent = new String("GOD");
        assertTrue(manager.findLockerInfo(serverLock));
    }
}
