/*
 * Part of the lock-cloud stand-in (stubs/; see LockCloud): the endpoints of fingerprints and NFC
 * cards. For each lock the cloud keeps the fingerprint templates that a phone uploads from the lock
 * (multipart) and serves them back by id (an unknown id is a 404), the fingerprints that the lock
 * saved (finish), their status changes, and the fingerprint and NFC card lists that a phone syncs
 * from the lock.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

class CloudFingerprintRoutes {
  /** Operation of a status change that deletes the fingerprint; result of a finish that saved it. */
  static final int OPERATION_DELETE = 2, SAVED = 1;

  static void register(LockCloud cloud) {
    cloud.route("POST", "v3/lock/*/fingerprint/template", r -> {
      Map<String, LockCloud.Part> parts = r.parts();
      byte[] template = parts.containsKey("template") ? parts.get("template").data : null;
      if (template == null || template.length == 0 || !r.query.containsKey("crc")) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no template");
      }
      String id = "fpt" + (r.lock.templates.size() + 1);
      r.lock.templates.put(id, LockCloud.map("index", r.query.get("index"),
          "name", parts.containsKey("name") ? new String(parts.get("name").data, StandardCharsets.UTF_8) : null,
          "crc", Integer.parseInt(r.query.get("crc")), "data", Base64.getEncoder().encodeToString(template)));
      return LockCloud.map("fp_id", id);
    });
    cloud.route("GET", "v3/lock/*/fingerprint/template", r -> {
      Map<String, Object> template = r.lock.templates.get(r.query.get("key"));
      if (template == null) {
        throw new LockCloud.Refused(404, "no such template");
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
}
