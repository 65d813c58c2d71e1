/*
 * Part of the lock-cloud stand-in (stubs/, see LockCloud): the endpoints of a lock's records. Open-door
 * history that phones read from the lock and upload (where the next sync begins, the latest record),
 * the SDK's log files (a multipart zip, unpacked to what it holds), the used state of the BLE keys
 * that a phone cached, and pass-through commands: queued for a lock (state/{id}/
 * pass_through), built for the lock's session when a phone fetches them, their results read back.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.StackL2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class CloudRecordRoutes {
  /** No pass-through command is queued: the SDK ends its session with success on this code. */
  static final int ERR_NO_COMMAND = 5313;
  /** Actions of the pass-through commands, as the SDK sends them itself (sendBatteryCommand, UTC time). */
  static final int ACT_BATTERY = 21;
  private static final Gson GSON = new Gson();

  static void register(LockCloud cloud) {
    // history: a phone syncs the lock's records from where the cloud's records end
    cloud.route("GET", "v3/lock/*/history/begin", r -> LockCloud.map("time", r.lock.historyBegin));
    cloud.route("GET", "v3/lock/*/history/latest", r -> {
      long latest = 0;
      for (Map<String, Object> record : r.lock.history) {
        latest = Math.max(latest, (Long) record.get("time"));
      }
      return LockCloud.map("time", latest);
    });
    cloud.route("POST", "v3/lock/*/history", r -> {
      // field now: the open-door records, field history: the warning records (HttpManager.uploadOpenHistory)
      Map<String, String> form = r.form();
      add(r.lock, form.get("now"), StackL2.RECORD_OPEN_DOOR);
      add(r.lock, form.get("history"), StackL2.RECORD_WARN);
      return null;
    });
    cloud.route("POST", "v3/lock/*/history/sync_end", r -> {
      r.lock.historyBegin = Long.parseLong(r.query.get("last_time")) / 1000;
      return LockCloud.map("time", r.lock.historyBegin);
    });
    cloud.route("POST", "v3/lock/*/log", r -> {
      Map<String, Object> upload = new HashMap<>();
      for (Map.Entry<String, LockCloud.Part> part : r.parts().entrySet()) {
        if (part.getValue().fileName != null) {
          upload.put("file", part.getValue().fileName);
          upload.put("files", zipEntries(part.getValue().data));
        } else {
          upload.put(part.getKey(), new String(part.getValue().data, StandardCharsets.UTF_8));
        }
      }
      if (!upload.containsKey("files")) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no log file");
      }
      r.lock.logs.add(upload);
      return null;
    });
    // device cache (v3/locks/info is CloudSessionRoutes'): the phone reports its cached keys unused
    cloud.route("POST", "v3/locks/ble_state", r -> {
      for (LockCloud.LockState state : cloud.asked(r)) {
        Map<String, Object> key = state.keys.get(r.phone);
        if (key == null) {
          throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no ble key");
        }
        key.put("used", 1);
      }
      return null;
    });
    // pass-through: the operator queues, the phone fetches and answers one by one
    cloud.route("POST", "state/*/pass_through", r -> {
      LockCloud.LockState state = cloud.locks.get(r.segments[1]);
      if (state == null) {
        throw new LockCloud.Refused(LockCloud.ERR_NO_LOCK, "锁不存在");
      }
      String op = r.json().get("op").getAsString();
      int id = state.passThrough.size() + state.passThroughResults.size() + 1;
      state.passThrough.add(LockCloud.map("id", id, "op", op));
      return LockCloud.map("id", id);
    });
    cloud.route("POST", "v3/lock/*/pass_through/next", r -> {
      // field mac: the challenge of the phone's session with the lock (PassThroughWorker)
      String challenge = r.json().get("mac").getAsString();
      String sessionKey = sessionKey(r, challenge);
      if (r.lock.passThrough.isEmpty()) {
        throw new LockCloud.Refused(ERR_NO_COMMAND, "没有透传指令");
      }
      Map<String, Object> command = r.lock.passThrough.get(0);
      byte[] raw = "battery".equals(command.get("op"))
          ? BleStack.constructNewProtocolSetDeviceStatus(sessionKey, challenge, ACT_BATTERY, new HashMap<>())
          : BleStack.constructNewProtocolGetUtcTime(sessionKey, challenge, LockCloud.now());
      return LockCloud.map("id", command.get("id"), "op", command.get("op"), "raw", Base64.getEncoder().encodeToString(raw));
    });
    cloud.route("POST", "v3/lock/*/pass_through/result", r -> {
      // fields (status, mac, cmd_id): the command's id, the session's challenge, the lock's reply in Base64
      JsonObject result = r.json();
      String challenge = result.get("mac").getAsString();
      String sessionKey = sessionKey(r, challenge);
      int id = result.get("status").getAsInt();
      Map<String, Object> command = null;
      for (Map<String, Object> queued : r.lock.passThrough) {
        if (((Number) queued.get("id")).intValue() == id) {
          command = queued;
        }
      }
      BleMessage reply = BleStack.parse(Base64.getDecoder().decode(result.get("cmd_id").getAsString()));
      HashMap<Integer, Object> entries = reply instanceof BleCommand ? StackL2.decryptDataNewProtocol(
          (byte[]) ((BleCommand) reply).fields.get(BleStack.F_DATA), sessionKey, challenge) : null;
      if (command == null || entries == null) {
        throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no such command or unreadable reply");
      }
      r.lock.passThrough.remove(command);
      command.put("reply", ((BleCommand) reply).cmdid);
      if (entries.containsKey(StackL2.K_BATTERY)) {
        r.lock.battery = ((byte[]) entries.get(StackL2.K_BATTERY))[0] & 0xff;
      }
      r.lock.passThroughResults.add(command);
      return LockCloud.map("result", new ArrayList<>());
    });
  }

  private static void add(LockCloud.LockState state, String json, int type) throws LockCloud.Refused {
    List<Map<String, Object>> records = json == null ? null
        : GSON.fromJson(json, new TypeToken<List<Map<String, Object>>>() { }.getType());
    if (records == null) {
      throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no records");
    }
    for (Map<String, Object> record : records) {
      state.history.add(LockCloud.map("time", ((Number) record.get("time")).longValue(), "type", type));
    }
  }

  private static String sessionKey(LockCloud.Request r, String challenge) throws LockCloud.Refused {
    String sessionKey = challenge == null ? null : r.lock.sessionKeys.get(challenge);
    if (sessionKey == null) {
      throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "no session for this challenge");
    }
    return sessionKey;
  }

  /** Name and size of each file in a zip. */
  private static List<Map<String, Object>> zipEntries(byte[] zip) throws LockCloud.Refused {
    List<Map<String, Object>> files = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        files.add(LockCloud.map("name", entry.getName(), "size", in.readAllBytes().length));
      }
    } catch (IOException e) {
      throw new LockCloud.Refused(LockCloud.ERR_REQUEST, "log file is not a zip: " + e);
    }
    return files;
  }
}
