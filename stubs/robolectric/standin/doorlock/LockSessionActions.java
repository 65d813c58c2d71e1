/*
 * Part of the door-lock stand-in (stubs/, tests' class path; see DoorLock): the lock's answer to
 * the phone's request for its configuration (CMD_REQUEST_CONFIG), the first step of binding it to
 * a tenant: the lock information (sn, mac, model, versions, factory state) from which the cloud
 * gives the lock its uuid.
 */
package standin.doorlock;

import com.norbetro.ydbleapi.stack.BleStack;

class LockSessionActions {
  static void register() {
    DoorLock.COMMANDS.put(BleStack.CMD_REQUEST_CONFIG, (lock, cmd) -> lock.send(BleStack.CMD_LOCK_INFO,
        DoorLock.entries(BleStack.F_INFO_TYPE, new byte[] {2}, BleStack.F_SN, DoorLock.bytes(lock.lock.sn),
            BleStack.F_MAC, DoorLock.bytes(lock.lock.reportedMac()), BleStack.F_MODEL, DoorLock.bytes(lock.lock.model),
            BleStack.F_HARDWARE, DoorLock.bytes(lock.lock.hardwareVersion),
            BleStack.F_PROTOCOL, DoorLock.bytes(lock.lock.protocolVersion), BleStack.F_HAS_SUPER, new byte[] {0},
            BleStack.F_FACTORY, new byte[] {(byte) (lock.bound ? 0 : 1)}, BleStack.F_APP, DoorLock.bytes(lock.appVersion))));
  }
}
