/*
 * Stand-in for the lock cloud (stubs/): the server that the lock SDK talks HTTP to cannot be had,
 * so this small server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answers the SDK's endpoints
 * in the shape its beans read ({err_code, err_msg, result}), from the request and what it holds:
 * the locks of LockTable, the access token it accepts, the BLE keys it issued, each lock's bind
 * state and battery. Start: java -cp <class path> standin.LockCloud [port]; it prints its address.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.StackL2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LockCloud {
  public static final int ERR_TOKEN = 4001, ERR_NO_LOCK = 4004, ERR_REQUEST = 4000;
  private static final Gson GSON = new Gson();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");
  private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

  /** An endpoint: answers with the result object, or throws Refused. */
  public interface Route {
    Object answer(Request request) throws Refused;
  }

  public static class Refused extends Exception {
    final int code;

    public Refused(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** A whole answer body, sent as it is instead of {err_code, err_msg, result}. */
  public static class Body {
    final Object value;

    public Body(Object value) {
      this.value = value;
    }
  }

  /** What the cloud holds for one lock. */
  public static class LockState {
    public final LockTable.Lock lock;
    public boolean bound;
    public Integer battery;
    /** The versions that the phone last read from the lock; whether its NB module is activated. */
    public Map<String, Object> versions;
    public boolean nbActive;
    public int nextKeyId = 1;
    /** The BLE key issued to each phone number. */
    public final Map<String, Map<String, Object>> keys = new LinkedHashMap<>();
    /** The lock's passwords as the phone reported them (CloudKeyRoutes). */
    public final List<Map<String, Object>> passwords = new ArrayList<>();
    public final List<Map<String, Object>> connectionLogs = new ArrayList<>();
    /** Fingerprints by id, fingerprint templates by id, NFC cards (CloudFingerprintRoutes). */
    public final Map<Integer, JsonObject> fingerprints = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> templates = new LinkedHashMap<>();
    public final List<JsonElement> nfcCards = new ArrayList<>();
    /** CloudRecordRoutes: the lock's history records (time in ms, type), where a phone's next history sync begins (s). */
    public final List<Map<String, Object>> history = new ArrayList<>();
    public long historyBegin = now();
    /** CloudRecordRoutes: the log uploads; the pass-through commands queued for the lock, and the lock's results. */
    public final List<Map<String, Object>> logs = new ArrayList<>();
    public final List<Map<String, Object>> passThrough = new ArrayList<>();
    public final List<Map<String, Object>> passThroughResults = new ArrayList<>();
    /** The session key that the cloud issued for each challenge of the lock. */
    public final Map<String, String> sessionKeys = new ConcurrentHashMap<>();

    LockState(LockTable.Lock lock) {
      this.lock = lock;
      bound = lock.authToken.isEmpty();
    }
  }

  public static class Request {
    public final String method, path;
    public final Map<String, String> query;
    public final byte[] body;
    public final String contentType;
    /** Path segments; for v3/lock/{id}/... the lock is {@link #lock}. */
    public final String[] segments;
    public String phone;
    public LockState lock;

    Request(String method, String path, Map<String, String> query, byte[] body, String contentType) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.body = body;
      this.contentType = contentType;
      this.segments = path.split("/");
    }

    public String text() {
      return new String(body, StandardCharsets.UTF_8);
    }

    public JsonObject json() throws Refused {
      try {
        JsonElement e = JsonParser.parseString(text());
        if (e.isJsonObject()) {
          return e.getAsJsonObject();
        }
      } catch (RuntimeException ignored) {
        // falls through
      }
      throw new Refused(ERR_REQUEST, "body is not a JSON object");
    }

    public Map<String, String> form() {
      return parse(text());
    }

    /** The parts of a multipart/form-data body, by name. */
    public Map<String, Part> parts() throws Refused {
      String type = contentType == null ? "" : contentType;
      if (!type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
        throw new Refused(ERR_REQUEST, "not multipart/form-data");
      }
      byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
      byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
      Map<String, Part> parts = new HashMap<>();
      int at = indexOf(body, delimiter, 0);
      while (at >= 0) {
        int next = indexOf(body, delimiter, at + delimiter.length);
        int headersEnd = indexOf(body, blank, at);
        if (next < 0 || headersEnd < 0 || headersEnd > next) {
          break;
        }
        String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
        Matcher name = PART_NAME.matcher(headers);
        Matcher fileName = PART_FILE_NAME.matcher(headers);
        if (name.find()) {
          parts.put(name.group(1), new Part(fileName.find() ? fileName.group(1) : null,
              Arrays.copyOfRange(body, headersEnd + blank.length, next - 2)));
        }
        at = next;
      }
      return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
      for (int i = from; i <= data.length - part.length; i++) {
        if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
          return i;
        }
      }
      return -1;
    }
  }

  /** One part of a multipart body: its file name (null for a plain field) and its bytes. */
  public static class Part {
    public final String fileName;
    public final byte[] data;

    Part(String fileName, byte[] data) {
      this.fileName = fileName;
      this.data = data;
    }
  }

  public final String cryptSecret = randomText(16);
  public final Map<String, LockState> locks = new ConcurrentHashMap<>();
  private final Map<String, Route> routes = new LinkedHashMap<>();
  private final HttpServer server;

  public LockCloud(int port) throws IOException {
    for (LockTable.Lock lock : LockTable.LOCKS) {
      locks.put(lock.deviceId, new LockState(lock));
      // HttpMethod's paths name a lock by its uuid, HttpManager's by its device id
      locks.put(lock.uuid, locks.get(lock.deviceId));
    }
    routeCore();
    CloudFingerprintRoutes.register(this);
    CloudRecordRoutes.register(this);
    CloudLockStateRoutes.register(this);
    CloudFirmwareRoutes.register(this);
    CloudKeyRoutes.register(this);
    CloudSessionRoutes.register(this);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::exchange);
    server.start();
  }

  public String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /** The locks that the body's field uuids names; an unknown one is refused. */
  public List<LockState> asked(Request r) throws Refused {
    List<LockState> states = new ArrayList<>();
    for (JsonElement uuid : r.json().getAsJsonArray("uuids")) {
      LockState found = locks.get(uuid.getAsString());
      if (found == null || !found.lock.uuid.equals(uuid.getAsString())) {
        throw new Refused(ERR_NO_LOCK, "锁不存在");
      }
      states.add(found);
    }
    return states;
  }

  /** Adds an endpoint; in pattern, * stands for one path segment. */
  public void route(String method, String pattern, Route route) {
    routes.put(method + " " + pattern, route);
  }

  private void routeCore() {
    // what the cloud holds for a lock, for a run or test to read
    route("GET", "state/*", r -> new Body(locks.get(r.segments[1])));
    route("GET", "v1/access_token/check", r -> {
      JsonObject body = new JsonObject();
      boolean known = LockTable.TOKEN.equals(r.query.get("access_token"));
      body.addProperty("err_code", known ? 0 : ERR_TOKEN);
      body.addProperty("err_msg", known ? "ok" : "access_token invalid");
      if (known) {
        body.addProperty("phone", LockTable.PHONE);
      }
      return new Body(body);
    });
    route("GET", "v3/crypt_secret", r -> cryptSecret);
    route("GET", "v3/time", r -> map("time", now()));
    route("GET", "v3/lock/*/ble_token", r -> issuedKey(r, false));
    route("POST", "v3/lock/*/ble_token/reset", r -> issuedKey(r, true));
    route("POST", "v3/lock/*/ble_state", r -> {
      Map<String, Object> key = r.lock.keys.get(r.phone);
      if (key == null) {
        throw new Refused(ERR_REQUEST, "no ble key");
      }
      key.put("used", 1);
      return "ok";
    });
    route("GET", "v3/lock/*/trans_key", r -> map("secret", encrypt(r.lock.lock.transSecret)));
    route("GET", "v3/lock/*/dark_bind", r -> map("bind", r.lock.bound, "auth_token",
        r.lock.bound ? null : encrypt(r.lock.lock.authToken), "time", String.valueOf(now())));
    route("POST", "v3/lock/*/dark_bind/ok", r -> {
      r.lock.bound = true;
      return null;
    });
    route("POST", "v3/lock/*/server_uuid", r -> {
      JsonObject info = r.json();
      LockTable.Lock lock = r.lock.lock;
      if (!info.has("sn") || !lock.sn.equals(info.get("sn").getAsString())) {
        throw new Refused(ERR_NO_LOCK, "lock sn mismatch");
      }
      return map("uuid", lock.uuid, "trans_secret", lock.transSecret, "trans_secret_key", lock.transSecretKey);
    });
    route("POST", "v3/lock/*/battery", r -> {
      r.lock.battery = r.json().get("batt").getAsInt();
      return null;
    });
    route("POST", "v3/lock/*/connection_log", r -> {
      r.lock.connectionLogs.add(GSON.fromJson(r.json(), Map.class));
      return null;
    });
    route("GET", "v3/lock/*/session_key", r -> {
      String challenge = r.query.get("challenge");
      if (challenge == null || r.lock.lock.lockSecret.isEmpty()) {
        throw new Refused(ERR_REQUEST, "no session for this lock");
      }
      String sessionKey = randomText(16);
      r.lock.sessionKeys.put(challenge, sessionKey);
      HashMap<Integer, byte[]> entries = new HashMap<>();
      entries.put(StackL2.K_TOKEN, sessionKey.getBytes(StandardCharsets.UTF_8));
      HashMap<Integer, byte[]> fields = new HashMap<>();
      fields.put(BleStack.F_DATA, StackL2.encryptDataNewProtocol(entries, r.lock.lock.lockSecret, challenge));
      byte[] frame = BleStack.constructFrame(LockTable.CMD_SESSION_KEY, fields);
      return map("session_key", sessionKey, "raw", Base64.getEncoder().encodeToString(frame));
    });
  }

  /** The phone's BLE key for the lock, its token and AES secret encrypted with the crypt secret. */
  private Object issuedKey(Request r, boolean reset) throws Refused {
    Map<String, Object> key = r.lock.keys.get(r.phone);
    if (reset || key == null) {
      if (!reset) {
        return null;
      }
      key = map("id", r.lock.nextKeyId++, "uuid", r.lock.lock.uuid, "mac", r.lock.lock.mac,
          "token", randomText(16), "aes_secret", randomText(16), "used", 2, "is_default", 1);
      r.lock.keys.put(r.phone, key);
    }
    Map<String, Object> sent = new LinkedHashMap<>(key);
    sent.put("token", encrypt((String) key.get("token")));
    sent.put("aes_secret", encrypt((String) key.get("aes_secret")));
    return sent;
  }

  private void exchange(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
    String rawQuery = ex.getRequestURI().getRawQuery();
    Request request = new Request(ex.getRequestMethod(), path, parse(rawQuery), readAll(ex.getRequestBody()),
        ex.getRequestHeaders().getFirst("Content-Type"));
    Object answer;
    int status = 200;
    try {
      Route route = find(request);
      if (route == null) {
        status = 404;
        throw new Refused(404, "no such endpoint: " + request.method + " " + path);
      }
      if (path.startsWith("v3/")) {
        if (!LockTable.TOKEN.equals(ex.getRequestHeaders().getFirst("Access-Token"))) {
          throw new Refused(ERR_TOKEN, "access_token invalid");
        }
        request.phone = LockTable.PHONE;
        if (path.startsWith("v3/lock/")) {
          request.lock = locks.get(request.segments[2]);
          if (request.lock == null) {
            throw new Refused(ERR_NO_LOCK, "锁不存在");
          }
        }
      }
      Object result = route.answer(request);
      answer = result instanceof Body ? ((Body) result).value : envelope(0, "ok", result);
    } catch (Refused e) {
      status = e.code == 404 ? 404 : status;
      answer = envelope(e.code, e.getMessage(), null);
    } catch (RuntimeException e) {
      answer = envelope(ERR_REQUEST, String.valueOf(e), null);
    }
    byte[] bytes = (answer instanceof byte[] ? (byte[]) answer : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Route find(Request request) {
    for (Map.Entry<String, Route> e : routes.entrySet()) {
      String[] key = e.getKey().split(" ", 2);
      String[] pattern = key[1].split("/");
      if (key[0].equals(request.method) && pattern.length == request.segments.length) {
        boolean match = true;
        for (int i = 0; i < pattern.length && match; i++) {
          match = pattern[i].equals("*") || pattern[i].equals(request.segments[i]);
        }
        if (match) {
          return e.getValue();
        }
      }
    }
    return null;
  }

  private static Map<String, Object> envelope(int code, String message, Object result) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("err_code", code);
    body.put("err_msg", message);
    body.put("result", result);
    return body;
  }

  public static Map<String, Object> map(Object... keyValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put((String) keyValues[i], keyValues[i + 1]);
    }
    return map;
  }

  public static long now() {
    return System.currentTimeMillis() / 1000;
  }

  /** Encrypted as the SDK decrypts (AES/CBC, key and IV the secret's first 16 bytes, Base64). */
  public String encrypt(String text) {
    try {
      byte[] key = Arrays.copyOf(cryptSecret.getBytes(StandardCharsets.UTF_8), 16);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
      return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static String randomText(int length) {
    String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
    }
    return sb.toString();
  }

  static Map<String, String> parse(String text) {
    Map<String, String> map = new HashMap<>();
    if (text != null && !text.isEmpty()) {
      for (String pair : text.split("&")) {
        String[] kv = pair.split("=", 2);
        map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return map;
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    LockCloud cloud = new LockCloud(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("lock cloud stand-in at " + cloud.address());
    System.out.flush();
  }
}
