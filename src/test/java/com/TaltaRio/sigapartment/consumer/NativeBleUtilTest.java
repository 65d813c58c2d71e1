/*
 * Drives the NativeBleUtil native module as JavaScript would: the module is taken from the React
 * host and given an ok and an err callback. The tests run against a lock cloud started before each
 * test and stopped after it, and against DoorLock devices described by LockTable. They check init
 * results for known and unknown tokens and locks, that an unbound lock is bound only on its first
 * init, and that each lock opens exactly once.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactContext;
import com.norbetro.ydbleapi.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;

/** NativeBleUtil as JS calls it, through the host, against the lock-cloud and door-lock stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NativeBleUtilTest {
  private NativeBleUtil module;

  @Before
  public void setUp() throws Exception {
    StandIns.startCloud();
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    module = (NativeBleUtil) context.getNativeModule("NativeBleUtil");
  }

  @After
  public void tearDown() {
    StandIns.stopCloud();
  }

  private String initYD(String token, LockTable.Lock lock, String deviceId) throws Exception {
    // Calls records each callback as its name plus arguments. awaitCall waits up to 20 seconds for
    // either one and returns it as name[args], such as ok[云丁初始化成功].
    StandIns.Calls calls = new StandIns.Calls();
    module.initYD(token, lock.uuid, lock.reportedMac(), deviceId, lock.model, lock.bleVersion,
        args -> calls.add("ok", args), args -> calls.add("err", args));
    return StandIns.awaitCall(calls, 20000, "ok", "err");
  }

  private String bleOpenLock(LockTable.Lock lock) throws Exception {
    StandIns.Calls calls = new StandIns.Calls();
    module.bleOpenLock(lock.reportedMac(), lock.uuid, lock.deviceId,
        args -> calls.add("ok", args), args -> calls.add("err", args));
    return StandIns.awaitCall(calls, 20000, "ok", "err");
  }

  @Test
  public void initYDMatchesEachLockBindingTheUnboundOldOneOverGattOnce() throws Exception {
    DoorLock old = DoorLock.of(LockTable.OLD.mac);
    assertFalse(old.bound);
    assertEquals("ok[云丁初始化成功]", initYD(LockTable.TOKEN, LockTable.OLD, LockTable.OLD.deviceId));
    assertTrue(old.bound);
    assertTrue(StandIns.cloudState(LockTable.OLD.deviceId).get("bound").getAsBoolean());
    // The number of frames the lock received during binding is kept to show that the second init
    // sends it nothing.
    int frames = old.received.size();
    assertTrue(frames > 0);

    assertEquals("ok[云丁初始化成功]", initYD(LockTable.TOKEN, LockTable.OLD, LockTable.OLD.deviceId));
    assertEquals(frames, old.received.size());
    // The NEW lock only has to initialise successfully here.
    assertEquals("ok[云丁初始化成功]", initYD(LockTable.TOKEN, LockTable.NEW, LockTable.NEW.deviceId));
  }

  @Test
  public void bleOpenLockOpensEachLockOnce() throws Exception {
    for (LockTable.Lock lock : LockTable.LOCKS) {
      assertEquals("ok[云丁初始化成功]", initYD(LockTable.TOKEN, lock, lock.deviceId));
      assertEquals(lock.model, "ok[开锁成功！]", bleOpenLock(lock));
      // The model is the assertion message, so a failure names the lock. unlocks counts openings
      // per lock, and exactly one shows the lock was not opened twice.
      assertEquals(lock.model, 1, DoorLock.of(lock.mac).unlocks);
    }
  }

  @Test
  public void initYDReportsAnUnknownTokenAndAnUnknownLock() throws Exception {
    assertEquals("err[云丁初始化Token异常]", initYD("unknown-token", LockTable.OLD, LockTable.OLD.deviceId));
    // A device id the cloud does not know gives the lock-missing error even with a valid token.
    assertEquals("err[锁不存在]", initYD(LockTable.TOKEN, LockTable.OLD, "869999999999999"));
  }
}
