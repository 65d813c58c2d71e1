/*
 * Part of the lock-cloud stand-in (stubs/, see LockCloud): the endpoints through which the lock SDK
 * reports a lock's own state to the cloud: the firmware versions that the phone read from the lock,
 * and the activation of the lock's NB module. Each is kept in the lock's LockState.
 */
package standin;

import com.google.gson.Gson;

import java.util.Map;

class CloudLockStateRoutes {
  private static final Gson GSON = new Gson();

  static void register(LockCloud cloud) {
    cloud.route("POST", "v3/lock/*/firmware", r -> {
      r.lock.versions = GSON.fromJson(r.json(), Map.class);
      return null;
    });
    cloud.route("POST", "v3/lock/*/nb/active", r -> {
      r.lock.nbActive = true;
      return null;
    });
  }
}
