package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.SessionKeyInfo;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.security.Base64;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the state of one lock session: target MAC, GATT, keys and the pending action mode.
 * judgeGetChallengeCodeAndSessionKey dispatches on that mode once the session credentials exist.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    /**
     * Static, so the value is shared by every instance, as are the other static fields below.
     */
    private static int mDeleteFingerprintId;
    private static DeviceInfoManager mDeviceInfoManger;
    private static int mUpdateFingerprintType = 1;
    private int mBleKeyId;
    private String mBleMac;
    private String mChallengeCode;
    private FingerPrintInfo mFingerPrintInfo;
    private boolean mIsUseNewProtocol;
    /**
     * Key used to CBC-decrypt the secrets and tokens returned by the server. It must be set before
     * any of those responses arrive, or decryption throws and the result is dropped.
     */
    public String mEncryptKey;
    private String mSessionKey;
    private String needDirectConnectAddress;
    private String TAG = "YDBleManager";
    private BluetoothGatt mCurGatt = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.GeneralCallback mDelBLEKeyCallback = null;
    private BluetoothDevice mDevice = null;
    public String mDeviceId = "";
    private String mCurUuid = "";
    private String mCurTranskey = "";
    private BleKeyInfo mBleKey;
    private int mBleKeyUsed = 0;
    private LockPasswordInfo mPwd = null;
    private static int mUpdatePwdType = 0;
    private static int mPwdId = 0;
    /**
     * Epoch milliseconds. 0 means no history, and time sync then falls back to a fixed start date.
     */
    private long mHistoryLatestTime = 0;
    private boolean mIsConnect = false;
    private String mLockModel = "";

    private ACache mACache;

    /**
     * Fetches the trans key. dealType 0 only stores it, 1 stores it and sends the time command,
     * and 2 decrypts it a second time before storing and sending. Other values do nothing, and
     * failures are only logged.
     */
    private void fetchTransKeyFromServer(Context aContext, final String uuid, final int dealType, final long localLastTime) {
        MyLogger.ddLog(TAG).e("fetchTransKeyFromServer-------------dealType:" + dealType);
        HttpManager.getTransKey(mDeviceId, new HttpInterface.NetCallback<TransSecretInfo>() {
            @Override
            public void onSuccess(TransSecretInfo result) {
                if (result != null && !TextUtils.isEmpty(result.getSecret())) {
                    try {
                        String transKey = AesUtil.cbcDecrypt(result.getSecret(), mEncryptKey);
                        if (dealType == 0) {
                            mCurTranskey = transKey;
                        } else if (dealType == 1) { //同步时间设置精确时间
                            mCurTranskey = transKey;
                            sendTimeCommand(mCurUuid, mCurTranskey, localLastTime);
                        } else if(dealType == 2) {
                            // The secret for this mode is decrypted twice with the same
                            // mEncryptKey.
                            mCurTranskey = AesUtil.cbcDecrypt(transKey, mEncryptKey);
                            sendTimeCommand(mCurUuid, mCurTranskey, localLastTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                MyLogger.ddLog(TAG).e("获取transkey失败");
            }

            @Override
            public void onWrong(int errorCode, String errorString) {
                MyLogger.ddLog(TAG).e("获取transkey失败");
            }
        });
    }

    /**
     * 删除蓝牙钥匙
     */
    public void deleteBleKey(int bleKeyId, YDBleCallback.GeneralCallback deleteBleKey) {
        MyLogger.ddLog(TAG).e("call api deleteBleKey----------");
        mBleKeyId = bleKeyId;
        setActionMode(27);
        mDelBLEKeyCallback = deleteBleKey;
        try {
            if (mCurGatt != null && mIsConnect) {
                // Connected to the same lock: only the new protocol sends anything from here. With
                // the old protocol this branch does nothing further.
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                    MyLogger.ddLog(TAG).e("deleteBleKey start connect Gatt, mCurGatt has connected");
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(27);
                    }
                } else {
                    // Connected to a different lock: drop that link and rescan.
                    // needDirectConnectAddress is cleared so the scan is not tied to an address.
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        needDirectConnectAddress = null;
                        startScanTask();
                    }
                }
            } else {
                MyLogger.ddLog(TAG).e("deleteBleKey start connect Gatt, mCurGatt is null");
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException exception) {
            MyLogger.ddLog(TAG).e("deleteBleKey get bluetoothdevice failed");
        }
    }

    /**
     * 发送新协议的添加ble钥匙数据
     * @param model
     * @param session_key
     * @param challenge_code
     */
    private void sendBleKeyNewProtocolCommand(final BleKeyInfo model, String session_key, String challenge_code) {
        MyLogger.ddLog(TAG).e("sendBleKeyNewProtocolCommand------------");
        model.judgeSupportBackRent(mLockModel);
        commonSendData(BleStack.constructNewProtocolBLEAddService(model, session_key, challenge_code));
    }

    /**
     * 发送挑战码
     */
    private void sendChallengeCodeCommand() {
        MyLogger.ddLog(TAG).e("sendChallengeCodeCommand------------");
        // Only requests the challenge code. The command is built from an empty parameter map.
        commonSendData(BleStack.constructGetChallengeCode(new HashMap<>(), 39));
    }
    /**
     * 发送session key
     */
    private void sendSessionKeyCommand(String sessionkey_raw) {
        try {
            MyLogger.ddLog(TAG).e("sendSessionKeyCommand----");
            // The server returns the session key Base64-encoded, and the decoded bytes are written
            // to the lock as they are.
            byte[] sessionkey = Base64.decode(sessionkey_raw.getBytes("UTF-8"));
            MyLogger.ddLog(TAG).e("sendSessionKeyCommand---- length " + sessionkey.length);
            commonSendData(sessionkey);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取session key
     * @param type 如果为1，拿到session key后发送给锁
     */
    private void getSessionKeyFromServer(final int type, String need_data) {
        HttpManager.getSessionKey(mDeviceId, need_data, new HttpInterface.NetCallback<SessionKeyInfo>() {
            @Override
            public void onSuccess(SessionKeyInfo result) {
                mSessionKey = result.getSession_key();
                MyLogger.ddLog(TAG).e("getSessionKeyFromServer 成功");

                if (type == 1) {
                    if (mCurGatt != null) {
                        sendSessionKeyCommand(result.getRaw());
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {

            }

            @Override
            public void onWrong(int errorCode, String errorString) {

            }
        });
    }

    /**
     * Every new-protocol command needs both the challenge code and the session key. If either is
     * empty, only the challenge code request is sent and the requested type is not run now. Types
     * not listed here do nothing.
     */
    private void judgeGetChallengeCodeAndSessionKey(int type) {
        if (TextUtils.isEmpty(mChallengeCode) || TextUtils.isEmpty(mSessionKey)) {
            sendChallengeCodeCommand();
        } else {
            switch (type) {
                case 1:
                    // used == 1 means the BLE key has expired. The cached key is then used for an
                    // unlock command instead of adding the key.
                    if (mBleKey.getUsed() == 1) { //蓝牙钥匙已经失效
                        sendUnlockCommand(mDeviceInfoManger.getBleKey(mCurUuid) ,-255,1);
                    } else {
                        sendBleKeyNewProtocolCommand(mBleKey, mSessionKey, mChallengeCode);
                    }
                    break;
                case 3:
                    sendGetPwdListCommand(mCurUuid, mCurTranskey);
                    break;
                case 4:
                    sendAddPwdCommand(mPwd, mCurUuid, mCurTranskey);
                    break;
                case 5:
                    sendDelPwdListCommand(mCurUuid, mPwdId, mCurTranskey);
                    break;
                case 6:
                    // History time is in milliseconds and the lock takes seconds, e.g.
                    // 1600000000000 becomes 1600000000.
                    long syncTime = mHistoryLatestTime == 0 ? DingUtils.date2TimeStamp("20010101", "yyyymmdd") : (mHistoryLatestTime / 1000);
                    sendTimeCommand(mCurUuid, mCurTranskey, syncTime);
                    break;
                case 11:
                    sendBatteryCommand(mCurUuid, mCurTranskey);
                    break;
                case 13:
                    sendOtaMode();
                    break;
                case 15:
                case 31:
                    sendSyncVersion();
                    break;
                case 18:
                    sendLongLinkCommand();
                    break;
                case 19:
                    getServerTimeAndSendToLock();
                    break;
                case 20:
                    sendUpdatePwdCommand(mPwd, mUpdatePwdType, mCurUuid, mCurTranskey);
                    break;
                case 21:
                    sendAddFingerPrintCommand();
                    break;
                case 22:
                    sendDeleteFingerPrintCommand(mDeleteFingerprintId);
                    break;
                case 23:
                    sendFingerPrintTemplateToLockCommand();
                    break;
                case 24:
                    sendUpdateFpCommand(mFingerPrintInfo, mUpdateFingerprintType);
                    break;
                case 25:
                    sendGetFingerPrintListFromLockCommand();
                    break;
                case 26:
                    sendMasterControlOtaCommand();
                    break;
                case 27:
                    sendDeleteBleKeyCommand();
                    break;
                case 30:
                    sendUpdateBlekeysCommand();
                    break;
                case 32:
                    sendGetConfig();
                    break;
                case 33:
                    sendSetConfig();
                    break;
                case 35:
                    sendGetNFC();
                    break;
                case 36:
                    startPassThroughWorker();
                    break;
                case 37:
                    sendOTAVerify();
                    break;
                case 38:
                    FirmwareUpdateNewApiWorker.sendQuitOtaMode(this, mSessionKey, mChallengeCode);
                    break;
                case 39:
                    sendNBActive2Server();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The lock is acknowledged with result 0 only after the server accepts the passwords. On
     * failure the caller is told through pwdErrorTip and no acknowledgement is sent.
     */
    private void syncPwdById(SyncPwdByIdRequestInfo request, final int cmdId, final int type) {
        HttpManager.synchronizeByPwdid(mDeviceId,
                request,
                new HttpInterface.NetCallback<Void>()
                {
                    @Override
                    public void onSuccess(Void result) {
                        sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdId, 0, type);
                    }

                    @Override
                    public void onError(int errorCode, String errorString) {
                        pwdErrorTip(errorCode, type);
                    }

                    @Override
                    public void onWrong(int errorCode, String errorString) {
                        pwdErrorTip(errorCode, type);
                    }
                }
        );
    }

    /**
     * type 2 is add, 3 is delete and 4 is update. Any other type, or a null callback, reports
     * nothing.
     */
    private void pwdErrorTip(int errorCode, int type) {
        switch (type) {
            case 2: {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(errorCode, "添加密码失败, 上传密码到服务器失败");
                }
            }
            break;
            case 3: {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(errorCode, "删除密码失败, 上传密码到服务器失败");
                }
            }
            break;
            case 4: {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(errorCode, "更新密码失败, 上传密码到服务器失败");
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Replaces the current BLE key with a new one from the server. Token and AES secret are
     * decrypted before the key is kept or cached. If either decryption throws, neither happens.
     */
    private void tokenInvalidResetBleToken() {
        HttpManager.resetBleToken(mDeviceId,
                new HttpInterface.NetCallback<BleKeyInfo>()
                {
                    @Override
                    public void onSuccess(BleKeyInfo result) {
                        if (result != null) {
                            MyLogger.ddLog(TAG).e("从服务器上获取到蓝牙钥匙");
                            try {
                                String encryptKey = mEncryptKey;
                                result.setToken(AesUtil.cbcDecrypt(result.getToken(), encryptKey));
                                result.setAesSecret(AesUtil.cbcDecrypt(result.getAesSecret(), encryptKey));
                                mBleKey = result;
                                mBleKeyUsed = result.getUsed();
                                mDeviceInfoManger.addBleKey(result);
                                MyLogger.ddLog(TAG).e("重置蓝牙钥匙result.getUsed() :" + result.getUsed());
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorString) {

                    }

                    @Override
                    public void onWrong(int errorCode, String errorString) {

                    }
                }
        );
    }

    /**
     * 缓存设备的蓝牙钥匙信息
     * @param aContext 上下文环境
     * @param deviceId 设备id
     * @param cacheMap uuid 和对应缓存时长的一一对应hashmap
     * @param actionListener
     */
    public void cacheDeviceInfo(Context aContext, String deviceId, HashMap<String, Long> cacheMap, final YDBleCallback.GeneralCallback actionListener) {
        if (cacheMap != null) {
            // At most 10 locks can be cached at once.
            if (cacheMap.size() > 10) {
                actionListener.onError(5025, "缓存失败：缓存总个数超过10个");
                return;
            }
            List<String> uuids = new ArrayList<>();
            for (String uuid : cacheMap.keySet()) {
                long value = cacheMap.get(uuid);
                // Durations are in seconds: 259200 is 3 days (3 * 86400) and 2592000 is 30 days.
                if (value >= 259200 && value <= 2592000) { //缓存时长范围满足3到30天
                    uuids.add(uuid);
                } else {
                    actionListener.onError(5026, "缓存失败：设置的有效时长不在有效范围内");
                    return;
                }
            }

            // The cache is partitioned by phone number.
            mACache = ACache.get(aContext, getPhoneNum());
            HttpManager.getLockInfos(deviceId, uuids, new HttpInterface.NetCallback<List<CacheLockInfo>>() {
                @Override
                public void onSuccess(List<CacheLockInfo> result) {
                    // A null result invokes no callback at all.
                    if (result != null) {
                        List<String> needUpdateUuids = new ArrayList<>();
                        List<BleKeyInfo> bleKeyInfos = new ArrayList<>();
                        try {
                            for (int i = 0; i < result.size(); i++) {
                                CacheLockInfo cacheLockInfo = result.get(i);
                                boolean darkBind = cacheLockInfo.isDark_bind();
                                boolean isSessionKey = cacheLockInfo.isIs_session_key();
                                MyLogger.ddLog(TAG).i("dark_bind = " + darkBind + "---is_session_key = " + isSessionKey);
                                BleKeyInfo bleKeyInfo;
                                // Only dark-bind or session-key locks come with a BLE key from the
                                // server. Other locks get an empty key carrying just MAC, uuid and
                                // flags.
                                if (darkBind || isSessionKey) { //黑暗锁
                                    bleKeyInfo = cacheLockInfo.getBle();
                                } else { //非黑暗锁
                                    bleKeyInfo = new BleKeyInfo();
                                }
                                bleKeyInfo.setMac(cacheLockInfo.getHardware_info().getMac());
                                bleKeyInfo.setUuid(cacheLockInfo.getUuid());
                                bleKeyInfo.setDark_bind(cacheLockInfo.isDark_bind());
                                bleKeyInfo.setIs_session_key(cacheLockInfo.isIs_session_key());

                                //设置过期时间
                                long cacheTimeSeconds = cacheMap.get(cacheLockInfo.getUuid());
                                if (cacheTimeSeconds == 0) {
                                    cacheTimeSeconds = 259200;
                                }
                                // Stored as an absolute time in epoch seconds: now plus
                                // cacheTimeSeconds / 1000, so 259200 adds 259.
                                bleKeyInfo.setValid_duration(System.currentTimeMillis() / 1000 + (cacheTimeSeconds / 1000));

                                BleKeyInfo oldBleKeyInfo = (BleKeyInfo)mACache.getAsObject(cacheLockInfo.getUuid());
                                // If the server returns the same token that is already cached,
                                // used is sticky: once either copy is 1, the result stays 1.
                                if (darkBind && oldBleKeyInfo != null && TextUtils.equals(oldBleKeyInfo.getToken(), bleKeyInfo.getToken())) {
                                    if (oldBleKeyInfo.getUsed() == 1 || bleKeyInfo.getUsed() == 1) {
                                        bleKeyInfo.setUsed(1);
                                    }
                                    // Keys still unused are queued so their used state is written
                                    // back to the server.
                                    if (bleKeyInfo.getUsed() != 1) { // 如果新的used状态不是过期的状态，则更新一次服务器上的该钥匙used状态
                                        needUpdateUuids.add(cacheLockInfo.getUuid());
                                    }
                                }
                                bleKeyInfos.add(bleKeyInfo);
                            }

                            // The whole cache is replaced, so uuids left out of this call are
                            // dropped. A parse error before this line keeps the old cache, and one
                            // during the puts leaves it partly filled.
                            mACache.clear();
                            for (int i = 0; i < bleKeyInfos.size(); i++) {
                                mACache.put(bleKeyInfos.get(i).getUuid(), bleKeyInfos.get(i));
                            }
                        } catch (Exception e) {
                            MyLogger.ddLog(TAG).e("exception:" + e);
                            actionListener.onError(5027, "缓存失败：解析异常");
                            e.printStackTrace();
                            return;
                        }
                        if (needUpdateUuids.size() > 0) {
                            // The write-back result is ignored, and both outcomes report success.
                            updateBleUsedStates(needUpdateUuids, new YDBleCallback.GeneralCallback() {
                                @Override
                                public void onSuccess(Object... args) {
                                    actionListener.onSuccess();
                                }

                                @Override
                                public void onError(int errorCode, String errorDesc) {
                                    actionListener.onSuccess(); //无论成功或者失败都回调成功
                                }
                            });
                        } else {
                            actionListener.onSuccess();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    MyLogger.ddLog(TAG).e("onError code:" + errorCode + ", error:" + errorString);
                    actionListener.onError(5028, "缓存失败：" + errorString);
                }

                @Override
                public void onWrong(int errorCode, String errorString) {
                    MyLogger.ddLog(TAG).e("onWrong code:" + errorCode + ", error:" + errorString);
                    actionListener.onError(5028, "缓存失败：" + errorString);
                }
            });
        } else {
            actionListener.onError(5025, "缓存失败：缓存总数为0");
        }
    }

    private void updateBleUsedStates(List<String> uuids, final YDBleCallback.GeneralCallback actionListener) {
        HttpManager.updateBleUsedStates(uuids, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                actionListener.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorString) {
                actionListener.onError(errorCode, errorString);
            }

            @Override
            public void onWrong(int errorCode, String errorString) {
                actionListener.onError(errorCode, errorString);
            }
        });
    }

    /**
     * 清除指定的设备缓存
     */
    public void clearDeviceCacheInfo(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        // The cache is opened lazily for the current phone number. This is needed when
        // cacheDeviceInfo has not run in this instance.
        if (mACache == null) {
            mACache = ACache.get(context, getPhoneNum());
        }
        List<String> caches = Arrays.asList(uuids);
        if (caches != null) {
            for (int i=0; i<caches.size(); i++) {
                mACache.remove(caches.get(i));
            }
            callback.onSuccess();
        } else {
            callback.onError(5030, "清除指定缓存失败：传入uuids为空");
        }
    }

    /**
     * 查询指定缓存有效期
     */
    public void getCacheExpireTime(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        if (mACache == null) {
            mACache = ACache.get(context, getPhoneNum());
        }
        List<String> caches = Arrays.asList(uuids);
        if (caches != null) {
            HashMap<String, Long> cacheInfos = new HashMap<>();
            for (int i=0; i<caches.size(); i++) {
                String uuid = caches.get(i);
                long expireTime = 0;
                BleKeyInfo bleKeyInfo = (BleKeyInfo)mACache.getAsObject(uuid);
                if (bleKeyInfo != null) {
                    // The stored expiry is in seconds and is returned in milliseconds. A uuid with
                    // no cache entry returns 0.
                    expireTime = bleKeyInfo.getValid_duration() * 1000;
                }
                MyLogger.ddLog(TAG).e("getCacheExpireTime:" + expireTime);
                cacheInfos.put(uuid, expireTime);
            }
            callback.onSuccess(cacheInfos);
        } else {
            callback.onError(5032, "获取指定缓存有效期失败：传入uuids为空");
        }
    }

    /**
     * 是否有未过期的缓存数据
     * @param uuids
     * @param callback
     */
    public void hasValidCache(Context context, String[] uuids, YDBleCallback.GeneralCallback callback) {
        if (mACache == null) {
            mACache = ACache.get(context, getPhoneNum());
        }
        List<String> caches = Arrays.asList(uuids);
        if (caches != null && caches.size() > 0) {
            HashMap<String, Boolean> cacheInfos = new HashMap<>();
            for (int i=0; i<caches.size(); i++) {
                String uuid = caches.get(i);
                long expireTime = 0;
                BleKeyInfo bleKeyInfo = (BleKeyInfo)mACache.getAsObject(uuid);
                if (bleKeyInfo != null) {
                    expireTime = bleKeyInfo.getValid_duration();
                }
                // A cache entry is valid only while the current epoch second is strictly before
                // its expiry. A missing entry has expiry 0 and so always reports false.
                if (System.currentTimeMillis() / 1000 < expireTime) {
                    cacheInfos.put(uuid, true);
                } else {
                    cacheInfos.put(uuid, false);
                }
            }
            callback.onSuccess(cacheInfos);
        } else {
            callback.onError(5045, "查询有效缓存失败：传入uuids为空");
        }
    }

    /**
     * write_raw is a Base64 command prepared by the server, and its decoded bytes are written to
     * the lock unchanged.
     */
    private void sendServerCreateBleKeyCommand(BleKeyInfo bleKeyInfo) {
        try {
            commonSendData(Base64.decode(bleKeyInfo.getWrite_raw().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
