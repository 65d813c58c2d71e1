/*
 * Declares the Retrofit endpoints served by NetWork.getYdSaasApi. Each method returns an
 * unexecuted Call, so nothing is sent until the caller runs execute or enqueue. Paths are relative
 * to HttpUrl.SAAS, and a {uuid} or {mac} segment, where present, is filled from the first
 * argument. Most replies are wrapped in BaseResult<T>, with Void where only the status matters;
 * downloadFp returns a raw stream and the passport token check has its own result type.
 */
package com.norbetro.ydbleapi.http;

import com.norbetro.ydbleapi.bean.AddFpFinishInfo;
import com.norbetro.ydbleapi.bean.BaseResult;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdReq;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdRsp;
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
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.RequestCacheInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * 锁云服务接口，每个HttpManager调用一个；{uuid}为锁的设备id。
 */
public interface YdSaasApi {
    /** 值为passport的请求发往HttpUrl.PASSPORT(见NetWork) */
    String BASE_HEADER = "YD-Base";

    @POST("v3/lock/{uuid}/ble_state")
    Call<BaseResult<String>> updateBleState(@Path("uuid") String uuid);

    @GET("v3/lock/{uuid}/ble_token")
    Call<BaseResult<BleKeyInfo>> fetchBleToken(@Path("uuid") String uuid);

    /**
     * Takes no lock id; the reply is a single string.
     */
    @GET("v3/crypt_secret")
    Call<BaseResult<String>> fetchCryptSecret();

    /**
     * challenge travels as a query parameter that Retrofit URL-encodes; the reply is a
     * SessionKeyInfo.
     */
    @GET("v3/lock/{uuid}/session_key")
    Call<BaseResult<SessionKeyInfo>> getSessionKey(@Path("uuid") String uuid, @Query("challenge") String challenge);

    /**
     * Multipart upload: name is a text part and template a file part, while index and crc go in
     * the query string; the crc query value comes from the Java parameter named flag.
     */
    @Multipart
    @POST("v3/lock/{uuid}/fingerprint/template")
    Call<BaseResult<FpTemplateResponse>> uploadFp(@Path("uuid") String uuid, @Query("index") int index, @Part("name") RequestBody name,
                                                  @Query("crc") int flag, @Part MultipartBody.Part template);

    @Streaming
    @GET("v3/lock/{uuid}/fingerprint/template")
    Call<ResponseBody> downloadFp(@Path("uuid") String uuid, @Query("key") String key);

    /**
     * HttpMethod.addFingerprintToLockFinish posts to the same path with its own map body and reads
     * renter_id, which this Void reply drops.
     */
    @POST("v3/lock/{uuid}/fingerprint/finish")
    Call<BaseResult<Void>> addFpFinish(@Path("uuid") String uuid, @Body AddFpFinishInfo info);

    @POST("v3/lock/{uuid}/fingerprints/sync")
    Call<BaseResult<Void>> syncFp(@Path("uuid") String uuid, @Body SyncFpListInfo info);

    @POST("v3/lock/{uuid}/nfc/sync")
    Call<BaseResult<Void>> syncNFC(@Path("uuid") String uuid, @Body SyncNFCListReq req);

    /**
     * Sends one FingerPrintInfo, whereas syncFp sends a whole list inside SyncFpListInfo.
     */
    @POST("v3/lock/{uuid}/fingerprint/status")
    Call<BaseResult<Void>> updateFpStatus(@Path("uuid") String uuid, @Body FingerPrintInfo info);

    @GET("v3/lock/{uuid}/fingerprints")
    Call<BaseResult<List<FingerPrintInfo>>> getFpList(@Path("uuid") String uuid);

    @GET("v3/lock/{uuid}/nfc")
    Call<BaseResult<GetNFCListRsp>> getNFCList(@Path("uuid") String uuid);

    /**
     * Posts a LockerInfo under the given path id and receives a UuidAndSecretInfo in return.
     */
    @POST("v3/lock/{uuid}/server_uuid")
    Call<BaseResult<UuidAndSecretInfo>> getServerUuid(@Path("uuid") String uuid, @Body LockerInfo lockerInfo);

