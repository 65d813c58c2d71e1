/*
 * Wraps each server call of the door-lock API in a static method that builds any request object or
 * multipart parts, gets a Retrofit Call from NetWork.getYdSaasApi() and enqueues it, so results
 * arrive only through the supplied callback. Replies shaped as BaseResult pass through
 * commonHandleResult, which picks onSuccess or onError, while calls that get no HTTP response go
 * to onWrong with code -1. downloadFp copies the raw reply to a file on an AsyncTask,
 * uploadLogFile zips a folder on the calling thread before a progress-reporting upload, and the
 * one-string checkAccessToken parses its own reply type. Apart from TAG the class holds no state.
 */
package com.norbetro.ydbleapi.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.norbetro.ydbleapi.bean.AddFpFinishInfo;
import com.norbetro.ydbleapi.bean.BaseResult;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdReq;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdRsp;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenApiCheckTokenResult;
import com.norbetro.ydbleapi.bean.SessionKeyInfo;
import com.norbetro.ydbleapi.bean.SyncFpListInfo;
import com.norbetro.ydbleapi.bean.SyncNFCListReq;
import com.norbetro.ydbleapi.bean.SyncPasswordListInfo;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdReq;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResultRsp;
import com.norbetro.ydbleapi.bean.UploadVersionReq;
import com.norbetro.ydbleapi.bean.UserInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.bean.ydv3.DeletePassWordInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.RequestCacheInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * 描述 ：http相关操作
 */

public class HttpManager {
    /**
     * Log tag shared by every MyLogger call in this class; getSimpleName() makes it "HttpManager".
     */
    private static final String TAG = HttpManager.class.getSimpleName();

    /**
     * Shared reply handler for every endpoint that returns BaseResult<T>. A parsed body with
     * err_code 0 hands its result to onSuccess. A parsed body with any other code goes to onError
     * with the server's code and message. A missing body is read as a JSON error document. Because
     * it is generic over T, each wrapper below passes its own typed callback and response without
     * casting.
     */
    public static <T> void commonHandleResult(final HttpInterface.NetCallback<T> callback, Response<BaseResult<T>> response) {
        MyLogger.ddLog(TAG).d("response: " + response.toString());
        // Retrofit leaves body() null for non-2xx replies, and also for a 204 or 205 reply, so all
        // of these take the error branch below.
        if (response.body() != null) {
            MyLogger.ddLog(TAG).d("message: " + response.message() + ", body: " + response.body().toString());
            BaseResult<T> result = response.body();
            MyLogger.ddLog(TAG).d("err_code: " + result.getErr_code());
            // Zero is the only success code. For example, {"err_code":0,"result":{...}} delivers
            // result even when result is null. For the Void endpoints it is always null, because
            // Void has no instances.
            if (result.getErr_code() == 0) {
                callback.onSuccess(result.getResult());
            } else {
                // A well-formed reply with a non-zero code is a server-side refusal, not a
                // transport failure, so it goes to onError rather than onWrong.
                callback.onError(result.getErr_code(), result.getErr_msg());
            }
        } else {
            JSONObject errorJson = null;
            try {
                // errorBody() is null for a successful reply, so a 204 or 205 throws a
                // NullPointerException here. That exception, like a body that is not JSON, lands
                // in the catch below and becomes code -1.
                String errorString = response.errorBody().string();
                errorJson = new JSONObject(errorString);
                MyLogger.ddLog(TAG).d("error:" + errorJson.toString());
                // Both keys must be present with the right types, since getInt and getString throw
                // on a missing or mistyped key and send the flow to the -1 branch. err_msg is
                // read, but it is not what the caller receives.
                int err_code = errorJson.getInt("err_code");
                String err_msg = errorJson.getString("err_msg");
                // The caller gets the server's numeric code, with the whole error body text as the
                // message. For example, code 4001 arrives with the string
                // {"err_code":4001,"err_msg":"..."}, not just the err_msg value.
                callback.onError(err_code, errorString);
            } catch (Exception e) {
                MyLogger.ddLog(TAG).d("error:Json parse error");
                // Any failure reading or parsing the error body collapses to -1 and a fixed
                // message, so the HTTP status of this reply is not reported to the caller.
                callback.onError(-1, "Json parse error");
            }
        }
    }

