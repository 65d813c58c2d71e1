/*
 * Each public method names one server path, builds a GET or a JSON POST through get or post, and
 * passes a parser that turns the result element into onSuccess arguments. send queues the request
 * on NetWork's shared client, so the same interceptor adds the headers; it decodes the envelope on
 * OkHttp's thread and posts exactly one callback to the main thread. Methods that take
 * YDBleCallback listeners are adapted through wrap.
 */
package com.norbetro.ydbleapi.httpclient;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.NetWork;
import com.norbetro.ydbleapi.util.MainTaskExecutor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 锁云服务的第二个客户端(OkHttp)，与NetWork同一服务器和请求头。返回 {err_code, err_msg, result}：
 * err_code为0时onSuccess(0, 结果...)，否则onError(err_code, err_msg)；没有可用响应时onWrong。回调在主线程。
 */
public class HttpMethod {
    /**
     * Content type for every POST body, which post fills with the Gson form of a map.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One Gson per instance, used both to write request maps and to read replies and result items.
     */
    private final Gson mGson = new Gson();

    /** 把result转换为onSuccess的参数 */
    private interface Result {
        /**
         * Receives the envelope's result element, which is null when the key is absent; a parser
         * that throws is caught in send and becomes onWrong.
         */
        Object[] parse(JsonElement result);
    }

    /**
     * NONE ignores the result and yields no arguments; CODE yields a single 0, so callers receive
     * onSuccess(0).
     */
    private static final Result NONE = result -> new Object[0];
    private static final Result CODE = result -> new Object[]{0};

    public void authorizeBleKey2User(Context context, String uuid, String phoneNum, String clsid, String permission,
                                     HttpInterface.GeneralCallback callback) {
        // permission travels as the caller's string, not as a YDPermission object.
        post("v3/lock/" + uuid + "/ble_key/authorize", body("phone", phoneNum, "clsid", clsid, "permission", permission), NONE, callback);
    }

    public void bindUserDevice(Context context, String uuid, HttpInterface.GeneralCallback callback) {
        // Posts {} so the server sees a JSON body, and reports success as onSuccess(0).
        post("v3/lock/" + uuid + "/bind", body(), CODE, callback);
    }

    public void connectionLog(Context context, String uuid, int status, int times, int type, String msg,
                              HttpInterface.GeneralCallback callback) {
        // Gson writes status, times and type as JSON numbers beside the msg string.
        post("v3/lock/" + uuid + "/connection_log", body("status", status, "times", times, "type", type, "msg", msg), NONE, callback);
    }

    public void delBleKeyOfServer(Context context, String uuid, String phoneNum, HttpInterface.GeneralCallback callback) {
        post("v3/lock/" + uuid + "/ble_key/delete", body("phone", phoneNum), NONE, callback);
    }

    /** onSuccess(0, 服务器时间(秒, Long)) */
    public void fetchServerTime(Context context, HttpInterface.GeneralCallback callback) {
        get("v3/time", result -> new Object[]{0, result.getAsJsonObject().get("time").getAsLong()}, callback);
    }

    /** onSuccess(0, 服务器时间(秒, 十进制文本)) */
    public void getServerTime(Context context, HttpInterface.GeneralCallback callback) {
        get("v3/time", result -> new Object[]{0, result.getAsJsonObject().get("time").getAsString()}, callback);
    }

    /** onSuccess(0, DeviceInfo) */
    public void getBleKeyFromServer(Context context, String uuid, HttpInterface.GeneralCallback callback) {
        get("v3/lock/" + uuid + "/ble_key", result -> new Object[]{0, mGson.fromJson(result, DeviceInfo.class)}, callback);
    }

    /** onSuccess(0, 蓝牙钥匙id列表) */
    public void getBleKeyListFromServer(Context context, String uuid, YDBleCallback.GeneralCallback callback) {
        get("v3/lock/" + uuid + "/ble_keys",
                result -> new Object[]{0, mGson.fromJson(result, new TypeToken<List<Integer>>() {}.getType())}, wrap(callback));
    }

    /** onSuccess(0, 开门记录列表) */
    public void getOpenDoorHistory(Context context, String uuid, long start, int pages, int filterSet,
                                   HttpInterface.GeneralCallback callback) {
        get("v3/lock/" + uuid + "/history?start=" + start + "&page=" + pages + "&filter=" + filterSet,
                result -> new Object[]{0, mGson.fromJson(result, new TypeToken<List<OpenDoorHistoryInfo>>() {}.getType())}, callback);
    }

    /**
     * Unlike YdSaasApi.resetBleToken, this discards the returned key and calls onSuccess with no
     * arguments.
     */
    public void resetBleToken(Context context, String uuid, HttpInterface.GeneralCallback callback) {
        post("v3/lock/" + uuid + "/ble_token/reset", body(), NONE, callback);
    }

