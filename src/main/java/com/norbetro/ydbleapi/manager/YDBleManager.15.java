package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 智能锁sdk对外接口类
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    private String TAG = "YDBleManager";

    private String mChallengeCode;
    private String mSessionKey;
    private boolean mIsSessionKey;

    private boolean mIsUseNewProtocol; // 是否是新版协议，部分是旧版协议
    private boolean mIsDirectConnect; // 是否是直连
    private ACache mACache;

    /**
     * 蓝牙锁 MAC地址
     */
    private String mBleMac;

    private BleKeyInfo mCacheBleKeyInfo; // BLE KEY

    public Context mContext = null;

    /**
     * 蓝牙管理对象
     */
    private BluetoothManager mBluetoothManager = null;

    /**
     * 蓝牙适配器对象
     */
    private BluetoothAdapter mBleAdapter = null;
    /**
     * 当前gatt对象
     */
    private BluetoothGatt mCurGatt = null;
    /**
     * 绑定锁回调方法对象
     */
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    /**
     * 普通打开锁回调方法对象
     */
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    /**
     * 密码回调方法对象
     */
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    /**
     * 历史回调方法对象
     */
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    /**
     * 普通配置锁回调方法对象
     */
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;
    /**
     * 获取锁的电量回调方法对象
     */
    private YDBleCallback.GeneralCallback mBatteryCallback = null;
    /**
     * 删除蓝牙key回调方法对象
     */
    private YDBleCallback.GeneralCallback mDelBLEKeyCallback = null;
    /**
     * OTA升级的回调方法对象
     */
    private YDBleCallback.OtaCallback mOtaCallback = null;
    /**
     * 建立连接的回调方法对象
     */
    private YDBleCallback.GeneralCallback mConnectCallback = null;
    /**
     * 长连接的回调方法对象
     */
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;

    /**
     * 同步锁的时间
     */
    private YDBleCallback.GeneralCallback mSeverTimeCallback = null;
    /**
     * 指纹操作的回调方法对象
     */
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    /**
     * 主控OTA的回调方法对象
     */
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    /**
     * 离线开门的回调方法对象
     */
    private YDBleCallback.GeneralCallback mOfflineUnlockCallback = null;
    private YDBleCallback.GeneralCallback mUpdateBleKeysCallback = null;
    private YDBleCallback.GeneralCallback mReadCharacteristic = null;
    private YDBleCallback.GeneralCallback mConfigCallback = null;
    private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;
    PassThroughWorker mPassThroughWorker;

    /**
     * 当前动作
     */
    private int mActionMode = 0;


    /**
     * 连接的设备
     */
    private BluetoothDevice mDevice = null;
    /**
     * 连接次数
     */
    private int mConnectTimes = 0;
    /**
     * 连接次数
     */
    private int mConnectTimes2 = 0;

    /**
     * 开锁是否成功
     */
    private boolean mOpenLockIsSuccess = false;

    public String mDeviceId = "";

    private static HttpMethod mHttpMethod = new HttpMethod();

    /**
     * 当前设备uuid
     */
    private String mCurUuid = "";

    private boolean mIsConnect = false;

    private UpdateBlekeyInfo mUpdateBleKeysInfo;

    private String needDirectConnectAddress;

    /**
     * 缓存的蓝牙key的使用状态
     */
    private int mCacheBleUsed = 2;

    /**
     * 离线开门
     *
     * @param context                 上下文对象
     * @param uuid                   设备unique id
     * @param offlineUnlockCallback 回调对象
     */
    public void openLockOffline(Context context, String uuid, YDBleCallback.GeneralCallback offlineUnlockCallback) {
        MyLogger.ddLog(TAG).e("call api openLockOffline-------------actionListener:" + offlineUnlockCallback);
        // Clears the static BleStack buffer before this offline session starts.
        BleStack.mBuffer = null;
        mContext = context;
        mCurUuid = uuid;

        setActionMode(28);
        mIsDirectConnect = true;
        mOfflineUnlockCallback = offlineUnlockCallback;
        // Any non-zero result from openPrepare, including an empty uuid, is reported as 5035.
        int ret = openPrepare(context, uuid);
        if (ret != 0) {
            mOfflineUnlockCallback.onError(5035, "离线开门失败：手机蓝牙没打开或不支持蓝牙开锁");
            return;
        }
        // The cache entry is keyed by uuid. openPrepare has already created mACache, so it is
        // non-null here.
        BleKeyInfo bleKeyInfo = (BleKeyInfo) mACache.getAsObject(uuid);
        mCacheBleKeyInfo = bleKeyInfo;
        MyLogger.ddLog(TAG).e("openLockOffline-------------bleKeyInfo:" + bleKeyInfo);
        if (bleKeyInfo == null) {
            mOfflineUnlockCallback.onError(5036, "离线开门失败：无此门锁缓存，请先去缓存离线信息");
            return;
        }
        // valid_duration is compared with epoch seconds, so it acts as an absolute expiry time.
        // Equality counts as expired: with now = 5000, an expiry of 5000 fails and 5001 passes.
        long curTime = System.currentTimeMillis() / 1000;
        long validDuration = bleKeyInfo.getValid_duration();

        if (curTime >= validDuration) {
            mOfflineUnlockCallback.onError(5036, "离线开门失败：缓存已过期，请先去更新缓存");
            return;
        }
        mBleMac = DingUtils.getConnectLockMac(bleKeyInfo.getMac());
        mIsSessionKey = bleKeyInfo.isIs_session_key();
        // Offline unlock is only allowed for a session-key or dark-bound key; any other key gets
        // 5037.
        if (mIsSessionKey || bleKeyInfo.isDark_bind()) {
            mCacheBleUsed = bleKeyInfo.getUsed();
            MyLogger.ddLog(TAG).e("openLockOffline-------------mBleMac:" + mBleMac + ", mCacheBleUsed:" + mCacheBleUsed);
            // An open connection is closed rather than reused, so offline unlock always goes
            // through a fresh scan.
            if (mCurGatt != null && mIsConnect) {
                if (mCurGatt != null) {
                    mCurGatt.close();
                    needDirectConnectAddress = null;
                    startScanTask();
                }
            } else {
                MyLogger.ddLog(TAG).e("offline open start connect Gatt, mCurGatt is null");
                releaseCurGatt();
                needDirectConnectAddress = null;
                startScanTask();
            }
        } else {
            mOfflineUnlockCallback.onError(5037, "离线开门失败：此门锁还未进行绑定，请先去有网环境下绑定");
        }
    }

    /**
     * Returns 0 on success or a Constants error code. The cache, manager and adapter are created
     * on the first successful call and kept afterwards.
     */
    private int openPrepare(Context context, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MyLogger.ddLog(TAG).e("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }
        // The cache is bound to the phone number seen on the first call. Later calls reuse it even
        // if that number changes.
        if (mACache == null) {
            mACache = ACache.get(context, getPhoneNum());
        }
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLogger.ddLog(TAG).e("initialize BluetoothManager failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        if (mBleAdapter == null) {
            mBleAdapter = mBluetoothManager.getAdapter();
            if (mBleAdapter == null) {
                MyLogger.ddLog(TAG).e("get a BluetoothAdapter failed.");
                return Constants.YD_BLE_INITIALIZE_FAILED;
            }
        }
        // Android's enable() is asynchronous. The 3 s sleep blocks the calling thread, and the
        // adapter may still be off when this returns 0.
        if (!mBleAdapter.isEnabled()) {
            mBleAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }


    /**
     * 离线获取电量
     *
     * @param context          上下文对象
     * @param bleMAC          蓝牙锁 MAC
     * @param uuid            设备unique id
     * @param batteryCallback 回调对象
     */
    public void getBatteryOffline(Context context, String bleMAC, String uuid, YDBleCallback.GeneralCallback batteryCallback) {
        MyLogger.ddLog(TAG).e("call api getBatteryOffline----------");
        mContext = context;
        mBleMac = bleMAC;
        mCurUuid = uuid;
        mIsDirectConnect = true;
        mBatteryCallback = batteryCallback;
        setActionMode(29);
        try {
            // With a live connection the battery is read at once over the current GATT; otherwise
            // the read waits for a new scan and connect.
            if (mCurGatt != null && mIsConnect) {
                offlineReadBattery();
            } else {
                MyLogger.ddLog(TAG).e("entry into getBatteryInfo, bleMAC is:" + bleMAC + "mCurGatt is null");
                releaseCurGatt();
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException exception) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }

    /**
     * Requires mCurGatt to be non-null. A successful read result arrives later through
     * mReadCharacteristic. An immediate read failure is reported once as 5042 and the callback is
     * cleared.
     */
    private void readCharacteristic(String service, String characteristic, YDBleCallback.GeneralCallback callback) {
        mReadCharacteristic = callback;
        BluetoothGattService gattService = mCurGatt.getService(UUID.fromString(service));
        if (gattService == null) {
            for (int i = 0; i < mCurGatt.getServices().size(); i++) {
                MyLogger.ddLog(TAG).d("service:" + mCurGatt.getServices().get(i).getUuid());
            }
            MyLogger.ddLog(TAG).e("not get acmelock service");
            return;
        }
        BluetoothGattCharacteristic batteryCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
        boolean readResult = mCurGatt.readCharacteristic(batteryCharacteristic);
        MyLogger.ddLog(TAG).d("read characteristic readResult: " + readResult);
        if (!readResult) {
            if (mReadCharacteristic != null) {
                mReadCharacteristic.onError(5042, "read characteristic fail");
                mReadCharacteristic = null;
            }
        }
    }

    private void offlineReadBattery() {
        // These are the standard Battery Service and Battery Level characteristic UUIDs.
        readCharacteristic("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... params) {
                try {
                    byte[] data = (byte[]) params[0];
                    // Converts to an unsigned byte: 0x64 gives 100, and 0xFF gives 255 instead of
                    // -1.
                    int battery = data[0] & 0xff;
                    MyLogger.ddLog(TAG).d("lock battery: " + battery);
                    // Only 1..100 is accepted. A reading of 0 or anything above 100 is reported as
                    // an error.
                    if (battery <= 0 || battery > 100) {
                        mBatteryCallback.onError(-1, "获取电量异常");
                    } else {
                        mBatteryCallback.onSuccess(6048, battery + "");
                    }
                } catch (Exception e) {
                    MyLogger.ddLog(TAG).e("e: " + e);
                    mBatteryCallback.onError(-1, e.toString());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                mBatteryCallback.onError(errorCode, message);
            }
        });
    }

    /**
     * 根据BLEKEY的ID修改蓝牙key权限信息
     *
     * @param context                 上下文对象
     * @param bleMAC                 蓝牙锁 MAC
     * @param operation              更新权限标识
     * @param id                     键编号
     * @param permission             权限配置信息
     * @param updateBleKeysCallback 回调对象
     */
    public void updateBleKeys(Context context, String bleMAC, int operation, int id, YDPermission permission,
                              YDBleCallback.GeneralCallback updateBleKeysCallback) {
        MyLogger.ddLog(TAG).e("updateBleKeys()-------------");
        mContext = context;
        mBleMac = bleMAC;
        mIsDirectConnect = true;
        mUpdateBleKeysCallback = updateBleKeysCallback;
        mUpdateBleKeysInfo = new UpdateBlekeyInfo();
        mUpdateBleKeysInfo.setOperation(operation);
        mUpdateBleKeysInfo.setPermission(permission);
        setActionMode(30);

        // The list always holds exactly the one id passed in.
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        if (ids.size() == 0) {
            MyLogger.ddLog(TAG).e("更新数据为null-------------");
            updateBleKeysCallback.onError(5049, "更新蓝牙钥匙失败");
            return;
        }

        // This cast holds because the list was built as an ArrayList.
        mUpdateBleKeysInfo.setIds((ArrayList<Integer>) ids);
        try {
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                // On this path mDevice must be non-null whenever mCurGatt is connected.
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                    if (mIsUseNewProtocol) {
                        // Mode 30 first obtains the challenge code and session key; the update
                        // command needs both.
                        judgeGetChallengeCodeAndSessionKey(30);
                    } else {
                        // 不支持该操作
                        if (mUpdateBleKeysCallback != null) {
                            mUpdateBleKeysCallback.onError(5044, "该门锁不支持该操作");
                        }
                    }
                } else {
                    // A connection to a different lock is only disconnected, not closed, before
                    // rescanning for mBleMac.
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        needDirectConnectAddress = null;
                        startScanTask();
                    }
                }
            } else {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException exception) {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }

    /**
     * Requires mSessionKey and mChallengeCode to be set already. Under the old protocol nothing is
     * sent.
     */
    private void sendUpdateBlekeysCommand() {
        if (mIsUseNewProtocol) {
            byte[] sendData = BleStack.constructUpdateBleKeys(mUpdateBleKeysInfo, mSessionKey, mChallengeCode);
            commonSendData(sendData);
        }
    }

    /**
     * 上传门锁事件到服务器
     */
    private void uploadLockEventToServer(LockEventInfo lockEventInfo) {
        // Fire-and-forget: failures are only logged and never retried or passed to a caller.
        HttpManager.uploadLockEvent(this.mDeviceId, lockEventInfo, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void t) {
                MyLogger.ddLog(TAG).e("uploadLockEvent success");
            }

            @Override
            public void onError(int errorCode, String message) {
                MyLogger.ddLog(TAG).e("uploadLockEvent error code: " + errorCode + ", error: " + message);
            }

            @Override
            public void onWrong(int errorCode, String message) {
                MyLogger.ddLog(TAG).e("uploadLockEvent error onWrong: " + errorCode + ", error: " + message);
            }
        });
    }


    /**
     * 搜索连接超时回调
     */
    private void callbackScanTimeout() {
        // Every non-null generic callback first receives -1 "连接超时". After that, at most one
        // mode-specific callback receives 5039, because each of those branches returns. Mode 28 is
        // offline unlock, 29 offline battery, 34/35 NFC, 32/33 config and 36 pass-through.
        MyLogger.ddLog(TAG).e("callbackScanTimeout mActionMode=" + mActionMode);
        String errorMessage = "连接超时";
        if (mGeneralCallback != null) {
            MyLogger.ddLog(TAG).e("开锁连接超时了，开始回调.");
            mGeneralCallback.onError(-1, errorMessage);
        }

        if (mLongLinkCallback != null) {
            mLongLinkCallback.onError(-1, errorMessage);
        }

        if (mBindMethodCallback != null) {
            mBindMethodCallback.onError(-1, errorMessage);
        }

        if (mOperatePwdCallback != null) {
            mOperatePwdCallback.onError(-1, errorMessage);
        }

        if (mHistoryCallback != null) {
            mHistoryCallback.onError(-1, errorMessage);
        }

        if (mBatteryCallback != null) {
            mBatteryCallback.onError(-1, errorMessage);
        }

        if (mDelBLEKeyCallback != null) {
            mDelBLEKeyCallback.onError(-1, errorMessage);
        }

        if (mOtaCallback != null) {
            mOtaCallback.onError(-1, errorMessage);
        }

        if (mConnectCallback != null) {
            mConnectCallback.onError(-1, errorMessage);
        }

        if (mSeverTimeCallback != null) {
            mSeverTimeCallback.onError(-1, errorMessage);
        }


        if (mOperateFpCallback != null) {
            mOperateFpCallback.onError(-1, errorMessage);
        }
        if (mMasterControlOtaCallback != null) {
            mMasterControlOtaCallback.onError(-1, errorMessage);
        }

        if (mMatchLockCallback != null) {
            MyLogger.ddLog(TAG).e("配置连接门锁超时了，开始回调");
            mMatchLockCallback.onError(-1, errorMessage);
        }

        // The mode check comes first, so mOfflineUnlockCallback gets 5039 only while mode 28 is
        // active.
        if (mActionMode == 28 && mOfflineUnlockCallback != null) {
            MyLogger.ddLog(TAG).e("离线开门连接门锁超时了，开始回调");
            mOfflineUnlockCallback.onError(5039, "离线开门连接超时");
            return;
        } else if (mActionMode == 29) {
            if (mBatteryCallback != null) {
                MyLogger.ddLog(TAG).e("离线获取电量超时了，开始回调");
                mBatteryCallback.onError(5039, "离线获取电量连接超时");
                return;
            }
        }
        // mOperateNFCCallback is notified only in modes 34 or 35, even if it is set during another
        // mode.
        if (mOperateNFCCallback != null && (mActionMode == 35 || mActionMode == 34)) {

            MyLogger.ddLog(TAG).e("nfc操作连接超时.");
            mOperateNFCCallback.onError(5039, "nfc操作连接超时");
            return;
        }
        // mConfigCallback is notified only in modes 32 or 33.
        if (mConfigCallback != null && (mActionMode == 33 || mActionMode == 32)) {
            MyLogger.ddLog(TAG).e("配置操作连接超时.");
            mConfigCallback.onError(5039, "配置操作连接超时");
            return;
        }
        if (mActionMode == 36 && mPassThroughWorker != null) {
            MyLogger.ddLog(TAG).e("透传指令操作连接超时.");
            mPassThroughWorker.onError(5039, "透传指令操作连接超时");
            return;
        }
        // For modes 1 and 17, a "device not found" connection log is sent to the server, but only
        // if the unlock has not already succeeded. The upload is posted to mHandler.
        if (mActionMode == 1 || mActionMode == 17) {
            if (!mOpenLockIsSuccess) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.ddLog(TAG).i("connectionLog - 未找到设备  -  actionMode = 1");
                        // Passes status 3 together with the current mConnectTimes2 count.
                        mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0, "未找到设备", new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... params) {
                                // Both connection counters are reset only after the log upload
                                // succeeds. On error they keep counting.
                                mConnectTimes = 0;
                                mConnectTimes2 = 0;

                                Log.i("connectionLog", "未找到设备 -- onSuccess -  actionMode = 1");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.i("connectionLog", "未找到设备 -- onError " + errorCode + " " + message + " -  actionMode = 1");
                            }

                            @Override
                            public void onWrong(String message) {
                                Log.i("connectionLog", "未找到设备 -- onWrong -  actionMode = 1");
                            }
                        });
                    }
                });

            }

        }

    }
}