    @POST("v3/lock/{uuid}/passwords/sync")
    Call<BaseResult<Void>> syncPassword(@Path("uuid") String uuid, @Body SyncPasswordListInfo info);

    /**
     * Same path as HttpMethod.resetBleToken, but this version returns the new BleKeyInfo, while
     * that one drops the result.
     */
    @POST("v3/lock/{uuid}/ble_token/reset")
    Call<BaseResult<BleKeyInfo>> resetBleToken(@Path("uuid") String uuid);

    /**
     * Posted here with an empty body; HttpMethod.connectionLog uses the same path with status,
     * times, type and msg fields.
     */
    @POST("v3/lock/{uuid}/connection_log")
    Call<BaseResult<Void>> uploadConnectionLog(@Path("uuid") String uuid);

    /**
     * Returns a bare Long time; syncHistoryEndTime below takes last_time as a query value and
     * answers with a SyncOpenDoorHistoryInfo.
     */
    @GET("v3/lock/{uuid}/history/sync_begin")
    Call<BaseResult<Long>> syncHistoryBeginTime(@Path("uuid") String uuid);

    @POST("v3/lock/{uuid}/history/sync_end")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> syncHistoryEndTime(@Path("uuid") String uuid, @Query("last_time") long lastTime);

    /**
     * Form-encoded: now and history go out as url-encoded text fields, so the caller must already
     * have serialized history into one string.
     */
    @FormUrlEncoded
    @POST("v3/lock/{uuid}/history")
    Call<BaseResult<Void>> uploadOpenHistory(@Path("uuid") String uuid, @Field("now") String now, @Field("history") String history);

    @POST("v3/lock/{uuid}/version")
    Call<BaseResult<Void>> uploadLockVersion(@Path("uuid") String uuid);

    /**
     * Shares the Java name checkAccessToken with the passport overload below; Java picks between
     * them by argument count.
     */
    @GET("v3/user/{uuid}/token")
    Call<BaseResult<UserInfo>> checkAccessToken(@Path("uuid") String uuid, @Query("ent_id") String entId);

    /**
     * The path segment here is a MAC address, not a uuid.
     */
    @POST("v3/lock/{mac}/register_ok")
    Call<BaseResult<Void>> lockRegisterOk(@Path("mac") String mac);

    /**
     * Same path as HttpMethod.bindUserDevice, which posts an empty JSON object instead of no body.
     */
    @POST("v3/lock/{uuid}/bind")
    Call<BaseResult<Void>> bindUserDevice(@Path("uuid") String uuid);

    /**
     * Shares its path with HttpMethod.fetchServerTime and getServerTime; here the reply is parsed
     * into SyncOpenDoorHistoryInfo, so time becomes a long.
     */
    @GET("v3/time")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> getServiceTime();

    @POST("v3/lock/{uuid}/battery")
    Call<BaseResult<Void>> uploadBattery(@Path("uuid") String uuid, @Body BatteryInfo batteryInfo);

    @GET("v3/lock/{uuid}/trans_key")
    Call<BaseResult<TransSecretInfo>> getTransKey(@Path("uuid") String uuid);

    @POST("v3/lock/{uuid}/register_finish")
    Call<BaseResult<Void>> lockRegisterFinish(@Path("uuid") String uuid);

    /**
     * The reply type is Void, so any lock data in the result is dropped.
     */
    @GET("v3/lock/{uuid}/info")
    Call<BaseResult<Void>> getLockInfo(@Path("uuid") String uuid);

    /**
     * This GET and the POST below share one path; only the verb separates reading the list from
     * uploading it.
     */
    @GET("v3/lock/{uuid}/passwords")
    Call<BaseResult<PwdAndFp>> getPasswordList(@Path("uuid") String uuid);

    @POST("v3/lock/{uuid}/passwords")
    Call<BaseResult<Void>> uploadPwdList(@Path("uuid") String uuid, @Body UploadPwdListInfo info);

    /**
     * Version strings and NB module data go together in one UploadVersionReq body.
     */
    @POST("v3/lock/{uuid}/firmware")
    Call<BaseResult<Void>> uploadFirmwareInfo2Server(@Path("uuid") String uuid, @Body UploadVersionReq req);

