/*
 * Part of the door-lock stand-in (stubs/, tests' class path; see DoorLock): the lock's answers
 * about its own state, as actions of CMD_SERVICE: its firmware versions (from LockTable), and its
 * configuration, which it keeps as the phone set it and gives back when asked.
 */
package standin.doorlock;

import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.StackL2;

class LockStateActions {
  /** Actions of CMD_SERVICE that the stack does not name: versions, configuration read. */
  static final int ACT_VERSIONS = 6, ACT_GET_CONFIG = 38;
  /** The versions' record, and the tags inside it. */
  static final int K_VERSIONS = 47, V_BLE = 40, V_PROTOCOL = 46, V_HARDWARE = 51, V_APP = 52;

  static void register() {
    DoorLock.ACTIONS.put(ACT_VERSIONS, (lock, e) -> lock.sendEncrypted(BleStack.CMD_POST_DEVICE,
        DoorLock.entries(K_VERSIONS, BleStack.mapToBytes(DoorLock.entries(
            V_PROTOCOL, DoorLock.bytes(lock.lock.protocolVersion), V_HARDWARE, DoorLock.bytes(lock.lock.hardwareVersion),
            V_APP, DoorLock.bytes(lock.appVersion), V_BLE, DoorLock.bytes(lock.lock.bleVersion))))));
    // the ack of the frame is the whole answer that the phone waits for
    DoorLock.ACTIONS.put(BleStack.ACT_SET_CONFIG, (lock, e) -> lock.config = DoorLock.text(e, StackL2.K_CONFIG));
    DoorLock.ACTIONS.put(ACT_GET_CONFIG, (lock, e) ->
        lock.sendEncrypted(BleStack.CMD_POST_DEVICE, DoorLock.entries(StackL2.K_CONFIG, DoorLock.bytes(lock.config))));
  }
}