    /**
     * 更新蓝牙工作状态
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void updateBleState(String uuid, final HttpInterface.NetCallback<String> callback) {
        // Only the lock uuid is sent. The String result, which may be null, is handed to onSuccess
        // as it arrives.
        Call<BaseResult<String>> call = NetWork.getYdSaasApi().updateBleState(uuid);
        call.enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                // onFailure means no HTTP reply was turned into a Response: no network, a timeout,
                // a cancelled call or a converter exception. Code -1 marks these, and getMessage()
                // may be null for some Throwables.
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取蓝牙通信token  ble key
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void fetchBleToken(String uuid, final HttpInterface.NetCallback<BleKeyInfo> callback) {
        // The token arrives as a BleKeyInfo parsed from the result field. resetBleToken returns
        // the same type, so either reply can be handled by the same code.
        Call<BaseResult<BleKeyInfo>> call = NetWork.getYdSaasApi().fetchBleToken(uuid);
        call.enqueue(new Callback<BaseResult<BleKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<BleKeyInfo>> call, Response<BaseResult<BleKeyInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BleKeyInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取加密盐值
     *
     * @param callback 接口回调
     */
    public static void fetchCryptSecret(final HttpInterface.NetCallback<String> callback) {
        // No lock identifier is sent with this request, and the secret comes back as a plain
        // String result.
        Call<BaseResult<String>> call = NetWork.getYdSaasApi().fetchCryptSecret();
        call.enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取会话密钥
     *
     * @param uuid     锁具唯一标识
     * @param challenge 锁的挑战码
     * @param callback 接口回调
     */
    public static void getSessionKey(String uuid, String challenge, final HttpInterface.NetCallback<SessionKeyInfo> callback) {
        // uuid and the lock's challenge are passed to the API exactly as given. No encoding or
        // trimming happens here, so the challenge must already be in its final text form.
        Call<BaseResult<SessionKeyInfo>> call = NetWork.getYdSaasApi().getSessionKey(uuid, challenge);
        call.enqueue(new Callback<BaseResult<SessionKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SessionKeyInfo>> call, Response<BaseResult<SessionKeyInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SessionKeyInfo>> call, Throwable t) {
                // A transport failure gives -1 and no SessionKeyInfo. The caller cannot tell it
                // from other onWrong cases except by the message text.
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * 上传添加的指纹信息
     *
     * @param uuid         锁具唯一标识
     * @param index        锁具内指纹编号
     * @param templateFile 指纹模板图片 整型或原始数据
     * @param callback     接口回调
     */
    public static void uploadFp(String uuid, String index, String name, int flag, File templateFile, final HttpInterface.NetCallback<FpTemplateResponse> callback) {
        // The template is labelled image/jpeg whatever its real content. OkHttp reads the file
        // only when the request body is written, so the file must still exist and be readable when
        // the queued call actually runs.
        RequestBody templateBody = RequestBody.create(MediaType.parse("image/jpeg"), templateFile);
        // Form field "template" carries the file, and the server receives templateFile.getName()
        // as the uploaded file name.
        MultipartBody.Part templatePart = MultipartBody.Part.createFormData("template", templateFile.getName(), templateBody);

        // name travels as its own RequestBody with a JSON content type, separate from the template
        // part.
        RequestBody namePart = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), name);
        // index must be a decimal integer string: "07" becomes 7, but "3a" or null makes
        // Integer.parseInt throw NumberFormatException. That happens before any request exists and
        // reaches the caller directly, not the callback.
        Call<BaseResult<FpTemplateResponse>> call = NetWork.getYdSaasApi().uploadFp(uuid, Integer.parseInt(index), namePart, flag, templatePart);
        call.enqueue(new Callback<BaseResult<FpTemplateResponse>>() {
            @Override
            public void onResponse(Call<BaseResult<FpTemplateResponse>> call, Response<BaseResult<FpTemplateResponse>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<FpTemplateResponse>> call, Throwable t) {
                // An upload that never receives a reply reports -1. The template file is left
                // untouched, so the caller can retry with the same file.
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取指纹模板图片
     *
     * @param context
     * @param filePath 服务器返回的路径
     * @param callback 接口回调
     */
    public static void downloadFp(final Context context, String uuid, String filePath, final HttpInterface.NetCallback<String> callback) {
        // uuid and the server path returned by an earlier upload pick the file. The reply is kept
        // as a raw ResponseBody so the bytes can be streamed to disk instead of being converted.
        Call<ResponseBody> call = NetWork.getYdSaasApi().downloadFp(uuid, filePath);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // This log line runs for any HTTP reply, including error statuses. Whether the
                // download worked is decided only by the copy in the task below.
                Log.i("downloadFp", "success");
                // The file copy is moved onto an AsyncTask. The anonymous task holds context,
                // response and callback until it finishes, and onPostExecute runs on the main
                // thread.
                new AsyncTask<Object, Object, String>() {
                    @Override
                    protected String doInBackground(Object... params) {
                        // Every download writes to the same template.jpeg in the fingerprint
                        // folder. A newer download replaces the previous file, and two overlapping
                        // downloads write to one path.
                        String filePath = FileUtils.getDirPath(context, "/fingerprint/") + "template.jpeg";
                        try {
                            // For an error status body() is null, so calling byteStream() throws
                            // here; the catch turns that into the empty-path result.
                            InputStream is = response.body().byteStream();
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            // Copies in 1024-byte chunks until read returns -1. For example, a
                            // 5000-byte image needs five data reads (four of 1024 and one of 904)
                            // and a sixth read that returns -1.
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.close();
                            // The absolute path is the success value that onPostExecute forwards
                            // to the callback.
                            return filePath;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty path signals failure: an error status (no body) or a failed copy.
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String filePath) {
                        // Runs on the main thread with the saved path, or reports the failure.
                        if (TextUtils.isEmpty(filePath)) {
                            // Reports the original reply's status and reason phrase. For example,
                            // a 404 gives 404 with its message, and a failed local write after a
                            // 200 reply still reports 200.
                            callback.onError(response.code(), "download failed: " + response.message());
                        } else {
                            callback.onSuccess(filePath);
                        }
                    }
                }.execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // When the request itself fails no AsyncTask is started, so onWrong is called here
                // directly with -1.
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 添加指纹成功之后调用
     *
     * @param uuid           锁具唯一标识
     * @param index          锁具内指纹编号
     * @param fingerPrintInfo 指纹信息
     * @param type           1 门锁保存指纹成功, 2 保存失败
     * @param callback       接口回调
     */
    public static void addFpFinish(String uuid, String index, FingerPrintInfo fingerPrintInfo, int type, final HttpInterface.NetCallback<Void> callback) {
        // The finished record merges id, name, permission and rent-reminder flag from
        // fingerPrintInfo with the lock-side index and the save result; fingerPrintInfo must not be
        // null.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().addFpFinish(uuid, new AddFpFinishInfo(fingerPrintInfo.getId(), fingerPrintInfo.getName(), index, type,fingerPrintInfo.getPermission(), fingerPrintInfo.getBack_rent_remind()));
        // type is not checked here, so any int chosen by the caller reaches the server unchanged.
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                // The lock may already hold the fingerprint when this reports -1. Only the caller
                // knows whether to retry the completion report.
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 指纹同步
     *
     * @param uuid           锁具唯一标识
     * @param lastTime       最后历史时间戳
     * @param fingerPrintInfos 最新指纹列表
     * @param callback       接口回调
     */
    public static void syncFp(String uuid, long lastTime, List<FingerPrintInfo> fingerPrintInfos, final HttpInterface.NetCallback<Void> callback) {
        // Packs the lock's current fingerprint list and the history timestamp into one
        // SyncFpListInfo body. An empty list is still sent, because nothing here skips the call.
        SyncFpListInfo info = new SyncFpListInfo();
        info.setLasttime(lastTime);
        info.setFingerprints(fingerPrintInfos);
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().syncFp(uuid, info);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * NFC同步
     *
     * @param uuid           锁具唯一标识
     * @param lastTime       最后历史时间戳
     * @param cardInfos      最新卡片列表
     * @param callback       接口回调
     */
    public static void syncNFC(String uuid, long lastTime, List<LockNFCInfo> cardInfos, final HttpInterface.NetCallback<Void> callback) {
        // Same request shape as syncFp, but the body is a SyncNFCListReq and its timestamp setter
        // is setLast_time rather than setLasttime.
        SyncNFCListReq req = new SyncNFCListReq();
        req.setLast_time(lastTime);
        req.setCards(cardInfos);
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().syncNFC(uuid, req);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * 更新指纹状态
     *
     * @param uuid           锁具唯一标识
     * @param fingerPrintInfo 指纹信息（必需包含指纹状态，指纹权限）
     * @param callback       接口回调
     */
    public static void updateFpStatus(String uuid, FingerPrintInfo fingerPrintInfo, final HttpInterface.NetCallback<Void> callback) {
        // The whole FingerPrintInfo object is the request body. Status and permission are not
        // filled in here, so they must already be set on the object the caller passes.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().updateFpStatus(uuid, fingerPrintInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * 获取指纹列表
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void getFpList(String uuid, final HttpInterface.NetCallback<List<FingerPrintInfo>> callback) {
        // The full generic type List<FingerPrintInfo> is kept so the converter can build typed
        // elements. Both an empty list and a null result with err_code 0 reach onSuccess.
        Call<BaseResult<List<FingerPrintInfo>>> call = NetWork.getYdSaasApi().getFpList(uuid);
        call.enqueue(new Callback<BaseResult<List<FingerPrintInfo>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<FingerPrintInfo>>> call, Response<BaseResult<List<FingerPrintInfo>>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<List<FingerPrintInfo>>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }


    /**
     * 获取NFC列表
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void getNFCList(String uuid, final HttpInterface.NetCallback<GetNFCListRsp> callback) {
        // Unlike getFpList, the cards arrive inside a GetNFCListRsp object rather than as a bare
        // list.
        Call<BaseResult<GetNFCListRsp>> call = NetWork.getYdSaasApi().getNFCList(uuid);
        call.enqueue(new Callback<BaseResult<GetNFCListRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<GetNFCListRsp>> call, Response<BaseResult<GetNFCListRsp>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<GetNFCListRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * 获取服务端uuid
     *
     * @param uuid            app的uuid
     * @param lockerInfo       锁具信息
     * @param callback        接口回调
     */
    public static void getServerUuid(String uuid, LockerInfo lockerInfo, final HttpInterface.NetCallback<UuidAndSecretInfo> callback) {
        // The app-side uuid and the LockerInfo body are sent together, and the reply is a single
        // UuidAndSecretInfo object.
        Call<BaseResult<UuidAndSecretInfo>> call = NetWork.getYdSaasApi().getServerUuid(uuid, lockerInfo);
        call.enqueue(new Callback<BaseResult<UuidAndSecretInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<UuidAndSecretInfo>> call, Response<BaseResult<UuidAndSecretInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<UuidAndSecretInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * 同步密码
     *
     * @param uuid           锁具唯一标识
     * @param lastTime       最后历史时间戳
     * @param passwordInfos 最新密码列表
     * @param callback       接口回调
     */
    @Deprecated
    public static void syncPassword(String uuid, long lastTime, List<LockPasswordInfo> passwordInfos, final HttpInterface.NetCallback<Void> callback) {
        // This method is marked @Deprecated. uploadPwdList and synchronizeByPwdid below carry
        // password data with other request types.
        SyncPasswordListInfo info = new SyncPasswordListInfo();
        info.setLasttime(lastTime);
        info.setPasswordInfos(passwordInfos);
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().syncPassword(uuid, info);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * 重置通信token
     * 用于连接token出错时,重新获取连接token.
     *
     * @param uuid     团队uuid
     * @param callback 接口回调
     */
    public static void resetBleToken(String uuid, final HttpInterface.NetCallback<BleKeyInfo> callback) {
        // The reply has the same BleKeyInfo shape as fetchBleToken, so whatever stores that token
        // can store this one the same way.
        Call<BaseResult<BleKeyInfo>> call = NetWork.getYdSaasApi().resetBleToken(uuid);
        call.enqueue(new Callback<BaseResult<BleKeyInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<BleKeyInfo>> call, Response<BaseResult<BleKeyInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<BleKeyInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传连接过程中的状态和失败原因
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void uploadConnectionLog(String uuid, final HttpInterface.NetCallback<Void> callback) {
        // Only the uuid is sent; no log text or file is attached by this method.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadConnectionLog(uuid);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传开门历史时间戳
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void syncHistoryBeginTime(String uuid, final HttpInterface.NetCallback<Long> callback) {
        // The result is a boxed Long and may be null when the server omits it. Unboxing it without
        // a check would throw a NullPointerException in the caller's onSuccess.
        Call<BaseResult<Long>> call = NetWork.getYdSaasApi().syncHistoryBeginTime(uuid);
        call.enqueue(new Callback<BaseResult<Long>>() {
            @Override
            public void onResponse(Call<BaseResult<Long>> call, Response<BaseResult<Long>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Long>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 同步结束时再次上传至此时间戳的开门历史记录
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void syncHistoryEndTime(String uuid, long lastTime, final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        // lastTime is sent as its own argument next to uuid. The reply is a
        // SyncOpenDoorHistoryInfo, the same type getServiceTime and getHistoryBeginTime return.
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = NetWork.getYdSaasApi().syncHistoryEndTime(uuid, lastTime);
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传开门历史至服务器
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void uploadOpenHistory(String uuid, String now, String openHistory, final HttpInterface.NetCallback<Void> callback) {
        // now and openHistory are both plain Strings, so the caller must format any timestamp and
        // encode any history records before calling.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadOpenHistory(uuid, now, openHistory);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传锁具版本信息到服务器
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void uploadLockVersion(String uuid, final HttpInterface.NetCallback<Void> callback) {
        // Sends only the uuid. The detailed version fields go through uploadFirmwareInfo2Server
        // instead.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadLockVersion(uuid);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 校验token是否有效
     *
     * @param uuid           用户ID
     * @param callback       接口回调
     */
    public static void checkAccessToken(String uuid, String entId, final HttpInterface.NetCallback<UserInfo> callback) {
        // This overload takes uuid and entId and returns UserInfo through commonHandleResult. The
        // one-string overload further down returns only a phone number and parses its own reply.
        Call<BaseResult<UserInfo>> call = NetWork.getYdSaasApi().checkAccessToken(uuid, entId);
        call.enqueue(new Callback<BaseResult<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<UserInfo>> call, Response<BaseResult<UserInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<UserInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 锁初始化成功通知服务端
     *
     * @param mac            设备mac地址
     * @param callback       接口回调
     */
    public static void lockRegisterOk(String mac, final HttpInterface.NetCallback<Void> callback) {
        // This call is keyed by the device MAC, not a uuid. lockRegisterFinish sends the uuid
        // instead.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().lockRegisterOk(mac);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }


    /**
     * 绑定用户锁
     *
     * @param uuid           锁的编号
     * @param callback       接口回调
     */

    public static void bindUserDevice(String uuid, final HttpInterface.NetCallback<Void> callback) {
        // Only the lock uuid goes to the server, and a success carries no data because the result
        // type is Void.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().bindUserDevice(uuid);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取服务端当前时间
     *
     * @param callback       接口回调
     */
    public static void getServiceTime(final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        // No identifier is sent. The server time comes back inside a SyncOpenDoorHistoryInfo
        // rather than as a bare number.
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = NetWork.getYdSaasApi().getServiceTime();
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传电池电量
     *
     * @param uuid           锁的编号
     * @param batteryInfo       电量
     * @param callback       接口回调
     */
    public static void uploadBattery(String uuid, BatteryInfo batteryInfo, final HttpInterface.NetCallback<Void> callback) {
        // The caller's BatteryInfo is sent as the request body without any checks on its values.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadBattery(uuid, batteryInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取传输密钥
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void getTransKey(String uuid, final HttpInterface.NetCallback<TransSecretInfo> callback) {
        // The reply is a TransSecretInfo object, passed to onSuccess exactly as the converter
        // builds it.
        Call<BaseResult<TransSecretInfo>> call = NetWork.getYdSaasApi().getTransKey(uuid);
        call.enqueue(new Callback<BaseResult<TransSecretInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<TransSecretInfo>> call, Response<BaseResult<TransSecretInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<TransSecretInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 锁绑定成功前通知服务端
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void lockRegisterFinish(String uuid, final HttpInterface.NetCallback<Void> callback) {
        // Keyed by uuid, whereas lockRegisterOk above is keyed by the MAC; the two calls are
        // separate requests with separate callbacks.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().lockRegisterFinish(uuid);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * app跟锁连接成功获取网关锁信息和锁的一些状态信息
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void getLockInfo(String uuid, final HttpInterface.NetCallback<Void> callback) {
        // The result type is Void, so a success only confirms the request was accepted, and
        // onSuccess always receives null.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().getLockInfo(uuid);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取离线密码
     *
     * @param uuid     锁具唯一标识
     * @param callback 接口回调
     */
    public static void getPasswordList(String uuid, final HttpInterface.NetCallback<PwdAndFp> callback) {
        // Passwords and fingerprints arrive together as one PwdAndFp object.
        Call<BaseResult<PwdAndFp>> call = NetWork.getYdSaasApi().getPasswordList(uuid);
        call.enqueue(new Callback<BaseResult<PwdAndFp>>() {
            @Override
            public void onResponse(Call<BaseResult<PwdAndFp>> call, Response<BaseResult<PwdAndFp>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<PwdAndFp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传离线密码
     *
     * @param uuid                锁具唯一标识
     * @param uploadPwdListInfo   离线密码列表信息
     * @param callback            接口回调
     */
    public static void uploadPwdList(String uuid, UploadPwdListInfo uploadPwdListInfo, final HttpInterface.NetCallback<Void> callback) {
        // The caller-built UploadPwdListInfo is the request body, and the reply carries no data.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadPwdList(uuid, uploadPwdListInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 更新固件版本等信息
     * @param uuid
     * @param firmwareVersion
     * @param hardwareVersion
     * @param bootVersion
     * @param mcuVersion
     * @param bleVersion
     * @param modelId
     * @param nbInfo
     * @param callback
     */
    public static void uploadFirmwareInfo2Server(String uuid, String firmwareVersion, String hardwareVersion, String bootVersion, String mcuVersion, String bleVersion, String modelId,
                                                 NBInfo nbInfo, final HttpInterface.NetCallback<Void> callback) {
        UploadVersionReq uploadVersionReq;
        // Empty and null strings are both turned into null. For example, bootVersion "" gives a
        // null bootLoaderVersion, while "1.0.2" passes through unchanged.
        String fwVersion = TextUtils.isEmpty(firmwareVersion) ? null : firmwareVersion;
        String hwVersion = TextUtils.isEmpty(hardwareVersion) ? null : hardwareVersion;
        String bootLoaderVersion = TextUtils.isEmpty(bootVersion) ? null : bootVersion;
        String mcuLoaderVersion = TextUtils.isEmpty(mcuVersion) ? null : mcuVersion;
        String bleLoaderVersion = TextUtils.isEmpty(bleVersion) ? null : bleVersion;
        String modelID = TextUtils.isEmpty(modelId) ? null : modelId;
        // Without nbInfo, all five NB slots in the request are null. With it, each NB field is
        // filtered on its own.
        if (nbInfo != null) {
            // nbType counts only when it is positive: 2 is sent as 2, while 0 or a negative value
            // becomes null.
            Integer nbType = nbInfo.nbType > 0 ? Integer.valueOf(nbInfo.nbType) : null;
            String nbImei = !TextUtils.isEmpty(nbInfo.nbIMEI) ? nbInfo.nbIMEI : null;
            String nbImsi = !TextUtils.isEmpty(nbInfo.nbIMSI) ? nbInfo.nbIMSI : null;
            String nbCid = !TextUtils.isEmpty(nbInfo.nbCID) ? nbInfo.nbCID : null;
            // The nbRSSI value fills the nbRsrp slot, and only values above zero are kept. For
            // example, 25 is sent as 25, while 0 or -90 becomes null.
            Integer nbRsrp = nbInfo.nbRSSI > 0 ? Integer.valueOf(nbInfo.nbRSSI) : null;
            // Argument order must match the UploadVersionReq constructor: six version strings
            // first, then type, IMEI, IMSI, CID and the signal value.
            uploadVersionReq = new UploadVersionReq(fwVersion,
                    hwVersion,
                    bootLoaderVersion,
                    mcuLoaderVersion,
                    bleLoaderVersion,
                    modelID,
                    nbType,
                    nbImei,
                    nbImsi,
                    nbCid,
                    nbRsrp);

        } else {
            // Same six version values, with all five NB slots set to null.
            uploadVersionReq = new UploadVersionReq(fwVersion, hwVersion, bootLoaderVersion, mcuLoaderVersion, bleLoaderVersion, modelID,
                    null, null, null, null, null);
        }

        // The assembled request goes out with the uuid, and the reply has no result body.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadFirmwareInfo2Server(uuid, uploadVersionReq);

        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取服务器最新一条开门历史记录时间戳
     *
     * @param uuid                锁具唯一标识
     * @param callback            接口回调
     */
    public static void getLatestHistoryTimeStampFromServer(String uuid, final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        // Returns the newest stored history time as a SyncOpenDoorHistoryInfo, so the caller can
        // tell which records still need uploading.
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = NetWork.getYdSaasApi().getLatestHistoryTimeStampFromServer(uuid);
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 服务器端删除密码
     *
     * @param uuid                锁具唯一标识
     * @param deletePassWordInfo 删除密码所需信息
     * @param callback            接口回调
     */
    public static void forceDeletePwdOfServer(String uuid, DeletePassWordInfo deletePassWordInfo, final HttpInterface.NetCallback<Void> callback) {
        // Calls the API's deletePassword; this method and the API method have different names.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().deletePassword(uuid, deletePassWordInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 暗绑，锁注册完成后上报服务器
     *
     * @param uuid
     * @param openId
     * @param callback
     */
    public static void deviceRegisterOk(String uuid, String openId, final HttpInterface.NetCallback<Void> callback) {
        // uuid and openId are sent together after registration, and a success carries no data.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().deviceRegisterOk(uuid, openId);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 传入锁的唯一标识，向服务器查询该锁的绑定状态以及获取连接锁所需的Token
     *
     * @param uuid
     * @param callback
     */
    public static void checkAndGetToken(String uuid, final HttpInterface.NetCallback<DarkBindStateResponseInfo> callback) {
        // A single round trip returns both the bind state and the connection token inside one
        // DarkBindStateResponseInfo.
        Call<BaseResult<DarkBindStateResponseInfo>> call = NetWork.getYdSaasApi().checkAndGetToken(uuid);
        call.enqueue(new Callback<BaseResult<DarkBindStateResponseInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<DarkBindStateResponseInfo>> call, Response<BaseResult<DarkBindStateResponseInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<DarkBindStateResponseInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 通过pwdid来同步密码
     *
     * @param uuid
     * @param syncPwdByIdRequestInfo
     * @param callback
     */
    public static void synchronizeByPwdid(String uuid, SyncPwdByIdRequestInfo syncPwdByIdRequestInfo, final HttpInterface.NetCallback<Void> callback) {
        // The caller-built SyncPwdByIdRequestInfo is sent with the uuid; password ids are not
        // checked or filled in here.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().synchronizeByPwdid(uuid, syncPwdByIdRequestInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    public static void updateBleUsedStates(List<String> uuids, final HttpInterface.NetCallback<Void> callback) {
        // Only uuids is set on the RequestCacheInfo; userid is left unset here, unlike in
        // getLockInfos. No single lock uuid goes with the call, because the list names every lock.
        RequestCacheInfo requestCacheInfo = new RequestCacheInfo();
        requestCacheInfo.setUuids(uuids);
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().updateBleUsedStates(requestCacheInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * The caller's SyncBleKeyStateRequstInfo is sent with the uuid, and a success carries no data.
     */
    public static void syncBleKeyState(String uuid, SyncBleKeyStateRequstInfo syncBleKeyStateRequstInfo, final HttpInterface.NetCallback<Void> callback) {
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().syncBleKeyState(uuid, syncBleKeyStateRequstInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    public static void getLockInfos(String userId, final List<String> uuids, final HttpInterface.NetCallback<List<CacheLockInfo>> callback) {
        // One request covers several locks: userId and the uuid list share a RequestCacheInfo
        // body. The reply list holds whatever CacheLockInfo entries the server returns.
        RequestCacheInfo requestCacheInfo = new RequestCacheInfo();
        requestCacheInfo.setUserid(userId);
        requestCacheInfo.setUuids(uuids);
        Call<BaseResult<List<CacheLockInfo>>> call = NetWork.getYdSaasApi().getLockInfos(requestCacheInfo);
        call.enqueue(new Callback<BaseResult<List<CacheLockInfo>>>() {
            @Override
            public void onResponse(Call<BaseResult<List<CacheLockInfo>>> call, Response<BaseResult<List<CacheLockInfo>>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<List<CacheLockInfo>>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }





    /**
     * 上传日志文件
     *
     *@param uuid              锁唯一标识
     *@param title             标题
     *@param description       描述
     *@param logFileDir        日志文件夹
     *@param callback
     */

    public static void uploadLogFile(String uuid, String title, String description, String logFileDir, final HttpInterface.ProgressCallback<Void> callback) {
        //打包
        if (logFileDir == null) {
            // A null folder is reported at once, on the calling thread, with code 5046. No zip is
            // made and no request is sent.
            callback.onError(5046, "没有日志文件");
            MyLogger.ddLog(TAG).e("没有日志文件");
            return;
        }
        // The zip goes to the external storage root and is named after the folder. For example,
        // logFileDir "/sdcard/app/logs" gives "<root>//logs.zip", because both File.separatorChar
        // and "/" are appended.
        String destZippedFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "/" + new File(logFileDir).getName() + ".zip";
        try {
            // Zipping runs on the calling thread before the method returns, so a large folder
            // blocks the caller until the archive is written.
            FileUtils.zipFolder(logFileDir, destZippedFile);
        } catch (Exception e) {
            MyLogger.ddLog(TAG).e("打包日志文件失败");
            // A zip failure uses the same code 5046 as a missing folder, so only the message tells
            // the two cases apart.
            callback.onError(5046, "打包日志文件异常");
            e.printStackTrace();
            return;
        }


        //上传
        File logFile = new File(destZippedFile);
        // This content type is given to the zip's own body, and the multipart part built below
        // wraps that body.
        MediaType mediaType = MediaType.parse("multipart/form-data; charset=utf-8");
        Map<String, RequestBody> requestDataMap = new HashMap<>();
        // title and description go as plain-text parts keyed by these map names, next to the file
        // part.
        requestDataMap.put("title", RequestBody.create(MediaType.parse("text/plain"), title));
        requestDataMap.put("description", RequestBody.create(MediaType.parse("text/plain"), description));
        RequestBody fileRequestBody = RequestBody.create(mediaType, logFile);
        // Receives byte counts from FileRequestBody while the zip is being written to the request.
        FileRequestBody.LoadingListener loadingListener = new FileRequestBody.LoadingListener() {
            @Override
            public void onProgress(long currentLength, long contentLength) {
                MyLogger.ddLog(TAG).i("currentLength  = " + currentLength + " -----------contentLength  = " + contentLength);
                // Multiplies before dividing in long arithmetic, so 512 of 2048 bytes gives 25,
                // and only the final percentage is cut to an int.
                int percent = (int) (currentLength * 100 / contentLength);
                callback.onProgress(percent);
            }
        };
        //通过filerequestbody 传入监听
        FileRequestBody fileRequestBody_progress = new FileRequestBody(fileRequestBody, loadingListener);

        //for file
        MultipartBody.Part fileMultipartBody = MultipartBody.Part.createFormData("logFile", logFile.getName(), fileRequestBody_progress);


        // The API method is named uploadLogFle. The map supplies the text parts and
        // fileMultipartBody supplies the zip.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadLogFle(uuid, requestDataMap, fileMultipartBody);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                // A ProgressCallback can be passed to commonHandleResult only because it is a
                // NetCallback, so the end of the upload is reported like any other call.
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                // A failed upload reports -1 here, after any progress values already sent.
                callback.onWrong(-1, t.getMessage());
            }
        });

    }

    /**
     * 获取同步开门历史开门时间戳
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void getHistoryBeginTime(String uuid, int type, final HttpInterface.NetCallback<SyncOpenDoorHistoryInfo> callback) {
        // type is sent with the uuid. Unlike syncHistoryBeginTime, which returns a bare Long, this
        // returns a SyncOpenDoorHistoryInfo object.
        Call<BaseResult<SyncOpenDoorHistoryInfo>> call = NetWork.getYdSaasApi().getHistoryBeginTime(uuid, type);
        call.enqueue(new Callback<BaseResult<SyncOpenDoorHistoryInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Response<BaseResult<SyncOpenDoorHistoryInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<SyncOpenDoorHistoryInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传锁具事件至服务器
     *
     * @param uuid           锁具ID
     * @param callback       接口回调
     */
    public static void uploadLockEvent(String uuid, LockEventInfo lockEventInfo, final HttpInterface.NetCallback<Void> callback) {
        // The caller's LockEventInfo is the request body, and a success carries no data.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().uploadLockEvent(uuid, lockEventInfo);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 获取ota信息
     *
     * @param uuid           锁的编号
     * @param callback       接口回调
     */
    public static void getOTAInfo(String uuid, final HttpInterface.NetCallback<OTAInfo> callback) {
        // The OTAInfo object is passed to onSuccess as the converter builds it; no fields are
        // checked here.
        Call<BaseResult<OTAInfo>> call = NetWork.getYdSaasApi().getOTAInfo(uuid);
        call.enqueue(new Callback<BaseResult<OTAInfo>>() {
            @Override
            public void onResponse(Call<BaseResult<OTAInfo>> call, Response<BaseResult<OTAInfo>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<OTAInfo>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 下载固件
     *
     * @param uuid           锁的编号
     * @param callback       接口回调
     */
    public static void downloadOTAFile(String uuid, final HttpInterface.NetCallback<String> callback) {
        // No bytes are written to disk here: the reply is a BaseResult<String>, so onSuccess gets
        // a string, unlike downloadFp, which streams a file.
        Call<BaseResult<String>> call = NetWork.getYdSaasApi().downloadOTAFile(uuid);
        call.enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onResponse(Call<BaseResult<String>> call, Response<BaseResult<String>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 从服务端获取透传命令接口
     *
     * @param uuid           锁的编号
     * @param mac       锁的mac地址
     * @param callback       接口回调
     */
    public static void getPassThroughCmd(String uuid, String mac, final HttpInterface.NetCallback<GetPassThroughCmdRsp> callback) {
        // The MAC is wrapped in a GetPassThroughCmdReq body, while uuid goes as a separate
        // argument.
        GetPassThroughCmdReq getPassThroughCmdReq = new GetPassThroughCmdReq(mac);
        Call<BaseResult<GetPassThroughCmdRsp>> call = NetWork.getYdSaasApi().getPassThroughCmd(uuid, getPassThroughCmdReq);
        call.enqueue(new Callback<BaseResult<GetPassThroughCmdRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<GetPassThroughCmdRsp>> call, Response<BaseResult<GetPassThroughCmdRsp>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<GetPassThroughCmdRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上传透传命令执行结果给服务器
     *
     * @param uuid           锁的编号
     * @param status       执行结果
     * @param callback       接口回调
     */
    public static void uploadPassThroughCmdRsp(String uuid, int status, String mac, String cmd_id, final HttpInterface.NetCallback<UploadPassThroughCmdResultRsp> callback) {
        // status, mac and cmd_id are packed in this constructor order, and the server's reply is
        // returned as an UploadPassThroughCmdResultRsp.
        UploadPassThroughCmdReq uploadPassThroughCmdReq = new UploadPassThroughCmdReq(status,mac,cmd_id);
        Call<BaseResult<UploadPassThroughCmdResultRsp>> call = NetWork.getYdSaasApi().uploadPassThroughCmdRsp(uuid, uploadPassThroughCmdReq);
        call.enqueue(new Callback<BaseResult<UploadPassThroughCmdResultRsp>>() {
            @Override
            public void onResponse(Call<BaseResult<UploadPassThroughCmdResultRsp>> call, Response<BaseResult<UploadPassThroughCmdResultRsp>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<UploadPassThroughCmdResultRsp>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 校验access_token有效性，返回授权用户手机号。
     *
     * @param  access_token
     * @param callback       接口回调
     */
    public static void checkAccessToken(String access_token, final HttpInterface.NetCallback<String> callback) {
        // The reply is an OpenApiCheckTokenResult, not a BaseResult, so commonHandleResult cannot
        // take it and the same logic is repeated inline.
        Call<OpenApiCheckTokenResult> call = NetWork.getYdSaasApi().checkAccessToken(access_token);
        call.enqueue(new Callback<OpenApiCheckTokenResult>() {
            @Override
            public void onResponse(Call<OpenApiCheckTokenResult> call, Response<OpenApiCheckTokenResult> response) {
                MyLogger.ddLog(TAG).d("response: " + response.toString());
                // As in commonHandleResult, a null body covers non-2xx replies as well as empty
                // successful ones.
                if (response.body() != null) {
                    MyLogger.ddLog(TAG).d("message: " + response.message() + ", body: " + response.body().toString());
                    OpenApiCheckTokenResult result = response.body();
                    MyLogger.ddLog(TAG).d("err_code: " + result.getErr_code());
                    if (result.getErr_code() == 0) {
                        // Success passes on only the phone field; the other fields of the result
                        // object are not forwarded.
                        callback.onSuccess(result.getPhone());
                    } else {
                        callback.onError(result.getErr_code(), result.getErr_msg());
                    }
                } else {
                    JSONObject errorJson = null;
                    try {
                        // errorBody() is null for an empty successful reply, so that case also
                        // ends in the -1 branch.
                        String errorString = response.errorBody().string();
                        errorJson = new JSONObject(errorString);
                        MyLogger.ddLog(TAG).d("error:" + errorJson.toString());
                        int err_code = errorJson.getInt("err_code");
                        String err_msg = errorJson.getString("err_msg");
                        // Both keys must parse, and the message passed on is the whole error body
                        // text rather than err_msg.
                        callback.onError(err_code, errorString);
                    } catch (Exception e) {
                        MyLogger.ddLog(TAG).d("error:Json parse error");
                        callback.onError(-1, "Json parse error");
                    }
                }
            }

            @Override
            public void onFailure(Call<OpenApiCheckTokenResult> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }

    /**
     * 上报NB激活状态
     * @param uuid
     * @param callback
     */
    public static void setNBActive(String uuid, final HttpInterface.NetCallback<Void> callback) {
        // Only the uuid is sent, and the reply carries no data.
        Call<BaseResult<Void>> call = NetWork.getYdSaasApi().setNBActive(uuid);
        call.enqueue(new Callback<BaseResult<Void>>() {
            @Override
            public void onResponse(Call<BaseResult<Void>> call, Response<BaseResult<Void>> response) {
                commonHandleResult(callback, response);
            }

            @Override
            public void onFailure(Call<BaseResult<Void>> call, Throwable t) {
                callback.onWrong(-1, t.getMessage());
            }
        });
    }




}
