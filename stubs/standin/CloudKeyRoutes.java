/*
 * Part of the lock-cloud stand-in (stubs/, see LockCloud): the endpoints of a lock's passwords and
 * BLE keys. The cloud keeps each lock's passwords as the phone reports them (one by one after the
 * lock took a change, or the whole list read from the lock), gives them back, issues BLE keys to
 * other users with a permission, deletes them, and records the state of a key on the lock.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CloudKeyRoutes {
  /** Operations of a password sync: added, deleted, changed, frozen, unfrozen. */
  static final int OP_ADD = 1, OP_DELETE = 2, OP_CHANGE = 3, OP_FREEZE = 4, OP_UNFREEZE = 5;
  /** The cloud's password states: valid, frozen. */
  static final int STATE_VALID = 2, STATE_FROZEN = 5;

  static void register(LockCloud cloud) {
    cloud.route("GET", "v3/lock/*/passwords", r -> LockCloud.map("info", LockCloud.map("passwords", r.lock.passwords)));
    cloud.route("POST", "v3/lock/*/passwords", r -> {
      JsonElement list = r.json().get("passwords");
      if (list == null || !list.isJsonArray()) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no password list");
      }
      r.lock.passwords.clear();
      for (JsonElement password : list.getAsJsonArray()) {
        r.lock.passwords.add(fields(password.getAsJsonObject()));
      }
      return null;
    });
    cloud.route("POST", "v3/lock/*/password/sync", r -> {
      JsonObject sync = r.json();
      if (sync.get("deviceId").getAsLong() != Long.parseLong(r.lock.lock.deviceId)) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "device id mismatch");
      }
      syncPassword(r.lock.passwords, sync);
      return null;
    });
    cloud.route("POST", "v3/lock/*/ble_key/authorize", r -> {
      JsonObject body = r.json();
      String phone = text(body, "phone");
      Map<String, Object> key = LockCloud.map("id", r.lock.nextKeyId++, "uuid", r.lock.lock.uuid, "mac", r.lock.lock.mac,
          "token", LockCloud.randomText(16), "aes_secret", LockCloud.randomText(16), "used", 2, "is_default", 0,
          "clsid", text(body, "clsid"), "permission", JsonParser.parseString(text(body, "permission")));
      r.lock.keys.put(phone, key);
      return null;
    });
    cloud.route("POST", "v3/lock/*/ble_key/delete", r -> {
      if (r.lock.keys.remove(text(r.json(), "phone")) == null) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no ble key");
      }
      return null;
    });
    cloud.route("POST", "v3/lock/*/ble_key/state", r -> {
      JsonObject state = r.json();
      Map<String, Object> key = r.lock.keys.get(text(state, "userid"));
      if (key == null) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no ble key");
      }
      key.put("state", state.get("operation").getAsInt());
      if (state.has("permission")) {
        key.put("permission", state.get("permission"));
      }
      return null;
    });
  }

  /** A password change that the lock took, applied to the cloud's list. */
  private static void syncPassword(List<Map<String, Object>> passwords, JsonObject sync) throws LockCloud.Refused {
    int id = sync.get("passwordId").getAsInt();
    int operation = sync.get("operation").getAsInt();
    if (operation == OP_DELETE && id == LockTable.ALL_PASSWORDS) {
      passwords.clear();
      return;
    }
    Map<String, Object> password = null;
    for (Map<String, Object> held : passwords) {
      if (((Number) held.get("id")).intValue() == id) {
        password = held;
      }
    }
    if (operation == OP_ADD) {
      passwords.remove(password);
      password = LockCloud.map("id", id, "pwd_state", STATE_VALID, "operation", OP_ADD, "operation_stage", 3);
      passwords.add(password);
    } else if (password == null) {
      throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "密码不存在");
    }
    if (operation == OP_DELETE) {
      passwords.remove(password);
      return;
    }
    for (String field : new String[] {"name", "permission", "back_rent_remind"}) {
      if (sync.has(field)) {
        password.put(field, sync.get(field));
      }
    }
    if (operation == OP_FREEZE || operation == OP_UNFREEZE) {
      password.put("pwd_state", operation == OP_FREEZE ? STATE_FROZEN : STATE_VALID);
    }
    password.put("time", LockCloud.now());
  }

  /** A password's fields as they came, its id a number. */
  private static Map<String, Object> fields(JsonObject object) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> e : object.entrySet()) {
      map.put(e.getKey(), e.getValue());
    }
    map.put("id", object.get("id").getAsInt());
    return map;
  }

  private static String text(JsonObject object, String field) throws LockCloud.Refused {
    JsonElement value = object.get(field);
    if (value == null || value.isJsonNull()) {
      throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no " + field);
    }
    return value.getAsString();
  }
}
