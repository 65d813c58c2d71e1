/*
 * Part of the lock-cloud stand-in (stubs/, see LockCloud): firmware. The cloud holds one target
 * firmware per lock model (version, bytes); v3/lock/{id}/ota names it for a lock with its download
 * address, its SHA-256 digest and the signature that the locks check (HMAC-SHA256 of the digest
 * under LockTable.FIRMWARE_KEY), and firmware/{name} serves the file (an unknown name is a 404).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudFirmwareRoutes {
  /** The firmware version that the cloud holds for every model. */
  public static final String TARGET_VERSION = "A1.3";

  static void register(LockCloud cloud) {
    Map<String, byte[]> files = new HashMap<>();
    for (LockTable.Lock lock : LockTable.LOCKS) {
      String name = lock.model + "_" + TARGET_VERSION + ".zip";
      byte[] firmware = LockCloud.randomText(1000 + files.size() * 100).getBytes(StandardCharsets.UTF_8);
      files.put(name, firmware);
      cloud.route("GET", "firmware/" + name, r -> new LockCloud.Body(firmware));
    }
    cloud.route("GET", "v3/lock/*/ota", r -> {
      String name = r.lock.lock.model + "_" + TARGET_VERSION + ".zip";
      String digest = digest(files.get(name));
      return LockCloud.map("version", TARGET_VERSION, "bin_url", cloud.address() + "firmware/" + name,
          "digest", digest, "signature", sign(digest));
    });
  }

  /** The SHA-256 of the firmware, in hex. */
  public static String digest(byte[] firmware) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(firmware));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The signature of a digest, in hex: what the cloud hands out and a lock checks. */
  public static String sign(String digest) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(LockTable.FIRMWARE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(digest.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
