/*
 * Part of the lock-cloud stand-in (stubs/; see LockCloud): the endpoints of fingerprints and NFC
 * cards. For each lock the cloud keeps the fingerprint templates that a phone uploads from the lock
 * (multipart) and serves them back by id, the fingerprints that the lock saved (finish), their
 * status changes, and the fingerprint and NFC card lists that a phone syncs from the lock.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CloudFingerprintRoutes {
  /** Operation of a status change that deletes the fingerprint; result of a finish that saved it. */
  static final int OPERATION_DELETE = 2, SAVED = 1;
  private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

  static void register(LockCloud cloud) {
    cloud.route("POST", "v3/lock/*/fingerprint/template", r -> {
      Map<String, byte[]> parts = parts(r);
      byte[] template = parts.get("template");
      if (template == null || template.length == 0 || !r.query.containsKey("crc")) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no template");
      }
      String id = "fpt" + (r.lock.templates.size() + 1);
      r.lock.templates.put(id, LockCloud.map("index", r.query.get("index"),
          "name", parts.containsKey("name") ? new String(parts.get("name"), StandardCharsets.UTF_8) : null,
          "crc", Integer.parseInt(r.query.get("crc")), "data", Base64.getEncoder().encodeToString(template)));
      return LockCloud.map("fp_id", id);
    });
    cloud.route("GET", "v3/lock/*/fingerprint/template", r -> {
      Map<String, Object> template = r.lock.templates.get(r.query.get("key"));
      if (template == null) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no such template");
      }
      return new LockCloud.Body(Base64.getDecoder().decode((String) template.get("data")));
    });
    cloud.route("POST", "v3/lock/*/fingerprint/finish", r -> {
      JsonObject finish = r.json();
      // a fingerprint that the lock failed to save is not the lock's
      if (finish.get("type").getAsInt() == SAVED) {
        JsonObject fingerprint = finish.deepCopy();
        fingerprint.remove("type");
        fingerprint.addProperty("fp_state", 2);
        r.lock.fingerprints.put(finish.get("id").getAsInt(), fingerprint);
      }
      return null;
    });
    cloud.route("POST", "v3/lock/*/fingerprint/status", r -> {
      JsonObject status = r.json();
      int id = status.get("fp_id").getAsInt();
      JsonObject fingerprint = r.lock.fingerprints.get(id);
      if (fingerprint == null) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "指纹不存在");
      }
      if (status.get("operation").getAsInt() == OPERATION_DELETE) {
        r.lock.fingerprints.remove(id);
      } else {
        fingerprint.add("fp_state", status.get("fp_state"));
        fingerprint.add("permission", status.get("permission"));
      }
      return null;
    });
    cloud.route("GET", "v3/lock/*/fingerprints", r -> new ArrayList<>(r.lock.fingerprints.values()));
    cloud.route("POST", "v3/lock/*/fingerprints/sync", r -> {
      r.lock.fingerprints.clear();
      for (JsonElement fingerprint : r.json().getAsJsonArray("fingerprints")) {
        r.lock.fingerprints.put(fingerprint.getAsJsonObject().get("id").getAsInt(), fingerprint.getAsJsonObject());
      }
      return null;
    });
    cloud.route("GET", "v3/lock/*/nfc", r -> LockCloud.map("cards", r.lock.nfcCards));
    cloud.route("POST", "v3/lock/*/nfc/sync", r -> {
      r.lock.nfcCards.clear();
      r.json().getAsJsonArray("cards").forEach(r.lock.nfcCards::add);
      return null;
    });
  }

  /** The parts of a multipart/form-data body, by name. */
  private static Map<String, byte[]> parts(LockCloud.Request r) throws LockCloud.Refused {
    String type = r.contentType == null ? "" : r.contentType;
    int at = type.indexOf("boundary=");
    if (!type.startsWith("multipart/form-data") || at < 0) {
      throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "not multipart/form-data");
    }
    byte[] delimiter = ("\r\n--" + type.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
    // a line break before the body, so that the first delimiter reads like the others
    byte[] body = new byte[r.body.length + 2];
    body[0] = '\r';
    body[1] = '\n';
    System.arraycopy(r.body, 0, body, 2, r.body.length);
    Map<String, byte[]> parts = new HashMap<>();
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int from = start + delimiter.length;
      int next = indexOf(body, delimiter, from);
      if (next < 0) {
        break;
      }
      String part = new String(body, from, next - from, StandardCharsets.ISO_8859_1);
      int blank = part.indexOf("\r\n\r\n");
      Matcher name = PART_NAME.matcher(blank < 0 ? "" : part.substring(0, blank));
      if (name.find()) {
        parts.put(name.group(1), Arrays.copyOfRange(body, from + blank + 4, next));
      }
      start = next;
    }
    return parts;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    for (int i = from; i <= data.length - pattern.length; i++) {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j]) {
        j++;
      }
      if (j == pattern.length) {
        return i;
      }
    }
    return -1;
  }
}
