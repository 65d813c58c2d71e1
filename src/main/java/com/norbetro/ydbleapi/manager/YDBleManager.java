package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备管理器，包括多个设备的扫描和连接
 */

public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = YDBleManager.class.getSimpleName();
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;
    public Context mContext = null;
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.matchLockCallback mMatchLockCallback = null;
    private YDBleCallback.GeneralCallback mBatteryCallback = null;
    private YDBleCallback.GeneralCallback mDelBLEKeyCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;
    private YDBleCallback.GeneralCallback mConnectCallback = null;
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;
    private YDBleCallback.GeneralCallback mSeverTimeCallback = null;
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mQuitOtaModeCallback = null;
    private YDBleCallback.GeneralCallback mOfflineUnlockCallback = null;
    private YDBleCallback.GeneralCallback mUpdateBleKeysCallback = null;
    private YDBleCallback.GeneralCallback mReadCharacteristic = null;
    private YDBleCallback.GeneralCallback mSyncLockVersionCallback = null;
    private YDBleCallback.GeneralCallback mConfigCallback = null;
    private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;

    private static final int BLE_CONNECT_STATE_IDLE = 0;

    private static final int BLE_CONNECT_STATE_CONNECTED = 1;

    private static final int BLE_CONNECT_STATE_DISCONNECTED = 2;
    private int mBleConnectState = BLE_CONNECT_STATE_IDLE;

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    private int mActionMode = 0;


    private boolean mIsUseNewProtocol;// 是否使用新协议进行交互
    private BluetoothDevice mDevice = null;
    private int mConnectTimes = 0;
    private int mConnectTimes2 = 0;

    private static final int OPEN_TYPE_MANUAL = 1;

    public String mEncryptKey;

    private static HttpMethod mHttpMethod = new HttpMethod();

    private static DeviceInfoManager mDeviceInfoManger;

    private boolean mIsGetPasswordFromServer;


    public String mDeviceId = "";//服务器返回数据的device—id
    private static final int TASK_SCAN_BLE_PERIOD = 3000;
    private static final int TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY = 30000;
    private static final int MSG_SCAN_BLE_DEVICE = 100;
    private static final int MSG_STOP_SCAN_BLE_DEVICE = 101;
    private static final int MSG_SCAN_BLE_TIMEOUT = 102;
    private static final int MSG_GET_BLE_KEY_FROM_SERVER = 103;
    private static final int MSG_OPEN_LOCK_TIMEOUT = 104;
    private static final int MSG_CONNECT_TIMEOUT = 105;
    private static final int MSG_GET_SESSION_KEY_FROM_SERVER = 106;
    private static final int MSG_CHECK_ACK_SEND_SUCCESS = 107;

    private static final int MSG_SEND_FINGERPRINT_ORIGINAL_TEMPLATE_DATA = 108;
    private static final int MSG_SCAN_BLE_CHECK_RESULT = 109;
    private static final int MSG_SEND_MASTER_CONTROL_OTA_ORIGINAL_DATA = 110;
    private static final int MSG_DISCOVER_SERVER_AGAIN = 113;
    private static final int MSG_DISCOVER_SERVER_AGAIN_TIMEOUT = 114;

    /**
     * 直连后的第二次扫描
     */
    private static final int MSG_SCAN_BLE_DIRECT_CONNECT_SECOND = 129;
    private static final int MSG_BLE_DIRECT_CONNECT_AFTER_SCAN = 130;
    private static final int MSG_CHECK_ACK_SEND = 140;

    private String mChallengeCode;
    private String mAccessToken;
    private boolean mIsScanBluetoothDevice;
    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<ScanDeviceInfo>();
    private String mCurUuid = "";//当前连接的设备uuid
    private String mCurTranskey = "";

    private int mBleKeyUsed = 0;
    private String mBleAddress = "";
    private BleKeyInfo mBleKey;
    private int mBleKeyId;
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();

    private BleKeyInfo mCacheBleKeyInfo;

    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();
    private ArrayList<WarnHistoryInfo> mWarnHistory = new ArrayList<WarnHistoryInfo>();

    private List<Integer> mPwdIdList = new ArrayList<Integer>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<LockPasswordInfo>();
    private ArrayList<LockPasswordInfo> mServerPasswordList = new ArrayList<>();
    private List<Integer> mNFCIdList = new ArrayList<Integer>();
    private ArrayList<LockNFCInfo> mLocalNFCList = new ArrayList<LockNFCInfo>();
    private List<Integer> mFingerPrintIdList = new ArrayList<>();
    private ArrayList<FingerPrintInfo> mFingerPrintList = new ArrayList<FingerPrintInfo>();
    private static int mPwdId;
    private static int mAddFingerprintType = 1;
    private static int mUpdateFingerprintType = 1;
    private static int mUpdatePwdType = 0;
    private FingerPrintInfo mFingerPrintInfo;
    private LockPasswordInfo mPwd = null;
    private long mHistoryLatestTime = 0;
    private boolean mForceDelPwd = false;
    private String mOTaFilePath = "";
    private String mCenterOtaFilePath = "";
    private String mOTAVersion = "";
    private int mOTAType = 6;
    private OTAInfo mOTAInfo;
    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;
    private int mFingerprintTemplateSingleLength = 0;
    private int mFingerprintTemplateSingleCount = 0;
    private long mRspStamp = 0;
    private static int mSeqIdAddPwd = -1;
    private static int mSeqIdUpdatePwd = -1;
    private static int mSeqIdDeletePwd = -1;
    private static int mSeqIdAddBlekey = -1;
    private static int mSeqIdSetConfig = -1;
    private static int mSeqIdDeleteFp = -1;
    private static int mSeqIdUpdateFp = -1;
    private static int mHistoryNum = -1;
    private BluetoothGattCharacteristic mUartROCharatoristic = null;

    private boolean mIsConnect = false;
    private boolean sendAckSuccess = false;
    private BluetoothDevice mBluetoothDevice = null;
    private boolean mIsGettingTemplate = false;
    private int mMasterControlOtaSingleCount = 0;
    private int mMasterControlOtaSingleLength = 0;
    private int mMasterControlOtaStatus = 0;
    private String mAppHeader = "";
    private boolean mBleOtaDisconnect = false;
    /**
     * 是否接收过删除历史记录的command
     */
    private boolean isReceiverDelHistoryCommand = false;

    private String mLockModel = "";

    private int mCacheBleUsed = 2;
    private static String mAddFingerprintBindUser = "";
    private int otaSendTimes = 0;
    /**
     * 20 bytes is the usable payload of the default 23-byte ATT MTU.
     */
    private int mMtu = 20;
    private int mSyncHistoryType = 1;
    private long mOpenLockStartTime = 0;

    public void setOtaSendTimes(int otaSendTimes){
        this.otaSendTimes = otaSendTimes;
    }

    private ACache mACache;
    private String mBleMac;//服务器返回数据的ble mac 地址
    public static final String CONFIG_MODEL = "d9d90a";
    public static final String NORMAL_MODEL = "000000";
    public static final String OTA_MODEL = "15300a";
    /**
     * 单包最大条目数
     */
    public static int MAX_PACKET_ITEM_NUM = 40;
    public static final int BLE_GAP_AD_TYPE_CONFIG = 0xFF;
    private static final int BLE_LOWEST_ADD_DEVICE_RSSI = -95;

    private static final int BLE_PWD_MANAGE_TYPE_ADD = 1;
    private static final int BLE_PWD_MANAGE_TYPE_DEL = 2;
    private static final int BLE_PWD_MANAGE_TYPE_UPDATE = 3;
    //蓝牙服务的Uart Service
    private BluetoothGattService mUartService;
    /**
     * 是否是第一次断开
     */
    private boolean mIsFirstDisconnect;
    /**
     * 发现服务是否超时
     */
    private boolean mDiscoverServerTimeout;
    /**
     * 是否是直连
     */
    private boolean mIsDirectConnect;
    private UpdateBlekeyInfo mUpdateBleKeysInfo;

    /**
     * 连接状态检查周期
     */
    private static final int CONNECT_STATUS_CHECK_PERIOD = 8000;


    private LockConfigInfo mLockConfig;

    private byte[] mSendData;
    private int mOffset;
    private int mMasterControlOtaOffset;
    private int mMasterControlOtaTotalLength;
    /**
     * 是否是OTA时候发送指令
     */
    private boolean mIsOTASendingData;
    PassThroughWorker mPassThroughWorker;
    private int mFingerprintTemplateTotalLength;
    private String mFingerprintTemplatePath;
    private int mFingerprintTemplateLength;
    private int mFingerprintTemplateCRC;
    private int mFpTemplateOffset;
    private int mFpTemplateTotalLength;
    private String mCurtransSecretKey;
    private boolean mIsSessionKey;
    private String mSessionKey;
    private static int mDeleteFingerprintId;
    private boolean mGetLockVersionCallBackFail;
    private boolean mOpenLockIsSuccess = false;

    private static YDBleManager instance = null;

    /**
     * A Handler built without a Looper binds to the thread that creates the singleton, so the
     * first getInstance() call must come from a thread with a Looper, and every case below runs on
     * that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SCAN_BLE_DEVICE:
                    startScan();
                    break;
                case MSG_STOP_SCAN_BLE_DEVICE:
                    // The scan is stopped and the periodic scan task cancelled before the timeout
                    // is reported, so a caller reacting to the callback starts from an idle
                    // scanner.
                    stopScan();
                    stopScanTask();
                    MyLogger.ddLog(TAG).e("MSG_STOP_SCAN_BLE_DEVICE走了");
                    callbackScanTimeout();
                    break;
                case MSG_SCAN_BLE_TIMEOUT:
                    MyLogger.ddLog(TAG).e("MSG_SCAN_BLE_TIMEOUT走了");
                    // Unlike MSG_STOP_SCAN_BLE_DEVICE, this leaves the periodic scan task running
                    // and only evaluates what has been found so far.
                    stopScan();
                    checkScanResult();
                    break;
                case MSG_GET_BLE_KEY_FROM_SERVER:
                    checkAndResetBleKey(mContext, mCurUuid);
                    break;
                case MSG_OPEN_LOCK_TIMEOUT:
                    // Acts only while still unconnected in action mode 1; after a connection the
                    // timeout is ignored.
                    if (!mIsConnect && mActionMode == 1) {
                        stopConnect();
                        if (mGeneralCallback != null) {
                            mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                        }
                        // Cleared even when it was null, so the connect-failure error reaches a
                        // given callback at most once.
                        mGeneralCallback = null;
                    }
                    // Drops any further queued timeouts so a late duplicate cannot fail a later
                    // attempt.
                    mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
                    break;
                case MSG_CONNECT_TIMEOUT:
                    checkConnectStatus();
                    break;
                case MSG_GET_SESSION_KEY_FROM_SERVER:
                    getSessionKeyFromServer(1, mChallengeCode);
                    break;
                case MSG_CHECK_ACK_SEND_SUCCESS:
                    // The command is handled only if the ACK flag is still set when this message
                    // is dispatched; otherwise it is dropped without any callback.
                    if (sendAckSuccess) {
                        handleCommand((BleCommand) message.obj);
                    }
                    break;
                case MSG_SEND_FINGERPRINT_ORIGINAL_TEMPLATE_DATA:
                    // Each message sends one chunk and spends one count; once the count reaches 0
                    // nothing more is sent, so the count and chunk length must be set before the
                    // first message is posted.
                    if (mFingerprintTemplateSingleCount > 0) {
                        sendSingleFPTemplateData(mFingerprintTemplateSingleLength);
                        mFingerprintTemplateSingleCount--;
                    }
                    break;
                case MSG_SCAN_BLE_CHECK_RESULT:
                    stopScan();
                    checkScanResult();
                    MyLogger.ddLog(TAG).e("MSG_SCAN_BLE_CHECK_RESULT走了");
                    break;
                case MSG_SEND_MASTER_CONTROL_OTA_ORIGINAL_DATA:
                    MyLogger.ddLog(TAG).i("需要传递的次数mMasterControlOtaSingleCount：" + mMasterControlOtaSingleCount);
                    // Same chunk-per-message scheme as the fingerprint template: one chunk per
                    // message until the count is spent.
                    if (mMasterControlOtaSingleCount > 0) {
                        sendSingleMasterControlOtaData(mMasterControlOtaSingleLength);
                        mMasterControlOtaSingleCount--;
                    }
                    break;
                case MSG_DISCOVER_SERVER_AGAIN:
                    MyLogger.ddLog(TAG).d("MSG_DISCOVER_SERVER-------code: " + message.what + ", mCurGatt: "
                            + String.valueOf(mCurGatt));
                    // The GATT may have been released while this message waited, so service
                    // discovery is retried only if one is still held.
                    if (mCurGatt != null) {
                        mCurGatt.discoverServices();
                    }
                    break;
                case MSG_DISCOVER_SERVER_AGAIN_TIMEOUT:
                    // Both flags are set before stopConnect() so the disconnect handling it
                    // triggers can tell this timeout apart from an ordinary disconnect.
                    mDiscoverServerTimeout = true;
                    mIsFirstDisconnect = true;
                    stopConnect();
                    // The second connect attempt starts 5000 ms after the forced disconnect.
                    mHandler.sendEmptyMessageDelayed(MSG_SCAN_BLE_DIRECT_CONNECT_SECOND, 5000);
                    break;
                case MSG_SCAN_BLE_DIRECT_CONNECT_SECOND:
                    resetConnectBluetoothDevice();
                    break;
                case MSG_BLE_DIRECT_CONNECT_AFTER_SCAN:
                    // The previous GATT is released before scanning again so the new connection
                    // does not share it.
                    releaseCurGatt();
                    startScanTask();
                    break;
                case MSG_CHECK_ACK_SEND:
                    // 等待ACK发送成功，未成功时每100ms重试一次，arg1为剩余次数
                    if (message.arg1 > 0) {
                        if (sendAckSuccess) {
                            // A fresh Message is built each time because a dispatched Message is
                            // recycled by the Looper and cannot be sent again; obj (the command)
                            // is carried along.
                            Message successMessage = new Message();
                            successMessage.what = MSG_CHECK_ACK_SEND_SUCCESS;
                            successMessage.obj = message.obj;
                            mHandler.sendMessage(successMessage);
                        } else {
                            Message retryMessage = new Message();
                            retryMessage.what = MSG_CHECK_ACK_SEND;
                            // For example, arg1 = 10 polls for roughly 1 second; when it reaches 0
                            // polling stops silently and the command is never handled.
                            retryMessage.arg1 = message.arg1 - 1;
                            retryMessage.obj = message.obj;
                            mHandler.sendMessageDelayed(retryMessage, 100);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private YDBleManager() {
    }

    /**
     * Lazily creates the single shared instance; its creating thread also fixes the Looper used by
     * mHandler.
     */
    public static YDBleManager getInstance() {
        if (instance == null) {
            synchronized (YDBleManager.class) {
                if (instance == null) {
                    instance = new YDBleManager();
                }
            }
        }
        return instance;
    }

    private String mPhoneNum;
    private String mUserName;
    /**
     * 是否不扫描直接连接
     */
    private boolean mNotScanConnect;
    private String needDirectConnectAddress;


    /**
     * Device initialize
     * To storage cached data, you need pass a valid context parameter.
     * Before you call any other API
     * you must call this method to check if this device
     * support ble or not.
     * Call this function will verify if your uuid is valid
     */
    @Deprecated
    private int initialize(Context context, String uuid, String model, String version) {
        MyLogger.getLogger().start();
        // Context, uuid and model are stored before validation, so they are overwritten even when
        // this call fails.
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mLockModel = model;
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MyLogger.ddLog(TAG).e("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }
        MyLogger.ddLog(TAG).e("initialize uuid is: " + uuid);
        MyLogger.ddLog(TAG).e("initialize phone is: " + getPhoneNum());
        mIsUseNewProtocol = DingUtils.getIsUseNewProtocol(model, version);
        mIsDirectConnect = false;
        MyLogger.ddLog(TAG).e("initialize mIsUseNewProtocol is: " + mIsUseNewProtocol);
        // The encryption key request is issued before the Bluetooth checks, so it runs even if a
        // later step returns an error.
        fetchEncryptKeyFromServer(context, uuid);
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        // Manager and adapter are looked up only once and kept for later calls.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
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
        if (!mBleAdapter.isEnabled()) {
            // enable() only requests the adapter to turn on; the 3000 ms sleep blocks the calling
            // thread to give it time, and 0 is returned without re-checking isEnabled().
            mBleAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MyLogger.ddLog(TAG).e("initialize scanner successful.");
        return 0;
    }

    /**
     * Device initialize
     * To storage cached data, you need pass a valid context parameter.
     * Before you call any other API
     * you must call this method to check if this device
     * support ble or not.
     * Call this function will verify if your uuid is valid
     */
    public int initialize(Context context, String uuid, String mac, String deviceId, String model, String version) {
        MyLogger.getLogger().start();
        // Fields are assigned before validation, so a rejected call still replaces the uuid,
        // device id, MAC and model of the previous lock.
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mDeviceId = deviceId;
        this.mBleMac = mac;
        this.mLockModel = model;
        MyLogger.ddLog(TAG).e("initialize uuid is: " + uuid);
        MyLogger.ddLog(TAG).e("initialize phone is: " + getPhoneNum());
        MyLogger.ddLog(TAG).e("initialize deviceId is: " + mDeviceId);
        MyLogger.ddLog(TAG)
                .i("this hash :" + this.toString());
        MyLogger.ddLog(TAG)
                .i("this bleVersion :" + version);
        MyLogger.ddLog(TAG)
                .i("this bleMac :" + mac);
        MyLogger.ddLog(TAG)
                .i("this sdk " + getSdkVersion());
        if (TextUtils.isEmpty(uuid)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(mac)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(mDeviceId)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (TextUtils.isEmpty(mAccessToken)) {
            return Constants.YD_BLE_INITIALIZE_FAILED;
        }
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MyLogger.ddLog(TAG).e("device not support ble.");
            return Constants.YD_BLE_ERROR_CODE_UNSUPPORTED_BLE;
        }
        mIsUseNewProtocol = DingUtils.getIsUseNewProtocol(model, version);
        mIsDirectConnect = false;
        MyLogger.ddLog(TAG).e("initialize mIsUseNewProtocol is: " + mIsUseNewProtocol);
        mDeviceInfoManger = DeviceInfoManager.getInstance(mContext);
        // Clears the transfer key left from any earlier lock before a new encryption key is
        // fetched.
        mCurTranskey = "";
        fetchEncryptKeyFromServer(context,uuid);
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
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
        if (!mBleAdapter.isEnabled()) {
            // Same blocking 3000 ms wait as the older overload; the result of enable() is not
            // re-checked.
            mBleAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Drops any GATT held from an earlier session so the next connection starts fresh.
        releaseCurGatt();
        MyLogger.ddLog(TAG).e("initialize scanner successful.BleAdapter is empty?" + (mBleAdapter == null));
        return 0;
    }

    private void setActionMode(int mode) {
        MyLogger.ddLog(TAG).i("setActionMode: " + mode);
        mActionMode = mode;
    }

    /**
     * Starts binding by scanning in action mode 7; the callback is kept until the bind flow
     * reports back.
     */
    public void bindLock2User(Context context, String uuid, YDBleCallback.BindLockCallback callback) {
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mBindMethodCallback = callback;
        // Clears a direct-connect address left from an earlier call so it does not apply to this
        // bind.
        needDirectConnectAddress = null;
        setActionMode(7);
        startScanTask();
    }

}