    @GET("v3/lock/{uuid}/history/latest")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> getLatestHistoryTimeStampFromServer(@Path("uuid") String uuid);

    /**
     * DeletePassWordInfo declares no fields, so Gson sends it as an empty JSON object.
     */
    @POST("v3/lock/{uuid}/password/delete")
    Call<BaseResult<Void>> deletePassword(@Path("uuid") String uuid, @Body DeletePassWordInfo info);

    /**
     * open_id goes in the query string while the body is empty.
     */
    @POST("v3/lock/{uuid}/dark_bind/ok")
    Call<BaseResult<Void>> deviceRegisterOk(@Path("uuid") String uuid, @Query("open_id") String openId);

    @GET("v3/lock/{uuid}/dark_bind")
    Call<BaseResult<DarkBindStateResponseInfo>> checkAndGetToken(@Path("uuid") String uuid);

    /**
     * The path here is singular password/sync, unlike the plural passwords/sync of syncPassword,
     * and the two take different bodies.
     */
    @POST("v3/lock/{uuid}/password/sync")
    Call<BaseResult<Void>> synchronizeByPwdid(@Path("uuid") String uuid, @Body SyncPwdByIdRequestInfo info);

    /**
     * This endpoint and getLockInfos take no uuid path segment; the lock ids travel in
     * RequestCacheInfo.uuids.
     */
    @POST("v3/locks/ble_state")
    Call<BaseResult<Void>> updateBleUsedStates(@Body RequestCacheInfo info);

    @POST("v3/lock/{uuid}/ble_key/state")
    Call<BaseResult<Void>> syncBleKeyState(@Path("uuid") String uuid, @Body SyncBleKeyStateRequstInfo info);

    @POST("v3/locks/info")
    Call<BaseResult<List<CacheLockInfo>>> getLockInfos(@Body RequestCacheInfo info);

    /**
     * Multipart: each map key becomes the name of a text part, and the log file is sent as a
     * separate part.
     */
    @Multipart
    @POST("v3/lock/{uuid}/log")
    Call<BaseResult<Void>> uploadLogFle(@Path("uuid") String uuid, @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

    /**
     * type is passed as an integer query value whose codes are not defined in this interface.
     */
    @GET("v3/lock/{uuid}/history/begin")
    Call<BaseResult<SyncOpenDoorHistoryInfo>> getHistoryBeginTime(@Path("uuid") String uuid, @Query("type") int type);

    @POST("v3/lock/{uuid}/event")
    Call<BaseResult<Void>> uploadLockEvent(@Path("uuid") String uuid, @Body LockEventInfo info);

    @GET("v3/lock/{uuid}/ota")
    Call<BaseResult<OTAInfo>> getOTAInfo(@Path("uuid") String uuid);

    /**
     * getOTAInfo returns metadata and bytes in OTAInfo, while this returns the file as a String
     * inside BaseResult, not as a raw stream.
     */
    @GET("v3/lock/{uuid}/ota/file")
    Call<BaseResult<String>> downloadOTAFile(@Path("uuid") String uuid);

    /**
     * next sends a GetPassThroughCmdReq and gets a command back; result uploads an outcome and
     * returns a list of raw strings.
     */
    @POST("v3/lock/{uuid}/pass_through/next")
    Call<BaseResult<GetPassThroughCmdRsp>> getPassThroughCmd(@Path("uuid") String uuid, @Body GetPassThroughCmdReq req);

    @POST("v3/lock/{uuid}/pass_through/result")
    Call<BaseResult<UploadPassThroughCmdResultRsp>> uploadPassThroughCmdRsp(@Path("uuid") String uuid, @Body UploadPassThroughCmdReq req);

    /**
     * The marker header makes NetWork's interceptor rewrite this request to HttpUrl.PASSPORT and
     * strip the header; the reply is not wrapped in BaseResult.
     */
    @Headers(BASE_HEADER + ": passport")
    @GET("v1/access_token/check")
    Call<OpenApiCheckTokenResult> checkAccessToken(@Query("access_token") String accessToken);

    @POST("v3/lock/{uuid}/nb/active")
    Call<BaseResult<Void>> setNBActive(@Path("uuid") String uuid);
}
