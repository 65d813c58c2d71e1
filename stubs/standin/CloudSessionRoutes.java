/*
 * Part of the lock-cloud stand-in (stubs/, see LockCloud): the endpoints of a tenant's session with
 * a lock that the core does not answer: the bind of a lock to the tenant (after the lock took the
 * uuid that the cloud gave it), and the lock information that the phone keeps to open a lock
 * offline: how each lock is bound (dark bind, or session keys on the new protocol), its mac and the
 * tenant's BLE key, which the phone keeps and uses as it is.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CloudSessionRoutes {
  static void register(LockCloud cloud) {
    cloud.route("POST", "v3/lock/*/bind", r -> {
      r.lock.bound = true;
      return null;
    });
    cloud.route("POST", "v3/locks/info", r -> {
      List<Object> infos = new ArrayList<>();
      for (LockCloud.LockState state : cloud.asked(r)) {
        Map<String, Object> key = state.keys.get(r.phone);
        infos.add(LockCloud.map("uuid", state.lock.uuid, "dark_bind", !state.lock.authToken.isEmpty(),
            "is_session_key", !state.lock.lockSecret.isEmpty(), "hardware_info", LockCloud.map("mac", state.lock.mac),
            "ble", key == null ? null : new LinkedHashMap<>(key)));
      }
      return infos;
    });
  }
}