    public void sendNewPwd2User(Context context, String uuid, String pwd, String userName, long endTime,
                                HttpInterface.GeneralCallback callback) {
        // end_time is sent as a JSON number built from the long.
        post("v3/lock/" + uuid + "/password/send", body("password", pwd, "user_name", userName, "end_time", endTime), NONE, callback);
    }

    public void updateBleUsedState(Context context, String uuid, HttpInterface.GeneralCallback callback) {
        post("v3/lock/" + uuid + "/ble_state", body(), NONE, callback);
    }

    public void uploadBleKeyIdList2Server(Context context, String uuid, List<Integer> ids, YDBleCallback.GeneralCallback callback) {
        // Gson writes ids as a JSON array of numbers; the YDBleCallback listener goes through
        // wrap, so a lost response reaches its onError with code -1.
        post("v3/lock/" + uuid + "/ble_keys", body("ids", ids), NONE, wrap(callback));
    }

    /** onSuccess(renter_id) */
    public void addFingerprintToLockFinish(Context context, String uuid, String fpId, String type,
                                           HttpInterface.GeneralCallback callback) {
        // Unlike the other methods, success here carries only the renter id, without a leading 0.
        post("v3/lock/" + uuid + "/fingerprint/finish", body("fp_id", fpId, "type", type), result -> {
            // A missing, non-object or JsonNull result, or a missing or null renter_id, all give
            // null; {"renter_id":42} yields "42" because getAsString renders the number as text.
            JsonElement renter = result != null && result.isJsonObject() ? result.getAsJsonObject().get("renter_id") : null;
            return new Object[]{renter == null || renter.isJsonNull() ? null : renter.getAsString()};
        }, callback);
    }

    /**
     * Pairs arguments as key, value, key, value: body("phone", p) gives {phone=p}; an odd count
     * throws ArrayIndexOutOfBoundsException at the last key, a non-String key throws
     * ClassCastException, and a repeated key keeps the later value.
     */
    private static Map<String, Object> body(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** 没有响应(onWrong)按错误码-1报告 */
    private static HttpInterface.GeneralCallback wrap(final YDBleCallback.GeneralCallback callback) {
        return new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                callback.onSuccess(objects);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onWrong(String msg) {
                callback.onError(-1, msg);
            }
        };
    }

    private void get(String path, Result result, HttpInterface.GeneralCallback callback) {
        // Paths are appended to HttpUrl.SAAS as plain text, so query strings built by callers, as
        // in getOpenDoorHistory, are used exactly as written.
        send(new Request.Builder().url(HttpUrl.SAAS + path).get(), result, callback);
    }

    private void post(String path, Map<String, Object> body, Result result, HttpInterface.GeneralCallback callback) {
        // RequestBody.create(MediaType, String) encodes the JSON text in the UTF-8 charset named
        // by JSON.
        send(new Request.Builder().url(HttpUrl.SAAS + path).post(RequestBody.create(JSON, mGson.toJson(body))), result, callback);
    }

    private void send(Request.Builder request, final Result result, final HttpInterface.GeneralCallback callback) {
        // enqueue runs the call on OkHttp's dispatcher threads, and NetWork's interceptor still
        // adds the app mark and token headers.
        NetWork.getClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures, timeouts and cancellations land here as onWrong with the
                // exception message, which can be null.
                MainTaskExecutor.runTaskOnUiThread(() -> callback.onWrong(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Runnable answer;
                try {
                    // The HTTP status is not consulted: any body whose JSON has err_code is
                    // decoded, and anything that throws in this block, such as a non-JSON page, a
                    // missing or non-numeric err_code or a throwing parser, becomes onWrong("Json
                    // parse error").
                    JsonObject json = mGson.fromJson(response.body().string(), JsonObject.class);
                    int code = json.get("err_code").getAsInt();
                    if (code == 0) {
                        // Parsing runs here on the network thread, before the hop to the main
                        // thread, so a parser failure is still caught below.
                        Object[] values = result.parse(json.get("result"));
                        answer = () -> callback.onSuccess(values);
                    } else {
                        // A missing err_msg gives an empty string, while an err_msg of JSON null
                        // throws and turns into onWrong.
                        String msg = json.has("err_msg") ? json.get("err_msg").getAsString() : "";
                        answer = () -> callback.onError(code, msg);
                    }
                } catch (Exception e) {
                    answer = () -> callback.onWrong("Json parse error");
                } finally {
                    // Closing in finally releases the connection whether decoding succeeded or
                    // not.
                    response.close();
                }
                // The callback runs after the response is closed, so it receives only parsed
                // values, never the live body.
                MainTaskExecutor.runTaskOnUiThread(answer);
            }
        });
    }
}
