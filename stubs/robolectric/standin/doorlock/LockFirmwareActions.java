/*
 * Part of the door-lock stand-in (stubs/, tests' class path; see DoorLock): firmware upgrades, as
 * actions of CMD_SERVICE. Action 84 (new protocol): step 1301 checks the firmware's signature
 * (LockTable.FIRMWARE_KEY over its digest) and enters OTA mode; the lock then asks for the firmware
 * in chunks, or, for the BLE chip's type (OTA_TYPE_DFU), restarts into its DFU bootloader; once the
 * whole firmware is in, it checks length, CRC and digest, reports step 1302 and runs the new
 * version; step 1304 leaves OTA mode. Action 24 with a length starts a master-control upgrade (its
 * chunks are action 35, its end status 3); without one the lock restarts into its bootloader.
 */
package standin.doorlock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.CloudFirmwareRoutes;

public class LockFirmwareActions {
  /** The OTA type of the BLE chip's firmware, which goes in through the DFU bootloader; the lock takes any other in chunks. */
  public static final int OTA_TYPE_DFU = 6;
  static final int ACT_OTA_MODE = 24, ACT_MASTER_CONTROL_CHUNK = 35, ACT_OTA = 84;
  static final int K_STATUS = 91, K_STEP = 223, K_DIGEST = 224, K_SIGNATURE = 225;
  static final int STEP_VERIFY = 1301, STEP_RESULT = 1302, STEP_QUIT = 1304;
  static final int OK = 1000, BAD_SIGNATURE = 1001, BAD_FIRMWARE = 1002;
  static final int STATUS_RECEIVING = 1, STATUS_DONE = 3, STATUS_FAILED = 4;
  /** Bytes per chunk that the lock asks for. */
  static final int CHUNK = 128;
  /** How long after its reply the lock restarts. */
  static final long RESTART_MS = 200;

  /** A firmware that the lock takes in: what the phone announced, and what arrived. */
  public static class Ota {
    final int type;
    final String version;
    final int length, crc;
    /** The digest to check at the end; null for a master-control upgrade, which has none. */
    final String digest;
    /** In OTA mode: taking chunks. */
    public boolean active = true;
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /** When each chunk arrived (uptime, ms). */
    public final List<Long> chunkTimes = new ArrayList<>();

    Ota(HashMap<Integer, Object> e, String digest) {
      type = (int) DoorLock.number(e, StackL2.K_OTA_TYPE);
      version = DoorLock.text(e, StackL2.K_APP_VERSION);
      length = (int) DoorLock.number(e, StackL2.K_TOTAL_LENGTH);
      crc = (int) DoorLock.number(e, StackL2.K_CRC);
      this.digest = digest;
    }
  }

  static void register() {
    DoorLock.ACTIONS.put(ACT_OTA_MODE, (lock, e) -> {
      if (e.containsKey(StackL2.K_TOTAL_LENGTH)) {
        lock.ota = new Ota(e, null);
        lock.sendEncrypted(BleStack.CMD_STATUS_RET, DoorLock.entries(StackL2.K_OFFSET, BytesUtilsBE.intBytes(0),
            StackL2.K_LENGTH, BytesUtilsBE.shortBytes(CHUNK), StackL2.K_COUNT,
            BytesUtilsBE.shortBytes((lock.ota.length + CHUNK - 1) / CHUNK), K_STATUS, new byte[] {STATUS_RECEIVING}));
      } else {
        lock.sendEncrypted(BleStack.CMD_STATUS_RET, DoorLock.entries(1, new byte[] {0}));
        restartIntoBootloader(lock);
      }
    });
    DoorLock.ACTIONS.put(ACT_MASTER_CONTROL_CHUNK, (lock, e) -> {
      if (receive(lock, e)) {
        lock.sendEncrypted(BleStack.CMD_STATUS_RET,
            DoorLock.entries(K_STATUS, new byte[] {(byte) (install(lock) ? STATUS_DONE : STATUS_FAILED)}));
      }
    });
    DoorLock.ACTIONS.put(ACT_OTA, (lock, e) -> {
      int step = (int) DoorLock.number(e, K_STEP);
      if (step == STEP_VERIFY) {
        String digest = DoorLock.text(e, K_DIGEST);
        if (!CloudFirmwareRoutes.sign(digest).equals(DoorLock.text(e, K_SIGNATURE))) {
          reply(lock, STEP_VERIFY, BAD_SIGNATURE);
          return;
        }
        lock.ota = new Ota(e, digest);
        if (lock.ota.type == OTA_TYPE_DFU) {
          reply(lock, STEP_VERIFY, OK);
          restartIntoBootloader(lock);
        } else {
          reply(lock, STEP_VERIFY, OK, StackL2.K_OFFSET, BytesUtilsBE.intBytes(0),
              StackL2.K_LENGTH, BytesUtilsBE.shortBytes(CHUNK));
        }
      } else if (step == STEP_QUIT) {
        if (lock.ota != null) {
          lock.ota.active = false;
        }
        reply(lock, STEP_QUIT, OK);
      } else if (receive(lock, e)) {
        reply(lock, STEP_RESULT, install(lock) ? OK : BAD_FIRMWARE);
      }
    });
  }

  private static void reply(DoorLock lock, int step, int code, Object... more) {
    HashMap<Integer, byte[]> entries = DoorLock.entries(more);
    entries.put(K_STEP, BytesUtilsBE.shortBytes(step));
    entries.put(1, BytesUtilsBE.shortBytes(code));
    lock.sendEncrypted(BleStack.CMD_OTA_RET, entries);
  }

  /** Takes a chunk at the offset it names while in OTA mode; true once the whole firmware is in. */
  private static boolean receive(DoorLock lock, HashMap<Integer, Object> e) {
    Ota ota = lock.ota;
    byte[] chunk = (byte[]) e.get(StackL2.K_DATA);
    if (ota == null || !ota.active || chunk == null || DoorLock.number(e, StackL2.K_OFFSET) != ota.data.size()) {
      return false;
    }
    ota.chunkTimes.add(SystemClock.uptimeMillis());
    ota.data.write(chunk, 0, chunk.length);
    return ota.data.size() >= ota.length;
  }

  /** Leaves OTA mode; runs the new version if the firmware is whole and intact. */
  private static boolean install(DoorLock lock) {
    Ota ota = lock.ota;
    ota.active = false;
    byte[] data = ota.data.toByteArray();
    boolean intact = data.length == ota.length && LockFingerprintActions.crc(data) == ota.crc
        && (ota.digest == null || ota.digest.equals(CloudFirmwareRoutes.digest(data)));
    if (intact) {
      lock.appVersion = ota.version;
    }
    return intact;
  }

  /** Once the phone has taken its reply: the link drops and the lock advertises as its DFU bootloader. */
  private static void restartIntoBootloader(DoorLock lock) {
    BluetoothGatt gatt = lock.gatt;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      lock.bootloader = true;
      if (gatt != null && lock.gatt == gatt) {
        lock.disconnected(gatt);
        BluetoothGattCallback callback = LockGattShadow.callbackOf(gatt);
        if (callback != null) {
          callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
      }
    }, RESTART_MS);
  }
}
