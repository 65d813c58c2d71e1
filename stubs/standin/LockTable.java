/*
 * Stand-in data (stubs/): the two door locks and the tenant accounts that the lock-cloud stand-in
 * (LockCloud) and the door-lock stand-in (standin.doorlock, on Robolectric's Bluetooth shadows)
 * both read. One lock speaks each protocol: the SDK picks the new one from Bluetooth version 3.
 */
package standin;

import java.util.Arrays;
import java.util.List;

public class LockTable {
  /** Command of the frame that the cloud builds for the lock to take a session key (new protocol). */
  public static final int CMD_SESSION_KEY = 40;
  /** The password id that stands for all of a lock's passwords (delete all). */
  public static final int ALL_PASSWORDS = 0xFFFF;

  /** A tenant: the access token that the cloud accepts and the phone number it stands for. */
  public static final String TOKEN = "tenant-token-1";
  public static final String PHONE = "13800138000";
  /** The key under which the cloud signs a firmware's digest and the locks check the signature. */
  public static final String FIRMWARE_KEY = "firmware-signing-key";

  /** Device ids are the cloud's numbers for the locks: the SDK sends them back as int (password sync). */
  public static final Lock OLD = new Lock("DingDing", "A1:B2:C3:D4:E5:01", "a1b2c3d4e5f60718293a4b5c6d7e8f01",
      "86200001", "DSL-C07", "2.1", "old-trans-secret", "old-trans-key-id", "", "old-auth-token");
  public static final Lock NEW = new Lock("DingDing", "A1:B2:C3:D4:E5:02", "a1b2c3d4e5f60718293a4b5c6d7e8f02",
      "86200002", "DSL-D3", "3.0", "", "", "new-lock-secret1", "");
  public static final List<Lock> LOCKS = Arrays.asList(OLD, NEW);

  public static class Lock {
    public final String name, mac, uuid, deviceId, model, bleVersion;
    /** Old protocol: the key of the lock's encrypted commands, and the id the lock knows it by. */
    public final String transSecret, transSecretKey;
    /** New protocol: the secret under which the cloud hands the lock a session key. */
    public final String lockSecret;
    /** Old protocol: the token of a bind that the cloud hands out and the lock checks. */
    public final String authToken;
    public final String sn, hardwareVersion = "H1.0", appVersion = "A1.2", protocolVersion;

    Lock(String name, String mac, String uuid, String deviceId, String model, String bleVersion, String transSecret,
        String transSecretKey, String lockSecret, String authToken) {
      this.name = name;
      this.mac = mac;
      this.uuid = uuid;
      this.deviceId = deviceId;
      this.model = model;
      this.bleVersion = bleVersion;
      this.transSecret = transSecret;
      this.transSecretKey = transSecretKey;
      this.lockSecret = lockSecret;
      this.authToken = authToken;
      this.sn = "SN" + deviceId;
      this.protocolVersion = bleVersion;
    }

    /** The mac as the lock reports it: without colons, bytes in reversed order. */
    public String reportedMac() {
      StringBuilder sb = new StringBuilder();
      String[] parts = mac.split(":");
      for (int i = parts.length - 1; i >= 0; i--) {
        sb.append(parts[i]);
      }
      return sb.toString();
    }
  }

  public static Lock byDeviceId(String deviceId) {
    for (Lock lock : LOCKS) {
      if (lock.deviceId.equals(deviceId)) {
        return lock;
      }
    }
    return null;
  }

  public static Lock byMac(String mac) {
    for (Lock lock : LOCKS) {
      if (lock.mac.equalsIgnoreCase(mac)) {
        return lock;
      }
    }
    return null;
  }
}
