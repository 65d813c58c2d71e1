package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds one current lock connection and one set of per-action fields, which every public call
 * overwrites. A new call replaces the previous call's uuid, MAC and callback, so only one action
 * can be in progress at a time.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    private String TAG = "YDBleManager";
    /**
     * Static, so all instances share one HttpMethod. mDeviceInfoManger is static as well and must
     * be assigned before a key is fetched or reset.
     */
    private static HttpMethod mHttpMethod = new HttpMethod();
    private BluetoothGatt mCurGatt = null;  //当前GATT对象
    public Context mContext = null;
    private static DeviceInfoManager mDeviceInfoManger;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;
    private YDBleCallback.GeneralCallback mBatteryCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;
    //校时回调
    private YDBleCallback.GeneralCallback mSeverTimeCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;

    private BluetoothDevice mDevice = null;
    public String mDeviceId = "";
    private String needDirectConnectAddress;

    private String mCurUuid = "";
    private String mBleMac;
    private BleKeyInfo mBleKey;
    private String mCurTranskey = "";
    /**
     * Copied from mBleKey.getUsed() each time a key is fetched or reset.
     */
    private int mBleKeyUsed = 0;
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<>();
    private String mOTaFilePath = "";
    private String mOTAVersion = "";
    private boolean mIsConnect = false;
    private boolean mBleOtaDisconnect = false;
    private boolean mIsUseNewProtocol;
    private boolean mIsDirectConnect;
    public String mEncryptKey;

    private String mChallengeCode;  //安全校验码
    private String mSessionKey;

    private String mPhoneNum;
    private boolean isReceiverDelHistoryCommand = false;
    private String mLockModel = "";
    private int mSyncHistoryType = 1;


    private void uploadHistory2Server(final String curBleUuid, final String curTransKey,
                                      final long curTimeStamp) {
        MyLogger.ddLog(TAG).e("开始向服务器上传历史记录");
        HttpManager.uploadOpenHistory(mDeviceId, curBleUuid, curTransKey, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS, "上传开门历史记录成功");
                // Set before either follow-up command is sent, so the flag is already true when
                // any reply to it is handled.
                isReceiverDelHistoryCommand = true;
                MyLogger.ddLog(TAG).e("向锁发送删除锁里的旧的记录的命令 mSyncHistoryType: " + mSyncHistoryType);

                // 1 (the field default) asks the lock to delete the records just uploaded. Any
                // other value calls syncHistoryEndTime instead.
                if (mSyncHistoryType == 1) {
                    // Integer division truncates the timestamp before it goes to the lock, e.g.
                    // 1234567 becomes 1234.
                    sendDeleteHistoryCommand(mCurGatt, mCurUuid, mCurTranskey, curTimeStamp / 1000);
                } else {
                    syncHistoryEndTime();
                }
            }

            @Override
            public void onError(int status, String message) {
                mHistoryCallback.onError(status, message);
            }

            @Override
            public void onWrong(int code, String msg) {
                MyLogger.ddLog(TAG).e("upload history: inform server failed");
                mHistoryCallback.onError(code, "更新历史失败");
            }
        });
    }


    public void getBatteryInfo(Context context, final String bleMAC, final String uuid, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).e("call api getBatteryInfo----------");
        mContext = context;
        mBleMac = bleMAC;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mBatteryCallback = callback;

        // The mode is set before any branch, so both the direct send and the scan-then-connect
        // path see it. The same number is passed to judgeGetChallengeCodeAndSessionKey.
        setActionMode(11);
        try {
            // The open connection is reused only if it is live and its address matches bleMAC.
            // Otherwise it is dropped and a scan starts with needDirectConnectAddress cleared.
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("getBatteryInfo, device is:" + mDevice.toString() + "mCurGatt has connected");

                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(11);
                    } else {
                        sendBatteryCommand(mCurUuid, mCurTranskey);
                    }
                } else if (mCurGatt != null) {
                    // Disconnects the other lock first so the scan can connect to the requested
                    // one.
                    mCurGatt.disconnect();
                    needDirectConnectAddress = null;
                    startScanTask();
                }
            } else {
                MyLogger.ddLog(TAG).e("getBatteryInfo, bleMAC is:" + mBleMac + "mCurGatt is null");
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }

    /**
     * 同步服务器时间到锁上
     */
    public void syncServerTimeToLock(Context context, final String bleMAC, final String uuid, YDBleCallback.GeneralCallback actionListener) {
        MyLogger.ddLog(TAG).e("call syncServerTimeToLock matchLock------------uuid is:" + uuid);
        mContext = context;
        mBleMac = bleMAC;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mSeverTimeCallback = actionListener;
        setActionMode(19);
        try {
            MyLogger.ddLog(TAG).e("syncServerTimeToLock, mCurGatt:" + mCurGatt + "， mIsConnect：" + mIsConnect);
            if (mCurGatt != null && mIsConnect) {
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(19);
                    } else {
                        getServerTimeAndSendToLock();
                    }

                } else if (mCurGatt != null) {
                    mCurGatt.disconnect();
                    needDirectConnectAddress = null;
                    startScanTask();
                }
            } else {
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }


    /**
     * Every failure, including a null body, is reported as 6051 to mSeverTimeCallback.
     */
    private void getServerTimeAndSendToLock() {
        HttpManager.getServiceTime(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo data) {
                if (data != null) {
                    long serverTime = data.getTime();
                    MyLogger.ddLog(TAG).e("从服务器获取时间成功" + serverTime);
                    sendUtcTimeCommand(mCurUuid, mCurTranskey, serverTime);
                } else {
                    mSeverTimeCallback.onError(6051, "没有从服务器获取到时间");
                }
            }

            @Override
            public void onError(int status, String message) {
                mSeverTimeCallback.onError(6051, message);
            }

            @Override
            public void onWrong(int code, String msg) {
                mSeverTimeCallback.onError(6051, msg);
            }
        });
    }


    /**
     * 匹配锁
     */
    private void startMatchLock(Context context, String uuid, YDBleCallback.GeneralCallback actionListener) {
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;
        needDirectConnectAddress = null;
        setActionMode(2);
        startScanTask();
    }

    public void matchLock(final Context context, final String bleMAC, final String uuid,
                          final YDBleCallback.matchLockCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api matchLock------------uuid is:" + uuid);
        mContext = context;
        mCurUuid = uuid;
        mMatchLockCallback = actionListener;
        // With the new protocol, success is reported without asking the server for the bind state.
        if (mIsUseNewProtocol) {
            actionListener.onSuccess("门锁已绑定");
        } else {
            checkBindStatus(context, uuid, new YDBleCallback.GeneralCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    // objects[0] is the flag from checkBindStatus, unboxed by this cast. bleMAC is
                    // used only when the lock must still be bound.
                    boolean isBind = (boolean) objects[0];
                    if (isBind) {
                        actionListener.onSuccess("门锁已绑定");
                    } else {
                        silenceBindLock2User(mContext, bleMAC, mCurUuid, new YDBleCallback.BindLockCallback() {
                            @Override
                            public void onProgress(int code, String errorMsg) {
                                mMatchLockCallback.onStage(code, errorMsg);
                            }

                            @Override
                            public void onSuccess(Object... objects) {
                                mMatchLockCallback.onSuccess("门锁绑定成功");
                            }

                            @Override
                            public void onError(int code, String errorMsg) {
                                mMatchLockCallback.onError(code, errorMsg);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String errorMsg) {
                    mMatchLockCallback.onError(code, errorMsg);
                }
            });
        }
    }

    /**
     * Reads the "<phone>_uuid_addr" file on every call and returns true only if uuid is a key. If
     * mPhoneNum is null, the file name becomes "null_uuid_addr".
     */
    public boolean checkMatchStatus(String uuid) {
        HashMap<String, String> uuid_addr_map = FileUtils.syncHashMapFromFile(mContext,
                mPhoneNum + "_uuid_addr");
        if (uuid_addr_map.containsKey(uuid)) {
            return true;
        }
        return false;
    }


    /**
     * 发送获取密码列表命令
     */
    private void sendGetPwdListCommand(String uuid, String transKey) {
        HashMap<String, String> infoMap = new HashMap<>();

        byte[] data;
        MyLogger.ddLog(TAG).e("sendGetPwdListCommand uuid=" + uuid);
        if (mIsUseNewProtocol) {
            // The new protocol encodes with mSessionKey and mChallengeCode instead of uuid and
            // transKey, so both must already be set. Subcommand 3 is sent with an empty map.
            data = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 3, infoMap);
        } else {
            data = BleStack.constructSetDeviceStatus(uuid, transKey, 3, infoMap);
        }

        commonSendData(data);
    }

    /**
     * 发送删除密码命令
     */
    private void sendDelPwdListCommand(String uuid, int pwdId, String transKey) {
        byte[] data;
        if (mIsUseNewProtocol) {
            data = BleStack.constructNewProtocolPwdDeleteService(pwdId, mSessionKey, mChallengeCode);
        } else {
            data = BleStack.constructPwdDeleteService(pwdId, uuid, transKey);
        }

        commonSendData(data);
    }

    private void sendUpdateBleKeyList2Lock() {
        // Always uses the old-protocol builder with the current uuid and transkey, whatever
        // mIsUseNewProtocol says.
        byte[] data = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList, mCurUuid, mCurTranskey);
        commonSendData(data);
    }

    /**
     * 添加一个新的密码
     *
     * @param pwdType    密码类型
     * @param pwd        密码
     * @param startTime  该用户所有密码的开始时间
     * @param endTime    该用户所有密码的结束时间
     * @param uuid       门锁uuid
     * @param actionListener 上传密码回调
     */
    public void sendNewPassword(Context context, final String uuid, int pwdType, final String pwd, String userName,
                                long startTime, long endTime, final YDBleCallback.GeneralCallback actionListener) {

        mHttpMethod.sendNewPwd2User(context, uuid, pwd, userName, endTime,
                new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        actionListener.onSuccess();
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        actionListener.onError(code, errorMsg);
                    }

                    @Override
                    public void onWrong(String msg) {

                    }
                });
    }

    /**
     * 检查绑定状态
     */
    private void checkBindStatus(final Context context, String uuid,
                                 final YDBleCallback.GeneralCallback actionListener) {
        // Logs only whether a token exists, masked as "***", never the token itself.
        MyLogger.ddLog(TAG).e("调用dark_bind时的toekn：" + (getAccessToken() != null ? "***" : null));
        HttpManager.checkAndGetToken(mDeviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
            @Override
            public void onSuccess(DarkBindStateResponseInfo data) {
                if (data != null) {
                    boolean isBind = data.isBind();
                    MyLogger.ddLog(TAG).e("检查token成功， bind is：" + isBind);
                    String token;
                    long time;
                    // An unbound result passes three values (false, token, time), but a bound one
                    // passes only the flag, so callers must check the length before reading
                    // objects[1]. parseLong throws NumberFormatException if time is not numeric.
                    if (!isBind) {
                        token = data.getAuth_token();
                        time = Long.parseLong(data.getTime());
                        actionListener.onSuccess(isBind, token, time);
                    } else {
                        actionListener.onSuccess(isBind);
                    }
                }
            }

            @Override
            public void onError(int status, String message) {
                actionListener.onError(status, message);
            }

            @Override
            public void onWrong(int code, String msg) {
                actionListener.onError(code, msg);
            }
        });
    }

    /**
     * 从服务器获取蓝牙钥匙，获取不到时重置蓝牙钥匙
     */
    private void fetchBleKeyFromServer() {
        HttpManager.fetchBleToken(mDeviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
            @Override
            public void onSuccess(BleKeyInfo data) {
                if (data != null) {
                    MyLogger.ddLog(TAG).e(data);
                    MyLogger.ddLog(TAG).e("从服务器上获取到蓝牙钥匙成功");
                    try {
                        String key = mEncryptKey;
                        // Both fields are decrypted with mEncryptKey. If either call throws,
                        // mBleKey keeps its previous value, but data may already hold a decrypted
                        // token.
                        data.setToken(AesUtil.cbcDecrypt(data.getToken(), key));
                        data.setAesSecret(AesUtil.cbcDecrypt(data.getAesSecret(), key));
                        mBleKey = data;
                        mBleKeyUsed = mBleKey.getUsed();
                        MyLogger.ddLog(TAG).e("从服务器上获取到蓝牙钥匙getUsed" + data.getUsed());
                        mDeviceInfoManger.addBleKey(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    MyLogger.ddLog(TAG).e("从服务器上没有获取到蓝牙钥匙，开始reset");
                    // A null body is treated like a missing key and triggers a reset. onError
                    // resets too, while onWrong only logs.
                    resetBleKey();
                }
            }

            @Override
            public void onError(int code, String msg) {
                MyLogger.ddLog(TAG).e(msg);
                resetBleKey();
            }

            @Override
            public void onWrong(int code, String msg) {
                MyLogger.ddLog(TAG).e(msg);
            }

            // Clears the key from memory, from the device manager and from the per-phone cache
            // before asking the server for a new one. If the reset request then fails, no old key
            // is left to be reused.
            private void resetBleKey() {
                mBleKey = null;
                mDeviceInfoManger.clearUpBleKey(mCurUuid);

                ACache aCache = ACache.get(mContext, getPhoneNum());
                if (aCache != null) {
                    // The cache is opened per phone number and keyed by lock uuid.
                    BleKeyInfo saveInfo = (BleKeyInfo) aCache.getAsObject(mCurUuid);
                    if (saveInfo != null) {
                        aCache.remove(mCurUuid);
                    }
                }

                HttpManager.resetBleToken(mDeviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                    @Override
                    public void onSuccess(BleKeyInfo data) {
                        MyLogger.ddLog(TAG).e("reset 成功:");
                        try {
                            String key = mEncryptKey;
                            data.setToken(AesUtil.cbcDecrypt(data.getToken(), key));
                            data.setAesSecret(AesUtil.cbcDecrypt(data.getAesSecret(), key));
                            mBleKey = data;
                            mBleKeyUsed = mBleKey.getUsed();
                            mDeviceInfoManger.addBleKey(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                    }

                    @Override
                    public void onWrong(int code, String msg) {

                    }
                });
            }
        });
    }

    /**
     * 发送添加密码的命令
     */
    private void sendAddPwdCommand(LockPasswordInfo pwdInfo, String uuid, String transKey) {
        MyLogger.ddLog(TAG).e("pwd info: pwd status is: " + pwdInfo.getPermission().getStatus() + " start is:" + pwdInfo.getPermission().getBegin()
                + " end:" + pwdInfo.getPermission().getEnd());
        // Runs before either encoder, so both protocol paths encode pwdInfo after it has been
        // adjusted for mLockModel.
        pwdInfo.judgeSupportBackRent(mLockModel);
        byte[] data;
        if (mIsUseNewProtocol) {
            data = BleStack.constructNewProtocolOwnerPwdAddService(pwdInfo, mSessionKey, mChallengeCode);
        } else {
            data = BleStack.constructOwnerPwdAddService(pwdInfo, uuid, transKey);
        }

        commonSendData(data);
    }

    private void sendUpdatePwdCommand(final LockPasswordInfo pwdInfo, int type, String uuid, final String transKey) {
        MyLogger.ddLog(TAG).e("sendUpdatePwdCommand pwdId: " + pwdInfo.getId() + " type:" + type);

        // Only the new protocol sends anything. On the old protocol this method sends no command.
        if (mIsUseNewProtocol) {
            byte[] data = BleStack.constructNewProtocolUpdatePwd(pwdInfo, type, mSessionKey, mChallengeCode);
            commonSendData(data);
        }
    }

    private void realUpdateFirmware() {
        setActionMode(13);

        try {
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("entry into updateFirmware, connect device is:" + mBleMac + ", mCurGatt is null");

                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(13);
                    } else {
                        sendOtaMode();
                    }
                } else if (mCurGatt != null) {
                    mCurGatt.disconnect();
                    needDirectConnectAddress = null;
                    startScanTask();
                }
                MyLogger.ddLog(TAG).e("entry into updateFirmware, device is:" + mBleMac + ", mCurGatt is null");
            } else {
                MyLogger.ddLog(TAG).e("entry into updateFirmware, not connect device is:" + mBleMac + ", mCurGatt is null");
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }

    public void updateFirmware(Context context, String bleMAC, String uuid, String path,
                               String version, YDBleCallback.OtaCallback otaCallback) {
        MyLogger.ddLog(TAG).e("call api updateFirmware----------bleMac:" + bleMAC);
        // Cleared before a new update so no buffered data from an earlier transfer carries over.
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMAC;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mOTaFilePath = path;
        mOTAVersion = version;
        mOtaCallback = otaCallback;
        // Cleared so that otaCallback is the only OTA callback set for this run.
        mMasterControlOtaCallback = null;
        getFirmwareInfo();

    }

    public void sendOtaMode() {
        HashMap<String, String> infoMap = new HashMap<>();

        byte[] data;
        if (mIsUseNewProtocol) {
            // Both protocols set status 24. Only the new one also sends 6 and the target version.
            data = BleStack.constructNewProtocolSetOTAStatus(mSessionKey, mChallengeCode, 24,
                    6, mOTAVersion, infoMap);
        } else {
            data = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey, 24, infoMap);
        }
        commonSendData(data);
    }

    /**
     * 锁进入OTA模式后，延时3秒重新扫描查找OTA地址
     */
    void startDfuConnectAddress() {
        // Stays true for the 3000 ms wait after the lock enters OTA mode, and is cleared just
        // before the scan for the OTA address starts with mode 16.
        mBleOtaDisconnect = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLogger.ddLog(TAG).e("已经进入OTA模式后，开始查找OTA地址");
                mBleOtaDisconnect = false;
                setActionMode(16);
                needDirectConnectAddress = null;
                startScanTask();
            }
        }, 3000);
    }

    private void updateOtaFile(BluetoothDevice device) {
        MyLogger.ddLog(TAG).e("已经进入OTA模式，开始传输");
        // Mode 14 is set before the transfer begins. Every exception is caught and logged here, so
        // no OTA callback is invoked from this method on failure.
        setActionMode(14);
        try {
            MyLogger.ddLog(TAG).e("entry into updateOtaFile, device is:" + device.toString());
            startTransData(device);
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
