package com.norbetro.ydbleapi.manager;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.google.gson.Gson;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.BleKeyPermission;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.SessionKeyInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.CacheLockInfo;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.TransSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.httpclient.HttpUrl;
import com.norbetro.ydbleapi.security.Base64;
import com.norbetro.ydbleapi.stack.BleCmdAutoDecryptRet;
import com.norbetro.ydbleapi.stack.BleCmdBatteryRet;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRawRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRet;
import com.norbetro.ydbleapi.stack.BleCmdRequestConfigRet;
import com.norbetro.ydbleapi.stack.BleCmdSendUuidRet;
import com.norbetro.ydbleapi.stack.BleCmdSignErrorRet;
import com.norbetro.ydbleapi.stack.BleCmdUnlockRet;
import com.norbetro.ydbleapi.stack.BleCmdUuidRet;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MainTaskExecutor;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

/**
 * 设备管理器，包括多个设备的扫描和连接
 *
 * The manager itself is the LE scan callback, so startLeScan(this) and stopLeScan(this) must be
 * given this same instance.
 *
 * Handles replies from the lock for one current device, identified by mCurUuid, mCurTranskey and
 * the session fields. mPwdId, mUpdatePwdType and mDeviceInfoManger are static, so every instance
 * shares them.
 *
 * BLE command dispatcher for one lock session. Most state lives in instance fields, but
 * mDeviceInfoManger, mHttpMethod, mPwdId, mUpdatePwdType, mAddFingerprintType and mHistoryNum are
 * static and shared by every instance.
 *
 * Keeps the state of one lock session at a time: one gatt, one uuid, one action mode. Starting a
 * second session overwrites the first.
 *
 * 说明： 扫描并连接设备蓝牙的 方法
 *
 * Holds the state of one lock operation at a time. Every public call overwrites the shared fields
 * (context, uuid, mac, callbacks), so results always go to the callback of the most recent call.
 *
 * Lock client for passwords and door history. Each public call stores its arguments in fields,
 * sets an action mode, then reuses the open GATT link if it points at mBleMac, or otherwise scans.
 *
 * Holds one current lock connection and one set of per-action fields, which every public call
 * overwrites. A new call replaces the previous call's uuid, MAC and callback, so only one action
 * can be in progress at a time.
 *
 * 门锁ble连接Manager
 *
 * Holds the state of one lock session: target MAC, GATT, keys and the pending action mode.
 * judgeGetChallengeCodeAndSessionKey dispatches on that mode once the session credentials exist.
 *
 * 智能锁sdk对外接口类
 *
 * This class manages one current GATT connection to a lock. It enables notifications on the UART
 * rx characteristic and writes requests to the UART write characteristic, one chunk after another
 * as each write completes.
 */

@SuppressWarnings("all")
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = YDBleManager.class.getSimpleName();
    /**
     * 蓝牙管理对象
     */
    private BluetoothManager mBluetoothManager = null;
    /**
     * 系统蓝牙适配器
     *
     * 蓝牙适配器对象
     */
    private BluetoothAdapter mBleAdapter = null;
    /**
     * 当前gatt对象
     */
    private BluetoothGatt mCurGatt = null;
    /**
     * 上下文
     */
    public Context mContext = null;
    /**
     * 绑定锁回调方法对象
     */
    // 用户绑定回调
    //绑定锁的 callback
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    /**
     * 普通打开锁回调方法对象
     */
    //开锁 callback
    //通用回调
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    /**
     * 密码回调方法对象
     */
    //密码操作回调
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
    // 电量回调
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
    //校时回调
    private YDBleCallback.GeneralCallback mServerTimeCallback = null;
    /**
     * 指纹操作的回调方法对象
     */
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    /**
     * 主控OTA的回调方法对象
     */
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mQuitOtaModeCallback = null;
    /**
     * 离线开门的回调方法对象
     */
    //离线开锁 callback
    private YDBleCallback.GeneralCallback mOfflineUnlockCallback = null;
    private YDBleCallback.GeneralCallback mUpdateBleKeysCallback = null;
    private YDBleCallback.GeneralCallback mReadCharacteristicCallback = null;
    private YDBleCallback.GeneralCallback mSyncLockVersionCallback = null;
    private YDBleCallback.GeneralCallback mConfigCallback = null;
    private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;

    private static final int BLE_CONNECT_STATE_IDLE = 0;

    private static final int BLE_CONNECT_STATE_CONNECTED = 1;

    private static final int BLE_CONNECT_STATE_DISCONNECTED = 2;
    // 蓝牙连接状态
    private int mBleConnectState = BLE_CONNECT_STATE_IDLE;

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * 28 routes unlock results to mOfflineUnlockCallback, and 16 makes onLeScan look for an OTA
     * target. The other listed modes connect directly to mBleMac.
     *
     * 默认值为0，不走分支
     *
     * 当前动作
     *
     * Selects which listener receives connection success, failure and disconnect events. It must
     * be set before connecting, or events go to the wrong callback.
     */
    // 动作模式设置
    //蓝牙连接操作模式
    private int mActionMode = 0;


    //是否使用新通信协议
    // 是否是新版协议，部分是旧版协议
    // 标记当前锁是否使用新协议
    private boolean mIsUseNewProtocol;// 是否使用新协议进行交互
    /**
     * 连接的设备
     */
    private BluetoothDevice mDevice = null;
    /**
     * 连接次数
     */
    //设备open-连接 失败尝试的 次数
    private int mConnectTimes = 0;
    /**
     * Passed as the attempt count in connection logs and reset together with mConnectTimes.
     *
     * 连接次数
     */
    //上传日志专用次数
    private int mLogConnectTimes = 0;

    private static final int OPEN_TYPE_MANUAL = 1;

    /**
     * 加密key
     *
     * Key used to CBC-decrypt the secrets and tokens returned by the server. It must be set before
     * any of those responses arrive, or decryption throws and the result is dropped.
     */
    public String mEncryptKey;

    /**
     * Static, so every manager instance shares this HTTP helper.
     *
     * Static, so all instances share one HttpMethod. mDeviceInfoManger is static as well and must
     * be assigned before a key is fetched or reset.
     *
     * Static, so one HttpMethod is shared by every YDBleManager instance.
     */
    private static HttpMethod mHttpMethod = new HttpMethod();

    /**
     * Static and called without a null check in openLock, so it must be assigned before openLock
     * runs.
     */
    private static DeviceInfoManager mDeviceInfoManger;

    private boolean mIsGetPasswordFromServer;


    // 设备id
    //锁在服务器的Id
    // 锁上报的设备id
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

    //锁返回的随机数
    //安全校验码
    private String mChallengeCode;
    private String mAccessToken;
    // 用户判断是否已经直连设备是否已经扫描到设备(针对直连)
    private boolean mIsScanBluetoothDevice;
    /**
     * 扫描到的附近蓝牙设备
     */
    //扫描到的设备列表
    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<ScanDeviceInfo>();
    /**
     * 当前设备uuid
     */
    //设备uuid
    //正在连接的设备的apn 和 transkey
    //当前连接的锁的uuid
    private String mCurUuid = "";//当前连接的设备uuid
    //设备transkey
    //当前连接的锁的配置key
    private String mCurTranskey = "";

    /**
     * Copied from mBleKey.getUsed() each time a key is fetched or reset.
     */
    //是否使用过
    private int mBleKeyUsed = 0;
    private String mBleAddress = "";
    private BleKeyInfo mBleKey;
    private int mBleKeyId;
    // blekeyid列表
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<Integer>();

    //缓存blekey，用于离线开门
    // BLE KEY
    private BleKeyInfo mCacheBleKeyInfo;

    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<OpenDoorHistoryInfo>();
    private ArrayList<WarnHistoryInfo> mWarnHistory = new ArrayList<WarnHistoryInfo>();

    private List<Integer> mPwdIdList = new ArrayList<Integer>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<LockPasswordInfo>();
    //服务器返回的密码列表
    private ArrayList<LockPasswordInfo> mServerPasswordList = new ArrayList<>();
    //NFC卡相关
    private List<Integer> mNFCIdList = new ArrayList<Integer>();
    /**
     * NFC数据列表
     */
    private ArrayList<LockNFCInfo> mLocalNFCList = new ArrayList<LockNFCInfo>();
    //指纹相关
    private List<Integer> mFingerPrintIdList = new ArrayList<>();
    private ArrayList<FingerPrintInfo> mFingerPrintList = new ArrayList<FingerPrintInfo>();
    /**
     * Static like mHistoryNum, so a later call on any instance overwrites the id and type held by
     * an earlier one.
     */
    private static int mPwdId;
    /**
     * 1 means save the enrolled print directly, and 2 means fetch its template from the lock
     * first.
     */
    private static int mAddFingerprintType = 1;
    private static int mUpdateFingerprintType = 1;
    private static int mUpdatePwdType = 0;
    private FingerPrintInfo mFingerPrintInfo;
    private LockPasswordInfo mPwd = null;
    /**
     * Milliseconds; 0 means no known latest history time.
     *
     * 服务器最新历史记录时间，单位毫秒
     *
     * Epoch milliseconds. 0 means no history, and time sync then falls back to a fixed start date.
     */
    private long mHistoryLatestTime = 0;
    private boolean mForceDelPwd = false;
    private String mOtaFilePath = "";
    private String mCenterOtaFilePath = "";
    private String mOTAVersion = "";
    private int mOTAType = 6;
    //  整包升级OTA信息
    private OTAInfo mOTAInfo;
    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;
    private int mFingerprintTemplateSingleLength = 0;
    //  指纹传输计数器
    private int mFingerprintTemplateSingleCount = 0;
    private long mRspStamp = 0;
    private static int mSeqIdAddPwd = -1;
    private static int mSeqIdUpdatePwd = -1;
    private static int mSeqIdDeletePwd = -1;
    /**
     * These are static, so they are shared by all instances. Each starts at -1.
     *
     * Static, so shared by all instances. Each stays -1 until a response command of its type is
     * sent.
     */
    private static int mSeqIdAddBlekey = -1;
    /**
     * Static, so it is shared by every instance; -1 until sendSetConfig stores a sequence id.
     */
    private static int mSeqIdSetConfig = -1;
    private static int mSeqIdDeleteFp = -1;
    private static int mSeqIdUpdateFp = -1;
    /**
     * Static, so it is shared by every instance. Reset to -1 each time a delete-history command is
     * built.
     */
    //历史记录的次数
    private static int mHistoryNum = -1;
    private BluetoothGattCharacteristic mUartWriteCharacteristic = null;

    private boolean mIsConnect = false;
    private boolean sendAckSuccess = false;
    // 发起请求蓝牙设备
    private BluetoothDevice mBluetoothDevice = null;
    private boolean mIsGettingTemplate = false;
    //  新协议分包数据计数器
    private int mMasterControlOtaSingleCount = 0;
    private int mMasterControlOtaSingleLength = 0;
    private int mMasterControlOtaStatus = 0;
    private String mAppHeader = "";
    private boolean mBleOtaDisconnect = false;
    /**
     * 是否接收过删除历史记录的command
     */
    private boolean isReceiverDelHistoryCommand = false;

    //保存搜索到的锁型号，判断是否调用setmtu接口
    private String mLockModel = "";

    /**
     * Starts at 2, so offline unlock uses the server-created key unless this is set to 1.
     *
     * 缓存的蓝牙key的使用状态
     */
    private int mCacheBleUsed = 2;
    /**
     * Static, so this value and the update type below are shared by every instance.
     */
    //  添加指纹指定绑定用户
    private static String mAddFingerprintBindUser = "";
    private int otaSendTimes = 0;
    /**
     * 20 bytes is the usable payload of the default 23-byte ATT MTU.
     *
     * Payload bytes per written chunk. 20 is the default ATT MTU of 23 minus the 3-byte ATT
     * header.
     *
     * 20 is the payload of the default 23 byte MTU; onMtuChanged replaces it.
     */
    private int mMtu = 20;
    //同步历史记录的类型
    private int mSyncHistoryType = 1;
    private long mOpenLockStartTime = 0;

    public void setOtaSendTimes(int otaSendTimes){
        this.otaSendTimes = otaSendTimes;
    }

    private ACache mACache;
    /**
     * 蓝牙锁 MAC地址
     */
    //要连接的设备的蓝牙mac
    private String mBleMac;//服务器返回数据的ble mac 地址
    public static final String CONFIG_MODEL = "d9d90a";
    public static final String NORMAL_MODEL = "000000";
    public static final String OTA_MODEL = "15300a";
    /**
     * 单包最大条目数
     *
     * A first history packet reporting exactly this many remaining records makes mode 6 request a
     * further batch.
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
    //是否为连接断开后的第一次重连
    // 标记蓝牙是否是连接之后第一次断开
    private boolean mIsFirstDisconnect;
    /**
     * 发现服务是否超时
     */
    private boolean mDiscoverServerTimeout;
    /**
     * 是否是直连
     */
    //用于判断是否直连蓝牙
    //是不是直连（非扫描）
    private boolean mIsDirectConnect;
    private UpdateBlekeyInfo mUpdateBleKeysInfo;

    /**
     * 连接状态检查周期
     */
    private static final int CONNECT_STATUS_CHECK_PERIOD = 8000;


    private LockConfigInfo mLockConfig;

    private byte[] mSendData;
    // 分包发送时已发送的字节数
    private int mOffset;
    //  整包升级中心ota偏移量
    private int mMasterControlOtaOffset;
    //  整包升级整包的长度
    private int mMasterControlOtaTotalLength;
    /**
     * 是否是OTA时候发送指令
     */
    private boolean mIsOTASendingData;
    PassThroughWorker mPassThroughWorker;
    /**
     * 指纹模板文件长度
     */
    //  上传的指纹模板总长度
    private int mFingerprintTemplateTotalLength;
    /**
     * 指纹模板文件地址
     */
    //  指纹模板
    private String mFingerprintTemplatePath;
    //  实际上传的指纹模板长度
    private int mFingerprintTemplateLength;
    private int mFingerprintTemplateCRC;
    private int mFpTemplateOffset;
    private int mFpTemplateTotalLength;
    private String mCurtransSecretKey;
    private boolean mIsSessionKey;
    private String mSessionKey;
    /**
     * Static, so the value is shared by every instance, as are the other static fields below.
     */
    private static int mDeleteFingerprintId;
    private boolean mGetLockVersionCallBackFail;
    /**
     * 开锁是否成功
     */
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
                            + mCurGatt);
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

    //对方的手机号
    private String mPhoneNum;
    //用户名
    private String mUserName;
    /**
     * 是否不扫描直接连接
     */
    //是否直接连接不扫描
    // 断开重连时，忽略重连是否扫描到设备，是否之前已经回调了UI
    private boolean mNotScanConnect;
    // 需要进行直连的设备(针对非直连)
    //直接连接的mac 地址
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

    // 用户静默绑定
    private void silenceBindLock2User(Context context, String address, String uuid, YDBleCallback.BindLockCallback bindMethodCallback) {
        mContext = context;
        mBleMac = address;
        // Direct connect with a null pending address makes checkScanResult() connect to the
        // scanned device. Action mode 12 selects the silent-bind branch of doSendReq().
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mBindMethodCallback = bindMethodCallback;
        needDirectConnectAddress = null;
        setActionMode(12);
        startScanTask();
    }

    /**
     * 发送授权码
     */
    public void sendBleKey2User(Context context,String uuid,String phoneNum, String clsid,YDPermission perm,final YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).e("call api sendBleKey2User-------------");
        mContext = context;
        this.mCurUuid = uuid;
        this.mPhoneNum = phoneNum;
        // Permissions are sent to the server as a JSON string.
        String permStr = new Gson().toJson(perm);
        mHttpMethod.authorizeBleKey2User(mContext,uuid,phoneNum, clsid,permStr,new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                callback.onSuccess();
            }

            @Override
            public void onWrong(String msg) {
                callback.onError(-1, msg);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }
    /**
     * 开始扫描任务
     */
    private void startScanTask() {
        MyLogger.ddLog(TAG).i("-----------------开启扫描任务------------------");
        mScanDeviceList.clear();
        // Every scan looks for its target afresh: calls that scan without direct connect (e.g.
        // delPasswordOfLock) would otherwise connect to the device an earlier scan found.
        mIsScanBluetoothDevice = false;
        if (mIsDirectConnect) {
            mHandler.sendEmptyMessage(MSG_SCAN_BLE_DEVICE);
        } else {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            // A TimerTask cannot be scheduled twice, so a fresh one is built on every start.
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_SCAN_BLE_DEVICE);
                    }

                }
            };
            // Without direct connect, message 100 repeats every 3000 ms until stopScanTask()
            // cancels the timer. Direct connect sends it only once.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, TASK_SCAN_BLE_PERIOD);
        }

        //30秒后发送扫描超时消息
        Message msg = new Message();
        // Message 101 is the scan timeout, 30000 ms after the task starts. stopScanTask() removes
        // it, so it only fires if no device was connected.
        msg.what = MSG_STOP_SCAN_BLE_DEVICE;
        mHandler.sendMessageDelayed(msg, TASK_SCAN_BLE_EXPIRED_WITHOUT_GATEWAY);
    }




    /**
     * 开始扫描
     */
    private void startScan() {
        MyLogger.ddLog(TAG).i("-----------------开启扫描------------------");
        MyLogger.ddLog(TAG).i("BleAdapter is empty?" + (mBleAdapter == null));
        MyLogger.ddLog(TAG).i("this hash :" + this.toString());
        // LE scan only starts while the adapter is fully on; in other states the scan task still
        // runs but finds nothing.
        if (mBleAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mBleAdapter.startLeScan(this);
        }
        MyLogger.ddLog(TAG).i("mIsDirectConnect:" + mIsDirectConnect);

        // Without direct connect, message 102 follows each scan start after 1000 ms.
        if (!mIsDirectConnect) {
            Message msg = new Message();
            msg.what = MSG_SCAN_BLE_TIMEOUT;
            mHandler.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        MyLogger.ddLog(TAG).i("-----------------停止扫描------------------");
        // Nothing to stop when there is no adapter or it is disabled.
        if (null == mBleAdapter || !mBleAdapter.isEnabled()) {
            MyLogger.ddLog(TAG).e("BluetoothAdapter is disable.");
            return;
        }
        if (mBleAdapter.isDiscovering()) {
            mBleAdapter.cancelDiscovery();
        }
        mBleAdapter.stopLeScan(this);
        MyLogger.ddLog(TAG).e("BleTouchService stop ble scan");
    }

    /**
     * 停止扫描任务
     */
    private void stopScanTask() {
        MyLogger.ddLog(TAG).i("-----------------停止扫描任务------------------");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            // A cancelled Timer cannot schedule again; nulling it makes startScanTask() create a
            // new one.
            mTimer = null;
        }
        // Removing 100 and 101 keeps queued scan triggers and the timeout from firing after a
        // device has been chosen.
        mHandler.removeMessages(MSG_SCAN_BLE_DEVICE);
        mHandler.removeMessages(MSG_STOP_SCAN_BLE_DEVICE);
    }

    /**
     * 检查扫描结果，扫描到需要的设备后停止扫描任务并连接
     */
    private void checkScanResult() {

        MyLogger.ddLog(TAG).e("checkScanResult()---------needDirectConnectAddress:"+needDirectConnectAddress);
        // A pending address to connect to takes priority over the normal device choice. It is
        // cleared after connecting, so later checks use the normal path.
        if(needDirectConnectAddress!=null&&!needDirectConnectAddress.isEmpty()){
            boolean isConnect = isScanResultListContainNeedBleAddress();
            if(!isConnect){
                // 表示扫描不到设备
                return;
            }
            // Scanning stops before connecting so the timer does not start new scans during the
            // connection.
            stopScanTask();

            BluetoothDevice device = mBleAdapter.getRemoteDevice(needDirectConnectAddress);
            // The previous GATT is released before a new connection replaces mCurGatt.
            releaseCurGatt();
            mCurGatt = connectGatt(device);
            MyLogger.ddLog(TAG).i("连接需bond设备");
            needDirectConnectAddress = null;
            return;
        }

        MyLogger.ddLog(TAG).e("checkScanResult()---------mIsScanBluetoothDevice:"+mIsScanBluetoothDevice);
        if (mIsDirectConnect) {
            if (mBluetoothDevice != null) {
                stopScanTask();
                // The connect is posted 50 ms later on the handler rather than made inside the
                // scan check. mCurGatt is set when the runnable runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCurGatt = connectGatt(mBluetoothDevice);
                    }
                }, 50);
            }
        } else {

            BluetoothDevice device = getNearestDevice();
            if (device != null) {
                stopScanTask();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCurGatt = connectGatt(device);
                    }
                }, 50);
            } else {
                MyLogger.ddLog(TAG).e("not found device");
            }
        }
    }
    /**
     * 连接蓝牙
     */
    private BluetoothGatt connectGatt(BluetoothDevice device) {
        MyLogger.ddLog(TAG).e("-------------开始连接--------------");
        // Returns null, leaving mDevice unchanged, when Bluetooth is off or the device is null.
        if (!isBluetoothEnabled()) {
            MyLogger.ddLog(TAG).e("connectGatt ble is disable");
            return null;
        }
        if (device == null) {
            MyLogger.ddLog(TAG).e("connectGatt device is null");
            return null;
        }
        this.mDevice = device;
        // From API 23 the LE transport is forced. autoConnect is false, so this is a single direct
        // attempt, with a new callback object per connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            mCurGatt = device.connectGatt(mContext, false, new MyBluetoothGattCallback());
        }
        return mCurGatt;
    }

    /**
     * 请求设置MTU
     */
    public boolean setMTU(int Mtu) {
        MyLogger.ddLog(TAG).e("setMTU " + Mtu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MTU requests need API 21 and a value above the 20-byte default; otherwise, or with
            // no GATT, the result is false. A granted request does not change mMtu here.
            if (Mtu > 20) {
                if (mCurGatt != null) {
                    boolean result = mCurGatt.requestMtu(Mtu);
                    MyLogger.ddLog(TAG).e("requestMTU " + Mtu + " ret=" + result);
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * 发送数据请求
     */
    private int doSendReq() {
        MyLogger.ddLog(TAG).e("doSendReq mActionMode:" + mActionMode);

        // Cases that return 0 start their own exchange. Cases that break only set mSendData and
        // fall through to commonSendData(). The method always returns 0.
        switch (mActionMode) {
            case 1: // 蓝牙钥匙开门
                MyLogger.ddLog(TAG).e("门锁已配置过 mBleKeyUsed:" + mBleKeyUsed + ", mIsUseNewProtocol:" + mIsUseNewProtocol);
                if (mBleKeyUsed == 1) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(1);
                        return 0;
                    } else {
                        mSendData = BleStack.constructUnlock(this.mBleKey, -255, 1);
                        if (mSendData == null) {
                            MyLogger.ddLog(TAG).d("sendData data" + mSendData);
                        }
                    }

                } else if (mBleKeyUsed == 2) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(1);
                    } else {
                        MyLogger.ddLog(TAG).e("bleKey token: ***");
                        sendBleKeyCommand(mBleKey, mCurUuid, mCurTranskey);
                    }
                    return 0;
                }
                break;
            case 2: // 读取uuid
                mSendData = BleStack.constructGetUuid();
                break;
            case 3: // 密码上传
                MyLogger.ddLog(TAG).e("YD_BLE_MODE_MANAGER_PWD_UPLOAD");
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(3);
                } else {
                    sendGetPwdListCommand(mCurUuid, mCurTranskey);
                }
                return 0;
            case 4: // 添加密码
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(4);
                } else {
                    sendAddPwdCommand(mPwd, mCurUuid, mCurTranskey);
                }
                return 0;
            case 5: // 删除密码
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(5);
                } else {
                    sendDelPwdListCommand(mCurUuid, mPwdId, mCurTranskey);
                }
                return 0;
            case 6: // 同步历史记录
                long historyTime;
                // mHistoryLatestTime is in milliseconds and 0 means no history is known, so the
                // start falls back to a fixed date. Otherwise it is converted to seconds:
                // 1500000000000 ms becomes 1500000000.
                if (mHistoryLatestTime == 0) {
                    historyTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                } else {
                    historyTime = mHistoryLatestTime / 1000;
                }
                MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);

                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(6);
                } else {
                    syncHistoryJudgeTranskey(1, historyTime);
                }

                return 0;
            case 7:
                MyLogger.ddLog(TAG).e("构建配置请求");
                mSendData = BleStack.constructRequestConfig(1);
                break;
            case 10: // 同步blekeyid列表
                mSendData = BleStack.constructSyncBleKeyIdListService(mBleKeyIdList, mCurUuid, mCurTranskey);
                break;

            case 11: // 读取电量
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(11);
                } else {
                    sendBatteryCommand(mCurUuid, mCurTranskey);
                }

                return 0;

            case 18: // 长连接
                if(mIsUseNewProtocol){
                    judgeGetChallengeCodeAndSessionKey(18);
                }else{
                    sendLongLinkCommand();
                }
                return 0;
            case 19: // 同步时间
                if(mIsUseNewProtocol){
                    judgeGetChallengeCodeAndSessionKey(19);
                }else{
                    getServerTimeAndSendToLock();
                }
                return 0;

            case 12: // 静默绑定
                MyLogger.ddLog(TAG).e("开始暗绑");

                // Silent bind: the server must report the lock as unbound. Its token is decrypted
                // with mEncryptKey and sent to the lock, and an empty token or an already bound
                // lock reports a failure. A null response does nothing.
                HttpManager.checkAndGetToken(mDeviceId, new HttpInterface.NetCallback<DarkBindStateResponseInfo>() {
                    @Override
                    public void onSuccess(DarkBindStateResponseInfo darkBindStateResponseInfo) {
                        if (darkBindStateResponseInfo != null) {
                            if (!darkBindStateResponseInfo.isBind()) {
                                String authtoken = darkBindStateResponseInfo.getAuth_token();
                                String token = null;
                                try {
                                    token = AesUtil.cbcDecrypt(authtoken, mEncryptKey);
                                    if (TextUtils.isEmpty(token)) {
                                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyLogger.ddLog(TAG).e("token is: ***");
                                sendSilenceBindToken(darkBindStateResponseInfo.getTime(), token);
                            } else {
                                mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                            }
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        mBindMethodCallback.onError(code, msg);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        mBindMethodCallback.onError(code, msg);
                    }
                });
                return 0;
            case 13: // 打开ota模式
                MyLogger.ddLog(TAG).e("开始发送打开ota模式命令");
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(13);
                } else {
                    sendOtaMode();
                }
                return 0;
            case 14: // 传输ota数据
                try {
                    startTransData(mCurGatt.getDevice());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            // Mode 31 runs the same version read as mode 15.
            case 31:
            case 15: // 读取版本
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(15);
                } else {
                    sendSyncVersion();
                }
                return 0;
            case 20: // 修改密码
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(20);
                } else {
                    sendUpdatePwdCommand(mPwd, mUpdatePwdType, mCurUuid, mCurTranskey);
                }

                return 0;
            // Modes 21 to 39 without their own send act only under the new protocol; with the old
            // protocol nothing is sent.
            case 21:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(21);
                }
                return 0;
            case 22:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(22);
                }
                return 0;
            case 23:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(23);
                }
                return 0;
            case 24:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(24);
                }
                return 0;
            case 25:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(25);
                }
                return 0;
            case 26:
                MyLogger.ddLog(TAG).e("mIsUseNewProtocol" + mIsUseNewProtocol);
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(26);
                }
                return 0;
            case 27:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(27);
                }
                return 0;


            case 28:
                //离线开门，蓝牙连接上发送数据
                MyLogger.ddLog(TAG).e("离线开门 mCacheBleUsed:" + mCacheBleUsed);
                // Offline unlock. A cache mode of 1 with a session key goes through a challenge
                // code; without one, the unlock is built locally and sent below. Any other value,
                // including the default 2, uses the server-created key command.
                if (mCacheBleUsed == 1) {
                    if (mIsSessionKey) {
                        MyLogger.ddLog(TAG).e("离线开门 mIsSessionKey:" + mIsSessionKey);
                        sendChallengeCodeCommand();
                        return 0;
                    } else {
                        mSendData = BleStack.constructUnlock(this.mCacheBleKeyInfo, -255, 1);
                        if (mSendData == null) {
                            MyLogger.ddLog(TAG).d("sendData data" + mSendData);
                        }
                    }
                } else {
                    MyLogger.ddLog(TAG).e("离线开门 mCacheBleKeyInfo:" + mCacheBleKeyInfo.getWrite_raw());
                    sendServerCreateBleKeyCommand(mCacheBleKeyInfo);
                    return 0;
                }
                break;
            case 29:
                //离线查询电量
                if (mBatteryCallback != null) {
                    offlineReadBattery();
                }
                return 0;

            case 30:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(30);
                }
                return 0;
            case 32:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(32);
                }
                return 0;
            case 33:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(33);
                }
                return 0;
            case 35:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(35);
                }
                return 0;
            case 36:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(36);
                }
                return 0;
            case 37:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(37);
                }
                return 0;
            case 38:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(38);
                }
                return 0;
            case 39:
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(39);
                }
                return 0;
        }
        commonSendData(mSendData);
        return 0;
    }

    /**
     * 按mMtu大小分包发送数据
     */
    private int sendData(BluetoothGatt gatt) {
        if (mSendData == null) {
            MyLogger.ddLog(TAG).i("data null return");
            return -1;
        }
        MyLogger.ddLog(TAG).i("sendData mData:" + DingTextUtils.convertToHexStringWithSpace(mSendData));
        byte[] realSend;
        // Each call sends one chunk and advances mOffset, so the caller must call again until
        // mSendData is null. For example, 45 bytes with mMtu 20 go out as 20, 20 and 5 bytes, with
        // mOffset at 20, then 40, then reset to 0.
        int restLen = mSendData.length - mOffset;
        MyLogger.ddLog(TAG).i("sendData mOffset = " + mOffset);
        MyLogger.ddLog(TAG).i("rest length = " + restLen);
        // Only strictly more than mMtu bytes left counts as a middle chunk. A remainder of exactly
        // mMtu goes out as the last chunk and ends the send.
        if (restLen - mMtu > 0) {
            MyLogger.ddLog(TAG).i("data rest length > " + mMtu);
            realSend = new byte[mMtu];
            System.arraycopy(mSendData, mOffset, realSend, 0, mMtu);
            mOffset += mMtu;
        } else {
            MyLogger.ddLog(TAG).i("data rest length <= " + mMtu);
            realSend = new byte[restLen];
            System.arraycopy(mSendData, mOffset, realSend, 0, restLen);
            // Clearing mSendData marks the end of the message; the next call returns -1 until new
            // data is set.
            mSendData = null;
            mOffset = 0;
        }
        MyLogger.ddLog(TAG).e("send data every is: " + (BytesUtilsBE.bytes2HexString(realSend)));
        boolean succ = mUartWriteCharacteristic.setValue(realSend);
        if (!succ) {
            MyLogger.ddLog(TAG).e("uart WR charactoristic setValue error");
            return -1;
        }
        // With a null gatt nothing is written and the result of setValue is returned.
        succ = gatt != null ? gatt.writeCharacteristic(mUartWriteCharacteristic) : succ;
        if (!succ) {
            MyLogger.ddLog(TAG).e("uart WR charactoristic write error");
            // mOffset has already moved past this chunk, so the retry writes the value still set
            // on the characteristic rather than rebuilding it. A second failure ends the
            // connection through stopConnect().
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    MyLogger.ddLog(TAG).e("send data postDelayed");
                    if (mCurGatt != null) {
                        boolean succ = mCurGatt.writeCharacteristic(mUartWriteCharacteristic);
                        if (!succ) {
                            stopConnect();
                        }
                    }
                }
            }, 200);
            return -1;
        }
        return 0;
    }

    private int mainThreadReceiveData(BleMessage cmd, byte[] data) {
        MyLogger.ddLog(TAG).e("msg type:" + cmd.msgType + ", cmd.seqId:" + cmd.seqId
                + ", mActionMode:" + mActionMode + ", mSeqIdAddPwd:" + mSeqIdAddPwd
                + ", mSeqIdAddBlekey:" + mSeqIdAddBlekey + ", mSeqIdDeletePwd:" + mSeqIdDeletePwd
                + ", mSeqIdUpdateFp:" + mSeqIdUpdateFp + ", mSeqIdDeleteFp:" + mSeqIdDeleteFp);

        // 透传模式下，锁端的响应交给透传工作器转发
        if (cmd.msgType == BleMessage.TYPE_COMMAND && mActionMode == 36 && mPassThroughWorker != null
                && cmd instanceof BleCommand) {
            BleCommand bleCommand = (BleCommand) cmd;
            // Pass-through mode forwards every lock message to the worker except cmdid 0x08, which
            // must still reach handleCommand so the session key step runs.
            boolean handled = bleCommand.cmdid != 0x08;
            // A 134 message is forwarded only when it carries no challengeRandom and the worker
            // wants responses relayed to the server. Otherwise it falls through to normal handling
            // below.
            if (bleCommand.cmdid == BleStack.CMD_POST_DEVICE) {
                BleCmdPostDeviceRet ret = (BleCmdPostDeviceRet) cmd;
                handled = ret.challengeRandom == null;
                if (!mPassThroughWorker.shouldPassRsp2Server()) {
                    handled = false;
                }
            }
            if (handled) {
                mPassThroughWorker.handleLockRsp(bleCommand.originData);
                return 0;
            }
        }

        // Type 1 is the lock's ack to a command sent from here, matched by seqId against the id
        // stored for each command kind. Any other type is a command from the lock, which is acked
        // and queued below.
        if (cmd.msgType == BleMessage.TYPE_ACK) {
            // The seqId matches are tested before the mode-only branches, so an ack that matches a
            // stored id never reaches the OTA or history branches.
            if (cmd.seqId == mSeqIdAddPwd) {
                if (mActionMode == 3 || mActionMode == 4) {
                    if (mActionMode == 4 && mOperatePwdCallback != null) {
                        mOperatePwdCallback.onSuccess("添加密码成功");
                    }
                    return 0;
                }
            } else if (cmd.seqId == mSeqIdAddBlekey) {
                // The key ack continues the current flow: it finishes registration in modes 7 and
                // 12, marks the key used in mode 2, or unlocks in mode 1.
                if (mActionMode == 7
                        || mActionMode == 12) {
                    sendRegisterFinishCommand(mCurUuid, mCurTranskey);
                } else if (mActionMode == 2) {
                    updateBleUsedState(mCurUuid);
                } else if (mActionMode == 1) {
                    MyLogger.ddLog(TAG).e("SENDUNLOCK");
                    sendUnlockCommand(mBleKey, -0xff, 1);
                }
                // 同步钥匙状态到服务器
                String userId = getPhoneNum();
                SyncBleKeyStateRequstInfo syncBleKeyStateRequstInfo = new SyncBleKeyStateRequstInfo();
                syncBleKeyStateRequstInfo.setOperation(1);
                syncBleKeyStateRequstInfo.setUserid(userId);
                BleKeyPermission blekeyPre = mBleKey.getPermission();
                if (blekeyPre != null) {
                    YDPermission ydPre = new YDPermission();
                    ydPre.setStatus(blekeyPre.getStatus());
                    ydPre.setBegin(blekeyPre.getBegin());
                    ydPre.setEnd(blekeyPre.getEnd());
                    syncBleKeyStateRequstInfo.setPermission(ydPre);
                }
                syncBleKeyState(syncBleKeyStateRequstInfo);
            } else if (cmd.seqId == mSeqIdDeletePwd) {
                if (mActionMode == 5) {
                    MyLogger.ddLog(TAG).e("删除密码过程中mLockPasswords.size() = " + mLockPasswords.size());
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onSuccess("密码已删除");
                    }
                }
            } else if (cmd.seqId == mSeqIdUpdatePwd) {
                MyLogger.ddLog(TAG).e("更新密码..........");
                if (mActionMode == 20) {
                    if (mOperatePwdCallback != null) {
                        mOperatePwdCallback.onSuccess("更新密码成功，上传密码到服务器成功");
                    }
                }
            } else if (cmd.seqId == mSeqIdDeleteFp) {
                MyLogger.ddLog(TAG).e("删除指纹后更新指纹状态到服务器..........");
                updateFingerprintStatusToServer();
            } else if (cmd.seqId == mSeqIdUpdateFp) {
                MyLogger.ddLog(TAG).e("更新指纹后更新指纹状态到服务器..........");
                updateFingerprintStatusToServer();
            } else if (cmd.seqId == mSeqIdSetConfig) {
                MyLogger.ddLog(TAG).e("下发配置成功..........");
                if (mActionMode == 33) {
                    if (mConfigCallback != null) {
                        mConfigCallback.onSuccess("下发配置到锁成功");
                    }
                }
            } else if (mActionMode == 37) {
                // While the worker is still sending OTA data, each ack triggers the next chunk.
                if (mFirmwareUpdateNewApiWorker != null && mFirmwareUpdateNewApiWorker.isOTASendingData()) {
                    MyLogger.ddLog(TAG).e("ack receiveData mFirmwareUpdateNewApiWorker mIsOTASendingData true");
                    mFirmwareUpdateNewApiWorker.loopSendSingleMasterControlOtaData();
                }
            } else if (mActionMode == 26) {
                MyLogger.ddLog(TAG).e("ack receiveData中控信息 mIsOTASendingData = " + mIsOTASendingData);
                if (mIsOTASendingData) {
                    // Each ack schedules the next OTA chunk through message 110, delayed by
                    // otaSendTimes milliseconds.
                    mHandler.sendEmptyMessageDelayed(MSG_SEND_MASTER_CONTROL_OTA_ORIGINAL_DATA, otaSendTimes);
                }
            } else if (mActionMode == 6) {
                // Only the ack that follows a delete-history command counts. The flag is cleared
                // first, so syncHistoryEndTime runs once per delete.
                if (isReceiverDelHistoryCommand) {
                    isReceiverDelHistoryCommand = false;
                    MyLogger.ddLog(TAG).e("上传门锁记录，删除历史记录成功");
                    syncHistoryEndTime();
                } else {
                    MyLogger.ddLog(TAG).e("上传门锁记录，不用接收这个ack");
                }

            }
            return 0;
        } else {
            MyLogger.ddLog(TAG).e("发送确认ack------------");
            // The ack goes out before the command is queued, so the lock is acknowledged whatever
            // the later handling does.
            sendAck(cmd.seqId, true);

            // 交给 Handler 处理锁发来的命令
            BleCommand bleCommand = (BleCommand) cmd;
            Message msg = new Message();
            msg.what = MSG_CHECK_ACK_SEND;
            msg.arg1 = 10;
            msg.obj = bleCommand;
            mHandler.sendMessage(msg);

            return 0;
        }
    }

    /**
     * 子线程解析蓝牙返回的数据
     */
    private int receiveData(final byte[] data) {

        // This runs off the main thread. A null parse result returns -1 and nothing is posted.
        final BleMessage cmd = BleStack.parse(data);
        if (cmd == null) {
            return -1;
        }

        // Decryption uses the session key and challenge code current at parse time. It happens
        // before the message is handed to the main thread.
        if (cmd instanceof BleCmdAutoDecryptRet) {
            BleCmdAutoDecryptRet autoDecryptRet = (BleCmdAutoDecryptRet) cmd;
            autoDecryptRet.decryptDataNewProtocol(mSessionKey, mChallengeCode);
        }

        //消息回调至主线程
        MainTaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainThreadReceiveData(cmd, data);
            }
        });
        return 0;
    }

    /**
     * Builds an ack for seqId and writes it to the UART characteristic. Returns 0 on success and
     * -1 when setValue or the first write fails.
     */
    private int sendAck(int seqId, boolean flag) {
        byte[] data = BleStack.constructAck(seqId, flag);
        MyLogger.ddLog(TAG).e("sendAck len=" + data.length);
        BleStack.mBuffer = null;
        MyLogger.ddLog(TAG).e("send data every is: " + BytesUtilsBE.bytes2HexString(data));
        boolean result = mUartWriteCharacteristic.setValue(data);
        if (!result) {
            MyLogger.ddLog(TAG).e("uart WR charactoristic setValue error");
            return -1;
        }

        // With no GATT the result from setValue stands, so the ack counts as sent without being
        // written.
        result = (mCurGatt != null) ? mCurGatt.writeCharacteristic(mUartWriteCharacteristic) : result;
        if (!result) {
            // 写入失败时 200ms 后重试一次，仍失败则断开连接
            MyLogger.ddLog(TAG).e("uart WR charactoristic write error");
            // There is one retry after 200 ms, and if that write also fails the connection is
            // stopped. The caller has already received -1 by then.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyLogger.ddLog(TAG).e("send data postDelayed");
                    if (mCurGatt != null
                            && !mCurGatt.writeCharacteristic(mUartWriteCharacteristic)) {
                        stopConnect();
                    }
                }
            }, 200);

            return -1;
        }

        sendAckSuccess = false;
        return 0;
    }

    private void sendUuidCommand(String uuid, String transKey) {
        MyLogger.ddLog(TAG).e("发送 uuid 命令");
        // Later steps of the flow reuse this uuid through mCurUuid.
        mCurUuid = uuid;
        byte[] data = BleStack.constructSendUuid(uuid, transKey);
        commonSendData(data);
    }

    private void sendUtcTimeCommand(String uuid, String transKey, long curTimeSeconds) {
        byte[] data;
        // The new protocol builds the frame from the session key and challenge code, the old one
        // from uuid and transKey. The battery command below does the same.
        if (mIsUseNewProtocol) {
            data = BleStack.constructNewProtocolGetUtcTime(mSessionKey, mChallengeCode, curTimeSeconds);
        } else {
            data = BleStack.constructGetUtcTime(uuid, transKey, curTimeSeconds);
        }
        commonSendData(data, 1000);
    }

    private void sendBatteryCommand(String uuid, String transKey) {
        byte[] data;
        // Status 21 is sent with an empty parameter map.
        HashMap paramsMap = new HashMap<>();

        if (mIsUseNewProtocol) {
            data = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 21, paramsMap);
        } else {
            data = BleStack.constructSetDeviceStatus(uuid, transKey, 21, paramsMap);
        }
        commonSendData(data, 1000);
        MyLogger.ddLog(TAG).e("sendBatteryCommand data is: " + BytesUtilsBE.bytes2HexString(data));
    }

    private void handleCommand(BleCommand cmd) {
        MyLogger.ddLog(TAG).e("start handleCommand cmd.cmdid is: " + cmd.cmdid);
        if (cmd != null) {
            // Each case casts to a specific subclass, so the parser must return that type for the
            // cmdid or the cast throws.
            switch (cmd.cmdid) {
                case 0x08:
                    handleBleSetSessionKeyCmd();
                    break;
                case BleStack.CMD_LOCK_INFO:
                    handleLockInfoCmd(cmd);
                    break;
                case BleStack.CMD_UUID_RET:
                    handleGetUuidCmd((BleCmdUuidRet) cmd);
                    break;
                case BleStack.CMD_POST_DEVICE:
                    handlePostDeviceDataCmd(cmd);
                    break;
                case BleStack.CMD_UNLOCK_RET:
                    handleUnlockCmd((BleCmdUnlockRet) cmd);
                    break;
                case BleStack.CMD_REMOTE_SERVICE_RET:
                    handlePostRemoteServiceCmd((BleCmdEncryptRet) cmd);
                    break;
                case BleStack.CMD_POST_DEVICE_RAW:
                    handlePostDeviceRawDataCmd((BleCmdPostDeviceRawRet) cmd);
                    break;
                case BleStack.CMD_STATUS_RET:
                    handleSetDeviceStatusCmd((BleCmdEncryptRet) cmd);
                    break;
                case BleStack.CMD_SIGN_ERROR:
                    BleCmdSignErrorRet ret = (BleCmdSignErrorRet) cmd;
                    // Sign errors are only logged, and no callback is notified.
                    if (ret.errorCode == 0x32) {
                        MyLogger.ddLog(TAG).e("签名错误");
                    } else if (ret.errorCode == 0x02) {
                        MyLogger.ddLog(TAG).e("锁时间错误");
                    } else if (ret.errorCode == 0x06) {
                        MyLogger.ddLog(TAG).e("锁已经被重置");
                    } else if (ret.errorCode == 0x34) {
                        MyLogger.ddLog(TAG).e("权限错误");
                    }
                    break;
                case BleStack.CMD_OTA_RET:
                    handleOTANewApiCmd((BleCmdAutoDecryptRet) cmd);
                    break;
                case 32:
                    // For an offline unlock in mode 28 with a session key, the cached key is
                    // marked used and saved under mCurUuid before a challenge code is requested.
                    if (mActionMode == 28 && mIsSessionKey) {
                        mCacheBleKeyInfo.setUsed(1);
                        mACache.put(mCurUuid, mCacheBleKeyInfo);
                        MyLogger.ddLog("").e("L2_CMD_ID_OFFLINE_UNLOCK onffline open trans_key is null");
                        sendChallengeCodeCommand();

                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 新加密协议下的 session key 回调
     */
    private void handleBleSetSessionKeyCmd() {
        // Once the session key is set, this starts the step pending for mActionMode. Modes not
        // listed do nothing.
        MyLogger.ddLog(TAG).e("L2_CMD_ID_BLE_SET_SESSIONKEY-------------mActionMode:" + mActionMode);
        if (mActionMode == 11) {
            sendBatteryCommand(mCurUuid, mCurTranskey);
        } else if (mActionMode == 1) {
            // A used key is replaced by the latest one from the device info manager. An unused key
            // is first sent to the lock, and its ack then triggers the unlock in
            // mainThreadReceiveData.
            if (mBleKey.getUsed() == 1) {  //获取本地最新可用的钥匙用于开门
                sendUnlockCommand(mDeviceInfoManger.getBleKey(mCurUuid), -0xff, 1);
            } else {
                //新协议下发送蓝牙钥匙
                sendBleKeyNewProtocolCommand(mBleKey, mSessionKey, mChallengeCode);
            }
        } else if (mActionMode == 4) {
            sendAddPwdCommand(mPwd, mCurUuid, mCurTranskey);
        } else if (mActionMode == 5) {
            sendDelPwdListCommand(mCurUuid, mPwdId, mCurTranskey);
        } else if (mActionMode == 3) {
            sendGetPwdListCommand(mCurUuid, mCurTranskey);
        } else if (mActionMode == 6) {
            long time;
            // Zero means no history time has been recorded, so a fixed early start date is used.
            // Otherwise milliseconds become seconds, e.g. 1,600,000,000,000 ms gives 1,600,000,000
            // s.
            if (mHistoryLatestTime == 0) {
                time = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
            } else {
                time = mHistoryLatestTime / 1000;
            }
            sendTimeCommand(mCurUuid, mCurTranskey, time);
        } else if (mActionMode == 13) {
            sendOtaMode();
        } else if (mActionMode == 15
                || mActionMode == 31) {
            sendSyncVersion();
        } else if (mActionMode == 19) {
            getServerTimeAndSendToLock();
        } else if (mActionMode == 18) {
            sendLongLinkCommand();
        } else if (mActionMode == 20) {
            sendUpdatePwdCommand(mPwd, mUpdatePwdType, mCurUuid, mCurTranskey);
        } else if (mActionMode == 21) {
            sendAddFingerPrintCommand();
        } else if (mActionMode == 22) {
            sendDeleteFingerPrintCommand(mDeleteFingerprintId);
        } else if (mActionMode == 23) {
            sendFingerPrintTemplateToLockCommand();
        } else if (mActionMode == 24) {
            sendUpdateFpCommand(mFingerPrintInfo, mUpdateFingerprintType);
        } else if (mActionMode == 25) {
            sendGetFingerPrintListFromLockCommand();
        } else if (mActionMode == 26) {
            sendMasterControlOtaCommand();
        } else if (mActionMode == 27) {
            sendDeleteBleKeyCommand();
        } else if (mActionMode == 30) {
            sendUpdateBlekeysCommand();
        } else if (mActionMode == 32) {
            sendGetConfig();
        } else if (mActionMode == 33) {
            sendSetConfig();
        } else if (mActionMode == 35) {
            sendGetNFC();
        } else if (mActionMode == 36) {
            startPassThroughWorker();
        } else if (mActionMode == 37) {
            sendOTAVerify();
        } else if (mActionMode == 38) {
            FirmwareUpdateNewApiWorker.sendQuitOtaMode(this, mSessionKey, mChallengeCode);
        } else if (mActionMode == 39) {
            sendNBActive2Server();
        }
    }

    private void sendNBActive2Server() {
        // Each callback reports only if mActionMode is still 39, so a reply arriving after the
        // mode changed is dropped. onWrong is reported through onError.
        HttpManager.setNBActive(mDeviceId, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                MyLogger.ddLog(TAG).d("发送nb激活指令给服务器成功");
                if (mActionMode == 39) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onSuccess();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MyLogger.ddLog(TAG).d("发送nb激活指令给服务器失败");
                if (mActionMode == 39) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onError(errorCode, errorMsg);
                    }
                }
            }

            @Override
            public void onWrong(int errorCode, String errorMsg) {
                MyLogger.ddLog(TAG).d("发送nb激活指令给服务器失败");
                if (mActionMode == 39) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onError(errorCode, errorMsg);
                    }
                }
            }
        });
    }

    /**
     * True only when the key maps to a byte[] at least minLength long. A missing key or a
     * non-array gives false. minLength 0 checks type and presence only. Callers use it so that
     * later reads of bytes [0]..[3] stay in bounds.
     */
    private static boolean hasBytes(HashMap map, int key, int minLength) {
        Object value = map.get(key);
        return value instanceof byte[] && ((byte[]) value).length >= minLength;
    }

    private void handlePostDeviceRawDataCmd(BleCmdPostDeviceRawRet ret) {
        HashMap map = null;
        // The device raw-data reply is only decrypted under the new protocol. Otherwise map stays
        // null and the reply is dropped.
        if (ret.encryptData != null && mIsUseNewProtocol) {
            map = StackL2.decryptDataNewProtocol(ret.encryptData, mSessionKey, mChallengeCode);
        }
        if(map==null){
            return;
        }

        if (hasBytes(map, 148, 0)) {
            byte[] fingerPrintTemplate = (byte[]) map.get(148);
            MyLogger.ddLog(TAG).d("---mFingerPrintTemplate:" + BytesUtilsBE.byte2HexStr(fingerPrintTemplate));
            HashMap templateMap = BleStack.originalDataToMap(fingerPrintTemplate);
            //指纹模板
            mIsGettingTemplate = true;
            if (templateMap != null && hasBytes(templateMap, 57, 2)) {
                byte[] fpTemplateLengthTmp = (byte[]) templateMap.get(57);
                int fpTemplateLength = BytesUtilsBE.getShort(fpTemplateLengthTmp[0], fpTemplateLengthTmp[1]);
                // Chunk lengths accumulate across calls and are not reset here. Chunks of 200 and
                // 56 give 256. The same total is reported as progress below.
                mFingerprintTemplateLength += fpTemplateLength;
                MyLogger.ddLog(TAG).d("---mFingerPrintTemplate fpTemplateLength:" + fpTemplateLength
                        + ", mFingerprintTemplateLength:" + mFingerprintTemplateLength);
            }
            if (templateMap != null && hasBytes(templateMap, 65, 0)) {
                byte[] fpTemplateData = (byte[]) templateMap.get(65);
                MyLogger.ddLog(TAG).d("---mFingerPrintTemplate fpTemplateData:"
                        + BytesUtilsBE.byte2HexStr(fpTemplateData));
                //写入二进制文件
                FileUtils.writeFpTemplateInFileByRdA(fpTemplateData, mContext);
            }

            // Progress is reported for every template chunk, whether or not it carried a length or
            // data.
            if (mOperateFpCallback != null) {
                mOperateFpCallback.onStage(6042,
                        mFingerprintTemplateTotalLength, mFingerprintTemplateLength);
            }
        }
    }

    private void handlePostRemoteServiceCmd(BleCmdEncryptRet ret) {
        MyLogger.ddLog(TAG).e("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP");
        // 28: offline unlock mode
        if (28 == mActionMode && (TextUtils.isEmpty(mCurTranskey) || mIsSessionKey)) {
            mCacheBleKeyInfo.setUsed(1);
            mACache.put(mCurUuid, mCacheBleKeyInfo);
            MyLogger.ddLog("").e("onffline open trans_key is null");
            if (mIsSessionKey) {
                sendChallengeCodeCommand();
            } else {
                sendUnlockCommand(mCacheBleKeyInfo, -255, 1);
            }
            return;
        }

        mRspStamp = ret.timeStamp;
        // The new protocol replaces the device timestamp with local epoch seconds. For example,
        // 1700000000123 ms becomes 1700000000.
        if (mIsUseNewProtocol) {
            mRspStamp = System.currentTimeMillis() / 1000;
        }
        MyLogger.ddLog(TAG).e("进入BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP 同步密码的时间：" + mRspStamp);
        // The old protocol keys decryption on the uuid from index 10 onward.
        String from_index = mIsUseNewProtocol ? "" : mCurUuid.substring(10);
        HashMap map = null;
        if (mIsUseNewProtocol) {
            map = StackL2.decryptDataNewProtocol(ret.encryptData, mSessionKey, mChallengeCode);
        } else {
            map = StackL2.decryptData(ret.encryptData, from_index, ret.timeStamp, mCurTranskey);
        }
        if (map == null) {
            return;
        }


        // Only the first matching key in this chain is handled. A reply holding both 96 and 94 is
        // treated as a key deletion.
        if (map.containsKey(96)) {
            if (!hasBytes(map, 96, 2)) {
                return;
            }
            //有这个value就是指令里在删除蓝牙钥匙
            byte[] deleteResultByte = (byte[]) map.get(96);
            int delBlekeyError = BytesUtilsBE.getShort(deleteResultByte[0], deleteResultByte[1]);
            MyLogger.ddLog(TAG).e("删除蓝牙钥匙 blekeyError = " + delBlekeyError);
            if (delBlekeyError == 1000) {
                MyLogger.ddLog(TAG).e("删除蓝牙钥匙成功");
                // The caller is notified before the in-memory key, the manager entry and the
                // per-phone cache entry are cleared.
                if (null != mDelBLEKeyCallback) {
                    mDelBLEKeyCallback.onSuccess(0, "删除蓝牙钥匙成功");
                }
                mBleKey = null;
                mDeviceInfoManger.clearUpBleKey(mCurUuid);
                ACache cache = ACache.get(mContext, getPhoneNum());
                if (cache != null) {
                    BleKeyInfo blekey = (BleKeyInfo) cache.getAsObject(mCurUuid);

                    if (blekey != null) {
                        cache.remove(mCurUuid);
                    }
                }
            } else {
                MyLogger.ddLog(TAG).e("蓝牙钥匙删除失败");
                if (null != mDelBLEKeyCallback) {
                    mDelBLEKeyCallback.onError(-1, "删除蓝牙钥匙失败");
                }
            }


        } else if (map.containsKey(94)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 94, 4)) {
                return;
            }
            // Bytes 0..1 of tag 94 hold the result code and bytes 2..3 hold the key id.
            int cmdId = BytesUtilsBE.byteInt((byte[]) map.get(130));
            byte[] blekeyByte = (byte[]) map.get(94);
            int blekeyError = BytesUtilsBE.getShort(blekeyByte[0], blekeyByte[1]);
            int blekeyId = BytesUtilsBE.getShort(blekeyByte[2], blekeyByte[3]);
            MyLogger.ddLog("111").e("blekeyError:" + blekeyError );

            // Both 1000 and 1101 count as a successful add.
            if (blekeyError == 1000 || blekeyError == 1101) {
                MyLogger.ddLog(TAG).e("添加完蓝牙钥匙后，更新钥匙状态");
                MyLogger.ddLog(TAG).e("下发蓝牙钥匙后，updateBleState mDeviceId= " + mDeviceId);
                //直接在这促发 更新蓝牙钥匙状态的网络请求
                HttpManager.updateBleState(mDeviceId, new HttpInterface.NetCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        MyLogger.ddLog(TAG).d("开门更新蓝牙钥匙状态成功");
                    }

                    @Override
                    public void onError(int httpCode, String msg) {
                        MyLogger.ddLog(TAG).d("开门更新蓝牙钥匙状态失败");
                        if (mActionMode != 28) {
                            MyLogger.ddLog(TAG).d("离线开门     更新蓝牙钥匙状态失败");
                            if(mGeneralCallback!=null){
                                mGeneralCallback.onError(httpCode, msg);
                            }
                        }
                    }

                    @Override
                    public void onWrong(int code, String error) {
                        MyLogger.ddLog(TAG).d("开门更新蓝牙钥匙状态失败");
                    }
                });
                if (mActionMode == 28) {
                    mCacheBleKeyInfo.setUsed(1);
                    mACache.put(mCurUuid, mCacheBleKeyInfo);
                    MyLogger.ddLog(TAG).e("onffline open trans_key is not null ");
                    if(mIsSessionKey){
                        sendChallengeCodeCommand();
                    }else {
                        sendUnlockCommand(mCacheBleKeyInfo, -255, 1);
                    }
                }else {
                    // Outside mode 28 the lock gets an acknowledgement, then the key is marked
                    // used in both the manager and the per-phone cache. Token and AES secret are
                    // copied from the manager's copy into the cached entry.
                    sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdId, 0,
                            1);
                    mBleKey = mDeviceInfoManger.getBleKey(mCurUuid);
                    mBleKey.setUsed(1);
                    mBleKeyUsed = 1;
                    mDeviceInfoManger.addBleKey(mBleKey);
                    BleKeyInfo bleKey = (BleKeyInfo) ACache.get(mContext, getPhoneNum()).getAsObject(mCurUuid);
                    if(bleKey != null){
                        bleKey.setUsed(1);
                        bleKey.setToken(mBleKey.getToken());
                        bleKey.setAesSecret(mBleKey.getAesSecret());
                        ACache.get(mContext, getPhoneNum()).put(mCurUuid, bleKey);
                    }
                }
            }


        } else if (map.containsKey(154)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 154, 2)) {
                return;
            }
            MyLogger.ddLog(TAG).e("修改蓝牙钥匙的返回结果");
            int cmdId = BytesUtilsBE.byteInt((byte[]) map.get(130));
            byte[] blekeyByte = (byte[]) map.get(154);
            int blekeyError = BytesUtilsBE.getShort(blekeyByte[0], blekeyByte[1]);
            if (blekeyError == 1000) {
                if (mUpdateBleKeysInfo != null) {
                    MyLogger.ddLog(TAG).e("更新蓝牙钥匙成功");
                    int operation = mUpdateBleKeysInfo.getOperation();
                    MyLogger.ddLog(TAG).e("更新蓝牙钥匙成功 operation = " + operation);
                    SyncBleKeyStateRequstInfo syncBleKeyStateRequstInfo = new SyncBleKeyStateRequstInfo();
                    // Maps the update operation to the sync operation: 1→2, 2→4, 3→5, 4→3. Any
                    // other value leaves the sync operation unset.
                    if (operation == 1) {
                        syncBleKeyStateRequstInfo.setOperation(2);
                    } else if (operation == 2) {
                        syncBleKeyStateRequstInfo.setOperation(4);
                    } else if (operation == 3) {
                        syncBleKeyStateRequstInfo.setOperation(5);
                    }else if (operation == 4) {
                        syncBleKeyStateRequstInfo.setOperation(3);
                    }
                    syncBleKeyStateRequstInfo.setUserid(getPhoneNum());
                    syncBleKeyStateRequstInfo.setPermission(mUpdateBleKeysInfo.getPermission());
                    syncBleKeyState(syncBleKeyStateRequstInfo);
                }
                // The success callback fires even when mUpdateBleKeysInfo is null and no sync was
                // sent.
                if (null != mUpdateBleKeysCallback) {
                    mUpdateBleKeysCallback.onSuccess("更新蓝牙钥匙成功");
                }
            } else {
                if (null != mUpdateBleKeysCallback) {
                    mUpdateBleKeysCallback.onError(blekeyError, "更新蓝牙钥匙失败");
                }
            }

        } else if (map.containsKey(163)) {
            if (!hasBytes(map, 163, 2)) {
                return;
            }
            // The sync result code is read here and not acted on.
            byte[] syncResultByte = (byte[]) map.get(163);
            int syncError = BytesUtilsBE.getShort(syncResultByte[0], syncResultByte[1]);
        } else if (map.containsKey(87)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 87, 4)) {
                return;
            }
            MyLogger.ddLog(TAG).e("添加密码返回结果");
            int cmdId = BytesUtilsBE.byteInt((byte[]) map.get(130));
            MyLogger.ddLog(TAG).e("mPwdId:" + mPwdId);
            byte[] pwdByte = (byte[]) map.get(87);
            int pwdError = BytesUtilsBE.getShort(pwdByte[0], pwdByte[1]);
            // mPwdId is overwritten from the reply before the result is checked, so a failed add
            // also changes it. mPwd, when present, moves to stage 3.
            mPwdId = BytesUtilsBE.getShort(pwdByte[2], pwdByte[3]);
            MyLogger.ddLog(TAG).e("添加密码返回结果 mPwdId:" + mPwdId + ", pwdError:" + pwdError);
            if (mPwd != null) {
                mPwd.setId(mPwdId);
                mPwd.setOperation_stage(3);
            }
            if (pwdError == 1000 || pwdError == 1101) {
                MyLogger.ddLog(TAG).e("添加密码返回，开始sendRemoteRspCommand");
                SyncPwdByIdRequestInfo syncPwdRequestInfo = new SyncPwdByIdRequestInfo();
                // mDeviceId must be a decimal integer string. Otherwise Integer.parseInt throws
                // NumberFormatException.
                syncPwdRequestInfo.setDeviceId(Integer.parseInt(mDeviceId));
                syncPwdRequestInfo.setOperation(1);
                syncPwdRequestInfo.setPasswordId(mPwdId);
                // With no pending password (not added from this phone) the id alone is synced.
                if (mPwd != null) {
                    syncPwdRequestInfo.setName(mPwd.getName());
                    syncPwdRequestInfo.setPermission(mPwd.getPermission());
                    syncPwdRequestInfo.setBack_rent_remind(mPwd.getBack_rent_remind());
                }
                // Add sync uses operation 1 and stage 2. Only result codes 1000 and 1101 reach
                // here.
                syncPwdById(syncPwdRequestInfo, cmdId, 2);
            } else {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(pwdError, "添加密码失败");
                }
            }
        } else if (map.containsKey(88)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 88, 4)) {
                return;
            }
            MyLogger.ddLog(TAG).e("删除密码返回结果");
            int cmdId = BytesUtilsBE.byteInt((byte[]) map.get(130));
            MyLogger.ddLog(TAG).e(" deletepwdId:" + mPwdId);
            byte[] pwdByte = (byte[]) map.get(88);
            int pwdError = BytesUtilsBE.getShort(pwdByte[0], pwdByte[1]);
            mPwdId = BytesUtilsBE.getShort(pwdByte[2], pwdByte[3]);
            MyLogger.ddLog(TAG).e("deletepwdError:" + pwdError + " deletepwdId:" + mPwdId);
            // Only 1000 counts as success for deletion. 1101 goes to onError.
            if (pwdError == 1000) {
                SyncPwdByIdRequestInfo syncPwdRequestInfo = new SyncPwdByIdRequestInfo();
                syncPwdRequestInfo.setDeviceId(Integer.parseInt(mDeviceId));
                syncPwdRequestInfo.setOperation(2);
                syncPwdRequestInfo.setPasswordId(mPwdId);
                // Delete sync uses operation 2 and stage 3. It sends no name or permission.
                syncPwdById(syncPwdRequestInfo, cmdId, 3);
            } else {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(pwdError, "删除密码失败");
                }
            }
        } else if (map.containsKey(161)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 161, 4)) {
                return;
            }
            MyLogger.ddLog(TAG).e("更新密码返回结果");
            int cmdId = BytesUtilsBE.byteInt((byte[]) map.get(130));
            MyLogger.ddLog(TAG).e("pwdId:" + mPwdId);
            byte[] pwdByte = (byte[]) map.get(161);
            int pwdError = BytesUtilsBE.getShort(pwdByte[0], pwdByte[1]);
            mPwdId = BytesUtilsBE.getShort(pwdByte[2], pwdByte[3]);
            MyLogger.ddLog(TAG).e("更新密码返回结果 mPwdId:" + mPwdId + ", pwdError:" + pwdError);
            if (pwdError == 1000) {

                MyLogger.ddLog(TAG).e("更新密码返回结果，开始sendRemoteRspCommand");
                SyncPwdByIdRequestInfo syncPwdByIdRequestInfo = new SyncPwdByIdRequestInfo();
                syncPwdByIdRequestInfo.setDeviceId(Integer.parseInt(mDeviceId));
                // Maps update type to sync operation: 1→5, 2→4, 3 and 4→3. Other values leave the
                // operation unset.
                if (mUpdatePwdType == 1) {
                    syncPwdByIdRequestInfo.setOperation(5);
                } else if (mUpdatePwdType == 2) {
                    syncPwdByIdRequestInfo.setOperation(4);
                } else if (mUpdatePwdType == 3 || mUpdatePwdType == 4) {
                    syncPwdByIdRequestInfo.setOperation(3);
                }
                syncPwdByIdRequestInfo.setPasswordId(mPwdId);
                // With no pending password (not updated from this phone) the id alone is synced.
                if (mPwd != null) {
                    syncPwdByIdRequestInfo.setName(mPwd.getName());
                    syncPwdByIdRequestInfo.setPermission(mPwd.getPermission());
                    syncPwdByIdRequestInfo.setBack_rent_remind(mPwd.getBack_rent_remind());
                }
                // Update sync uses stage 4.
                syncPwdById(syncPwdByIdRequestInfo, cmdId, 4);
            } else {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(pwdError, "更新密码失败");
                }
            }
        } else if (map.containsKey(82)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 82, 4)) {
                return;
            }
            byte[] cmdIdBytes = (byte[]) map.get(130);
            MyLogger.ddLog(TAG).e("cmdIdByteString:" + DingTextUtils.convertToHexStringWithSpace(cmdIdBytes));
            int cmdId = BytesUtilsBE.byteInt(cmdIdBytes);
            MyLogger.ddLog(TAG).e("deleteFingerprint cmdId:" + cmdId);
            byte[] deleteFpResult = (byte[]) map.get(82);
            MyLogger.ddLog(TAG).e("mDeleteResultByte:" + DingTextUtils.convertToHexStringWithSpace((byte[]) map.get(82)));
            int fpError = BytesUtilsBE.getShort(deleteFpResult[0], deleteFpResult[1]);
            int fpid = BytesUtilsBE.getShort(deleteFpResult[2], deleteFpResult[3]);
            MyLogger.ddLog(TAG).e("deleteId:" + fpid + " deleteError:" + fpError);
            // The lock is acknowledged before the result is checked, so it gets a response whether
            // deletion succeeded or failed.
            sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdId, 0, 5);
            if (fpError == 1000) {
                // The fingerprint is removed locally, then the list is reloaded from file so the
                // in-memory list matches it.
                mDeviceInfoManger.deleteFingerPrint(mCurUuid, fpid);
                mDeviceInfoManger.syncFingerPrintListFromFile(mCurUuid);
                if (mOperateFpCallback != null) {
                    // Success and failure both report code 6026 and differ only in the message
                    // text.
                    mOperateFpCallback.onProgress(6026,
                            "删除指纹成功");
                }
            } else {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6026,
                            "删除指纹失败");
                }
            }
        } else if (map.containsKey(145)) {
            if (!hasBytes(map, 130, 0) || !hasBytes(map, 145, 2)) {
                return;
            }
            MyLogger.ddLog(TAG).e("更新指纹返回结果");
            int cmdId = BytesUtilsBE.byteInt((byte[]) map.get(130));
            byte[] fpByte = (byte[]) map.get(145);
            int fpError = BytesUtilsBE.getShort(fpByte[0], fpByte[1]);
            MyLogger.ddLog(TAG).e("更新指纹返回结果 mPwdId:" + mPwdId + ", fpError:" + fpError);
            if (fpError == 1000) {
                MyLogger.ddLog(TAG).e("更新指纹返回结果，开始sendRemoteRspCommand");
                // Unlike fingerprint deletion, the acknowledgement is sent only on success. A
                // failure goes to onError instead.
                sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdId, 0, 6);
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6045,
                            "更新指纹成功");
                }
            } else {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onError(fpError, "更新指纹返回结果失败");
                }
            }
        }
    }

    /**
     * False for a null array or one shorter than length, so callers skip the field and keep its
     * default.
     */
    private static boolean hasLength(byte[] bytes, int length) {
        return bytes != null && bytes.length >= length;
    }

    /**
     * Branches on the first key found in the decrypted map, and the else-if order decides which
     * one wins: a map holding both 16 and 164 only runs the battery branch. A map with none of the
     * listed keys falls through to the registration-finish branch at the end.
     */
    private void handlePostDeviceDataCmd(BleCommand cmd) {
        BleCmdPostDeviceRet cmd_post_data_ret = (BleCmdPostDeviceRet) cmd;

        // With the new protocol the challenge code must be stored before decryption, because
        // decryptDataNewProtocol below reads mChallengeCode. An empty challenge keeps the previous
        // code.
        if (mIsUseNewProtocol) {
            //判断挑战码是否存在
            String challengeText = BytesUtilsBE.byteArrayToStr(cmd_post_data_ret.challengeRandom);
            if (!TextUtils.isEmpty(challengeText)) {
                mChallengeCode = challengeText;
                if (mActionMode == 1) {
                    if (mBleKeyUsed == 1) {
                        mHandler.sendEmptyMessage(MSG_GET_SESSION_KEY_FROM_SERVER);
                    } else {
                        mHandler.sendEmptyMessage(MSG_GET_SESSION_KEY_FROM_SERVER);
                    }
                } else if (mActionMode == 28) {
                    sendUnlockCommand(mDeviceInfoManger.getBleKey(mCurUuid), -255, 1);
                } else {
                    if (mActionMode == 11 || mActionMode == 4 || mActionMode == 5 || mActionMode == 3
                            || mActionMode == 6 || mActionMode == 13 || mActionMode == 15 || mActionMode == 31
                            || mActionMode == 19 || mActionMode == 18 || mActionMode == 20 || mActionMode == 21
                            || mActionMode == 22 || mActionMode == 23 || mActionMode == 24 || mActionMode == 25
                            || mActionMode == 26 || mActionMode == 27 || mActionMode == 30 || mActionMode == 32
                            || mActionMode == 33 || mActionMode == 37 || mActionMode == 38 || mActionMode == 35
                            || mActionMode == 36 || mActionMode == 39) {
                        mHandler.sendEmptyMessage(MSG_GET_SESSION_KEY_FROM_SERVER);
                    }
                }
            }
        }

        // The new protocol swaps the lock's timestamp for the phone's clock in seconds, for
        // example 1700000000500 ms becomes 1700000000. Only the old-protocol decrypt reads
        // updateTime.
        long updateTime = cmd_post_data_ret.timeStamp;
        if (mIsUseNewProtocol) {
            updateTime = System.currentTimeMillis() / 1000;
        }
        // mCurUuid must be at least 10 characters long, or substring throws before decryption. For
        // example, a 22-character uuid leaves a 12-character main uuid. This runs on both
        // protocols, although only the old one uses the result.
        String mainUuid = mCurUuid.substring(10);

        MyLogger.ddLog(TAG).e("接收到post_device_data 数据" + cmd_post_data_ret.toString());
        HashMap<Integer, Object> parsed_data = null;
        if (cmd_post_data_ret.encryptData != null) {
            if (mIsUseNewProtocol) {
                parsed_data = StackL2.decryptDataNewProtocol(cmd_post_data_ret.encryptData, mSessionKey, mChallengeCode);

            } else {
                parsed_data = StackL2.decryptData(cmd_post_data_ret.encryptData, mainUuid, updateTime, mCurTranskey);
            }
        }

        // A missing payload or a failed decrypt ends here silently, and no callback is told.
        if (parsed_data == null) {
            return;
        }

        //返回的是电量信息
        if (parsed_data.containsKey(16)) {
            BleCmdBatteryRet cmdBatteryRet = new BleCmdBatteryRet(cmd.seqId, parsed_data);
            // Mode 7 chains battery upload, then token reset, then sending the key to the lock.
            // Mode 12 chains upload, then register-finish. Mode 11 only reports to
            // mBatteryCallback. In any other mode the parsed battery is dropped.
            if (mActionMode == 7) {
                MyLogger.ddLog(TAG).e("向服务器上传电量" + cmdBatteryRet.battery);
                BatteryInfo bateryInfo = new BatteryInfo();
                bateryInfo.setBatt(cmdBatteryRet.battery);
                HttpManager.uploadBattery(mDeviceId, bateryInfo, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        HttpManager.resetBleToken(mDeviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                            @Override
                            public void onSuccess(BleKeyInfo bleKeyInfo) {
                                // mActionMode is read again when the token reply arrives, so the
                                // mode at callback time, not at upload time, picks the branch.
                                if (mActionMode == 7 || mActionMode == 12) {
                                    MyLogger.ddLog(TAG).e("bleKeyInfo received");
                                    bleKeyInfo.setUuid(mCurUuid);
                                    // mCurGatt must still be non-null when this network callback
                                    // runs.
                                    bleKeyInfo.setAddress(mCurGatt.getDevice().getAddress());
                                    bleKeyInfo.setTransKey(mCurTranskey);
                                    if (mActionMode == 7 || mActionMode == 12) {
                                        bleKeyInfo.setIs_default(1);
                                    } else {
                                        bleKeyInfo.setIs_default(0);
                                    }
                                    // As after every other reset, the key is decrypted and kept, so
                                    // the lock and the phone hold the same token.
                                    try {
                                        bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), mEncryptKey));
                                        bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), mEncryptKey));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mDeviceInfoManger.addBleKey(bleKeyInfo);

                                    MyLogger.ddLog(TAG).e("向门锁下发牙钥匙, mCurGatt is: " + mCurGatt);
                                    sendBleKeyCommand(bleKeyInfo, mCurUuid, mCurTranskey);
                                } else if (mActionMode == 1) {
                                    ArrayList<OpenDoorHistoryInfo> openDoorHistoryInfos = DeviceInfoManager.getInstance(mContext)
                                            .syncHistoryFromFile(mCurUuid);

                                    // Used when there is no local history. Otherwise entry 0's
                                    // millisecond time is converted to seconds and used as the
                                    // start time.
                                    long localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                                    if (openDoorHistoryInfos != null && openDoorHistoryInfos.size() != 0) {
                                        localLastTime = openDoorHistoryInfos.get(0).getTime() / 1000;
                                    }
                                    // Both history lists are cleared before the time command so
                                    // that the new sync starts from empty.
                                    mOpenDoorHistory.clear();
                                    mWarnHistory.clear();
                                    sendTimeCommand(mCurUuid, mCurTranskey, localLastTime);
                                }
                            }

                            @Override
                            public void onError(int code, String error) {
                                //此处的失败为，向服务器获取蓝牙钥匙失败
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                            }

                            @Override
                            public void onWrong(int error, String wrong) {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, wrong);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String error) {
                        if (code == 4001) {
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                        } else {
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                        }
                    }

                    @Override
                    public void onWrong(int error, String wrong) {
                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, wrong);
                    }
                });
            } else if (mActionMode == 12) {
                MyLogger.ddLog(TAG).e("暗绑过程中向服务器上传电量" + cmdBatteryRet.battery);
                BatteryInfo bateryInfo = new BatteryInfo();
                bateryInfo.setBatt(cmdBatteryRet.battery);
                HttpManager.uploadBattery(mDeviceId, bateryInfo, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        MyLogger.ddLog(TAG).e("暗绑过程中向服务器上传电量结束");
                        MyLogger.ddLog(TAG).e("向锁发送注册完成命令");
                        sendRegisterFinishCommand(mCurUuid, mCurTranskey);
                    }

                    @Override
                    public void onError(int code, String error) {
                        if (code == 4001) {
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                        } else {
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                        }
                    }

                    @Override
                    public void onWrong(int error, String wrong) {
                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, wrong);
                    }
                });
            } else if (mActionMode == 11) {
                BatteryInfo bateryInfo = new BatteryInfo();
                bateryInfo.setBatt(cmdBatteryRet.battery);
                HttpManager.uploadBattery(mDeviceId, bateryInfo, new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        MyLogger.ddLog(TAG).e("uploadBattery-----onSuccess");
                        // Reports 6048 on success and 6049 on either failure kind, with the
                        // battery value as a string.
                        mBatteryCallback.onSuccess(6048, cmdBatteryRet.battery + "");
                    }

                    @Override
                    public void onError(int code, String error) {
                        MyLogger.ddLog(TAG).e("uploadBattery-----error");
                        mBatteryCallback.onError(6049, error);
                    }

                    @Override
                    public void onWrong(int error, String wrong) {
                        mBatteryCallback.onError(6049, wrong);
                    }
                });
            }
        }
        //返回的是BLE id列表
        else if (parsed_data.containsKey(164)) {
            List<Integer> pwdIdList = StackL2.parsePwdIdList((byte[]) parsed_data.get(164));
            MyLogger.ddLog(TAG).d("蓝牙钥匙ID列表返回结果");
            // The parsed id list goes to the server, and the result is only relayed if
            // mGeneralCallback is set.
            mHttpMethod.uploadBleKeyIdList2Server(mContext, mCurUuid, pwdIdList, new YDBleCallback.GeneralCallback() {
                @Override
                public void onSuccess(Object... values) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onError(code, msg);
                    }
                }
            });
        }
        //返回的是密码id列表
        else if (parsed_data.containsKey(68)) {
            List<Integer> pwdIdList = StackL2.parsePwdIdList((byte[]) parsed_data.get(68));
            // A list that cannot be parsed aborts the sync and leaves the previous mPwdIdList in
            // place.
            if (pwdIdList == null) {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "嵌入式返回密码id列表错误");
                }
                return;
            } else {
                //清空密码id列表
                mPwdIdList.clear();
                mPwdIdList.addAll(pwdIdList);
                MyLogger.ddLog(TAG).e("获取密码id列表成功 mPwdIdList size:" + mPwdIdList.size());

                //如果密码列表没有密码
                if (mPwdIdList.size() == 0 && mOperatePwdCallback != null) {
                    UploadPwdListInfo info = new UploadPwdListInfo();
                    info.setPasswords(mLockPasswords);
                    info.setTime(System.currentTimeMillis());
                    HttpManager.uploadPwdList(mDeviceId, info, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onSuccess(0, "密码列表已经更新");
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }

                        @Override
                        public void onWrong(int error, String wrong) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }
                    });
                }
            }
        }
        //密码明细列表
        else if (parsed_data.containsKey(71)) {
            MyLogger.ddLog(TAG).e("密码列表返回结果:");
            ArrayList<LockPasswordInfo> pwdList = StackL2.parsePwdList((byte[]) parsed_data.get(71));
            if (pwdList != null) {
                MyLogger.ddLog(TAG).e("pwdList size:" + pwdList.size());
                mLockPasswords.addAll(pwdList);
            }

            MyLogger.ddLog(TAG).e("mLockPasswords size:" + mLockPasswords.size() + " mPwdIdList size is: " + mPwdIdList.size());
            // Detail packets add to mLockPasswords, and the merge only runs once their count
            // equals the id count from key 68. The list must therefore be empty when a sync
            // starts. A total that skips past the id count never triggers anything.
            if (mLockPasswords.size() == mPwdIdList.size()) {
                if (mActionMode == 3 || mActionMode == 5) {
                    MyLogger.ddLog(TAG).e("mServerPasswordList size:" + mServerPasswordList.size());
                    // The merge is skipped when either list is empty, which leaves pwd_state and
                    // operation exactly as parsed from the lock.
                    if (mLockPasswords.size() > 0 && mServerPasswordList.size() > 0) {
                        for (LockPasswordInfo pwdInfoLocal : mLockPasswords) {
                            MyLogger.ddLog(TAG).e("local info:" + pwdInfoLocal.toString());

                            boolean isExist = false;
                            for (LockPasswordInfo pwdInfoServer : mServerPasswordList) {
                                MyLogger.ddLog(TAG).e("server info:" + pwdInfoServer.toString());
                                if (pwdInfoServer.getId() == pwdInfoLocal.getId()) {
                                    pwdInfoLocal.setName(pwdInfoServer.getName());
                                    pwdInfoLocal.setOperation(pwdInfoServer.getOperation());
                                    pwdInfoLocal.setOperation_stage(pwdInfoServer.getOperation_stage());
                                    pwdInfoLocal.setNotify(pwdInfoServer.getNotify());
                                    pwdInfoLocal.setTime(pwdInfoServer.getTime());
                                    isExist = true;
                                    break;
                                }
                            }

                            // Passwords the server does not know are marked operation 1, stage 3
                            // before upload.
                            if (!isExist) {
                                pwdInfoLocal.setOperation(1);
                                pwdInfoLocal.setOperation_stage(3);
                            }

                            // State mapping: state 2 becomes 5. Otherwise permission status 1
                            // gives 2, past end gives 4, before begin gives 3, and anything else
                            // gives 2. Times are compared in seconds. For example, begin 1000, end
                            // 2000 and now 2500 give 4.
                            if (pwdInfoLocal.getPwd_state() == 2) {
                                pwdInfoLocal.setPwd_state(5);
                            } else {
                                if (pwdInfoLocal.getPermission().getStatus() == 1) {
                                    pwdInfoLocal.setPwd_state(2);
                                } else if (System.currentTimeMillis() / 1000 > pwdInfoLocal.getPermission().getEnd()) {
                                    pwdInfoLocal.setPwd_state(4);
                                } else if (System.currentTimeMillis() / 1000 < pwdInfoLocal.getPermission().getBegin()) {
                                    pwdInfoLocal.setPwd_state(3);
                                } else {
                                    pwdInfoLocal.setPwd_state(2);
                                }
                            }
                        }
                    }
                }

                if (mActionMode == 3) {
                    UploadPwdListInfo info = new UploadPwdListInfo();
                    info.setPasswords(mLockPasswords);
                    info.setTime(System.currentTimeMillis());
                    HttpManager.uploadPwdList(mDeviceId, info, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onSuccess(0, "密码列表已经更新");
                            }

                            //再从服务器获取密码列表
                            if (mIsGetPasswordFromServer) {
                                // The flag is cleared before the refetch so the refetch runs only
                                // once per sync.
                                mIsGetPasswordFromServer = false;
                                getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }

                        @Override
                        public void onWrong(int error, String wrong) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onError(Constants.YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED, "更新密码列表失败");
                            }
                        }
                    });
                } else if (mActionMode == 5) {
                    MyLogger.ddLog(TAG).e("取得锁里的密码列表，开始删除指定密码， pwdid is：" + mPwdId);
                    // The delete is posted 500 ms later on mHandler rather than sent from inside
                    // this handler. mPwdId is static and is read when the runnable runs.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendDelPwdListCommand(mCurUuid, mPwdId, mCurTranskey);
                        }
                    }, 500);
                } else if (mActionMode == 20) {
                    MyLogger.ddLog(TAG).e("取得锁里的密码列表，开始更新指定密码， pwdid is：" + mPwdId);
                    // Same 500 ms deferral for an update. mPwd and the static mUpdatePwdType are
                    // read at run time.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendUpdatePwdCommand(mPwd, mUpdatePwdType, mCurUuid, mCurTranskey);
                        }
                    }, 500);
                } else if (mActionMode == 4) {
                    MyLogger.ddLog(TAG).e("添加密码");
                    // In mode 4 every entry is marked stage 3 before the list is uploaded.
                    for (LockPasswordInfo info : mLockPasswords) {
                        info.setOperation_stage(3);
                    }
                    UploadPwdListInfo info = new UploadPwdListInfo();
                    info.setPasswords(mLockPasswords);
                    info.setTime(System.currentTimeMillis());
                    HttpManager.uploadPwdList(mDeviceId, info, new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onSuccess("添加密码成功，上传密码列表到服务器成功");
                            }
                        }

                        @Override
                        public void onError(int code, String error) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onError(code, "添加密码失败, 上传密码列表到服务器失败");
                            }
                        }

                        @Override
                        public void onWrong(int error, String wrong) {
                            if (mOperatePwdCallback != null) {
                                mOperatePwdCallback.onError(error, "添加密码失败, 上传密码列表到服务器失败");
                            }
                        }
                    });
                }
            }
        }
        //返回的是指纹录入状态
        else if (parsed_data.containsKey(84)) {
            // Any field that is missing or shorter than needed stays -1. An errorCode of -1
            // therefore goes to the generic 6019 failure.
            HashMap<Integer, Object> map = BleStack.originalDataToMap((byte[]) parsed_data.get(84));
            int totalCount = -1;
            int currentCount = -1;
            int errorCode = -1;
            int fpId = -1;
            int stepNum = -1;

            if (map.containsKey(142)) {
                byte[] stepNumBytes = (byte[]) map.get(142);
                if (hasLength(stepNumBytes, 2)) {
                    stepNum = BytesUtilsBE.getShort(stepNumBytes[0], stepNumBytes[1]);
                }
            }

            if (map.containsKey(143)) {
                byte[] countBytes = (byte[]) map.get(143);
                if (hasLength(countBytes, 4)) {
                    // Key 143 packs two 2-byte values: total in bytes 0-1 and current in bytes
                    // 2-3.
                    totalCount = BytesUtilsBE.getShort(countBytes[0], countBytes[1]);
                    currentCount = BytesUtilsBE.getShort(countBytes[2], countBytes[3]);
                }
            }

            if (map.containsKey(131)) {
                byte[] errorCodeBytes = (byte[]) map.get(131);
                if (hasLength(errorCodeBytes, 2)) {
                    errorCode = BytesUtilsBE.getShort(errorCodeBytes[0], errorCodeBytes[1]);
                }
            }

            if (map.containsKey(73)) {
                byte[] fpIdBytes = (byte[]) map.get(73);
                if (hasLength(fpIdBytes, 2)) {
                    fpId = BytesUtilsBE.getShort(fpIdBytes[0], fpIdBytes[1]);
                }
            }

            // In mode 36 the worker gets the raw status, and none of the steps below run.
            if (mActionMode == 36 && mPassThroughWorker != null) {
                mPassThroughWorker.handleFpEnrollStatus(cmd_post_data_ret, errorCode, stepNum, totalCount, currentCount);
            } else {
                MyLogger.ddLog(TAG).e("addFp errorCode:" + errorCode + ", mStepNum:" + stepNum + ", mTotalCount:" + totalCount + ", mCurrentCount:" + currentCount);
                if (errorCode == 1000) {
                    if (stepNum == 1001 || stepNum == 1000) {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onStage(6017, totalCount, currentCount);
                            MyLogger.ddLog(TAG).d("---添加指纹进度回调");
                        }
                    } else if (stepNum == 1003) {
                        // Type 1 saves the enrolled print directly. Type 2 first fetches its
                        // template from the lock.
                        if (mAddFingerprintType == 1) {
                            if (mOperateFpCallback != null) {
                                mOperateFpCallback.onProgress(6018, "录入指纹成功");
                            }
                            sendSaveFingerPrintCommand();
                        } else if (mAddFingerprintType == 2) {
                            sendGetFingerPrintTemplateCommand();
                            MyLogger.ddLog(TAG).d("---发送从门锁获取指纹模板广播");
                        }
                    } else if (stepNum == 1005) {
                        // Steps 1005, 1006 and 1007 only act while mOperateFpCallback is set.
                        // Without it the template upload, save and server report are not started.
                        // Step 1003 still sends its commands either way.
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6031,
                                    "从门锁获取指纹模板成功");
                            MyLogger.ddLog(TAG).d("---从门锁获取指纹模板成功");
                            mIsGettingTemplate = false;
                            uploadFingerprintTemplateToServer();
                        }
                    } else if (stepNum == 1006) {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6033,
                                    "下载指纹模板到门锁成功");
                            MyLogger.ddLog(TAG).d("---下载指纹模板到门锁成功");
                            // mAddFingerprintType is static, so resetting it to 1 here affects
                            // every instance. The next 1007 step then reports to the server.
                            mAddFingerprintType = 1;
                            // The template id becomes the foreign key before the save command is
                            // sent.
                            mFingerPrintInfo.setForeign_key(mFingerPrintInfo.getFp_template_id());
                            sendSaveFingerPrintCommand();
                        }
                    } else if (stepNum == 1007) {
                        if (mOperateFpCallback != null) {
                            if (mAddFingerprintType == 1) {
                                mOperateFpCallback.onProgress(6036, "门锁保存指纹模板成功");
                                MyLogger.ddLog(TAG).d("---门锁保存指纹模板成功");
                                saveFingerprintResultToServer(1);
                            } else {
                                MyLogger.ddLog(TAG).d("---门锁录入结束，不保存指纹模板");
                            }
                        }
                    }
                } else {
                    if (errorCode == 1109) {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6037, "指纹保存失败");
                            MyLogger.ddLog(TAG).d("---指纹保存失败");
                            saveFingerprintResultToServer(2);
                        }
                    } else if (errorCode == 1110) {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6035, "指纹模板获取失败");
                            MyLogger.ddLog(TAG).d("---指纹模板获取失败");
                        }
                    } else if (errorCode == 1111) {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6038, "指纹模板校验失败");
                            MyLogger.ddLog(TAG).d("---指纹模板校验失败");
                        }
                    } else {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onProgress(6019, "添加指纹失败");
                            MyLogger.ddLog(TAG).d("---发送添加指纹失败广播" + errorCode);
                        }
                    }
                }
            }
        }
        //返回的是指纹模板的信息
        else if (parsed_data.containsKey(146)) {
            byte[] fingerPrintTemplateTotal = (byte[]) parsed_data.get(146);

            MyLogger.ddLog(TAG).d("---mFingerPrintTemplateTotal:" + BytesUtilsBE.byte2HexStr(fingerPrintTemplateTotal));
            HashMap<Integer, Object> map = BleStack.originalDataToMap(fingerPrintTemplateTotal);

            if (map.containsKey(73)) {
                byte[] fpIdBytes = (byte[]) map.get(73);
                if (hasLength(fpIdBytes, 2)) {
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateTotal FpId:" + BytesUtilsBE.getShort(fpIdBytes[0], fpIdBytes[1]));
                }
            }

            if (map.containsKey(62)) {
                byte[] crcBytes = (byte[]) map.get(62);
                if (hasLength(crcBytes, 2)) {
                    // The template CRC is also written to shared preferences under
                    // "fp_template_crc".
                    mFingerprintTemplateCRC = BytesUtilsBE.getShort(crcBytes[0], crcBytes[1]);
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateTotal mFingerprintTemplateCRC:" + mFingerprintTemplateCRC);
                    SPUtil.getInstance(mContext).put("fp_template_crc", mFingerprintTemplateCRC);
                }
            }

            if (map.containsKey(63)) {
                mFingerprintTemplateTotalLength = BytesUtilsBE.byteInt((byte[]) map.get(63));
                MyLogger.ddLog(TAG).e("mFingerPrintTemplateTotal mFingerprintTemplateTotalLength:" +
                        mFingerprintTemplateTotalLength);
            }
        } else if (parsed_data.containsKey(147)) {
            byte[] fingerPrintTemplateTotal = (byte[]) parsed_data.get(147);

            MyLogger.ddLog(TAG).d("---mFingerPrintTemplateSendTotal:" + BytesUtilsBE.byte2HexStr(fingerPrintTemplateTotal));
            HashMap<Integer, Object> map = BleStack.originalDataToMap(fingerPrintTemplateTotal);

            if (map.containsKey(73)) {
                byte[] fpIdBytes = (byte[]) map.get(73);
                if (hasLength(fpIdBytes, 2)) {
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal FpId:" + BytesUtilsBE.getShort(fpIdBytes[0], fpIdBytes[1]));
                }
            }

            if (map.containsKey(56)) {
                mFpTemplateOffset = BytesUtilsBE.byteInt((byte[]) map.get(56));
                MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal mFpTemplateOffset:" + mFpTemplateOffset);
            }

            if (map.containsKey(57)) {
                byte[] lengthBytes = (byte[]) map.get(57);
                if (hasLength(lengthBytes, 2)) {
                    mFingerprintTemplateSingleLength = BytesUtilsBE.getShort(lengthBytes[0], lengthBytes[1]);
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal mFingerprintTemplateSingleLength:" +
                            mFingerprintTemplateSingleLength);
                }
            }

            if (map.containsKey(216)) {
                byte[] countBytes = (byte[]) map.get(216);
                if (hasLength(countBytes, 2)) {
                    mFingerprintTemplateSingleCount = BytesUtilsBE.getShort(countBytes[0], countBytes[1]);
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal mFingerprintTemplateSinglemCount:" +
                            mFingerprintTemplateSingleCount);
                }
            }

            // Mode 36 hands the offset, chunk length and chunk count to the worker instead of the
            // handler.
            if (mActionMode == 36 && mPassThroughWorker != null) {
                mPassThroughWorker.handleRequestFpTemplateData(mFpTemplateOffset, mFingerprintTemplateSingleLength,
                        mFingerprintTemplateSingleCount);
            } else {
                //开始获取模板数据
                mHandler.removeMessages(MSG_SEND_FINGERPRINT_ORIGINAL_TEMPLATE_DATA);
                mHandler.sendEmptyMessageDelayed(MSG_SEND_FINGERPRINT_ORIGINAL_TEMPLATE_DATA, 0);
            }
        }
        //返回的是指纹id列表
        else if (parsed_data.containsKey(83)) {
            List<Integer> pwdIdList = StackL2.parsePwdIdList((byte[]) parsed_data.get(83));
            // The same parse-failure rule as for password ids applies: report 6021 and keep the
            // old list.
            if (pwdIdList == null) {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6021, "嵌入式返回的职位id列表错误");
                }
                return;
            } else {
                //清空指纹id列表
                mFingerPrintIdList.clear();
                mFingerPrintIdList.addAll(pwdIdList);
                int fingerPrintIdListSize = mFingerPrintIdList.size();
                MyLogger.ddLog(TAG).d("fingerPrintIdList size:" + fingerPrintIdListSize);

                //如果指纹列表为空
                if (fingerPrintIdListSize == 0 && mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6020, "同步指纹列表到服务器成功");
                }
            }
        }
        //返回的是指纹明细列表
        else if (parsed_data.containsKey(176)) {
            MyLogger.ddLog(TAG).e("指纹列表返回结果:");
            ArrayList<FingerPrintInfo> fpList = StackL2.parseFpList((byte[]) parsed_data.get(176));
            if (fpList != null) {
                MyLogger.ddLog(TAG).e("指纹列表返回结果 fpList size:" + fpList.size());
                mFingerPrintList.addAll(fpList);
                MyLogger.ddLog(TAG).e("指纹列表返回结果 mFingerPrintList size:" + mFingerPrintList.size());
                for (int i = 0; i < mFingerPrintList.size(); i++) {
                    MyLogger.ddLog(TAG).e("指纹列表返回结果 mFingerPrintList item:" + mFingerPrintList.get(i).toString());
                }
            }

            // The server list is only fetched once the accumulated details match the id count.
            // Like the password list, mFingerPrintList must start empty.
            if (mFingerPrintIdList.size() == mFingerPrintList.size()) {
                getFingerprintListFromServer();
            }
        }
        //返回的是操作记录列表
        else if (parsed_data.containsKey(113)) {
            byte[] eventRecordBytes = (byte[]) parsed_data.get(113);
            MyLogger.ddLog(TAG).e("历史记录列表返回结果: " + BytesUtilsBE.byte2HexStr(eventRecordBytes));
            // Key 241 carries the number of records still to come. Without it the whole packet,
            // records included, is dropped.
            byte[] remainingNumBytes = (byte[]) parsed_data.get(241);
            if (!hasLength(remainingNumBytes, 2)) {
                return;
            }
            int remainingNum = BytesUtilsBE.getShort(remainingNumBytes[0], remainingNumBytes[1]);
            MyLogger.ddLog(TAG).e("本次返回记录条数：" + remainingNum);
            // mHistoryNum is static and holds the remaining count from the first packet of a
            // batch. -1 means it has not been captured yet.
            if (mHistoryNum == -1) {
                mHistoryNum = remainingNum;
            }
            final ArrayList<OpenDoorHistoryInfo> historyList = StackL2.parseHistoryList(eventRecordBytes);
            if (historyList != null) {
                MyLogger.ddLog(TAG).e("historyList.size:" + historyList.size());
                mOpenDoorHistory.addAll(historyList);
            }

            //解析异常报警记录
            final ArrayList<WarnHistoryInfo> warnhistoryList = StackL2.parseWarnHistoryList(eventRecordBytes);
            if (warnhistoryList != null) {
                MyLogger.ddLog(TAG).e("warnhistoryList.size:" + warnhistoryList.size());
                mWarnHistory.addAll(warnhistoryList);
            }

            final int all_history_num = mOpenDoorHistory.size();
            //这是最后一个包
            if (remainingNum == 0) {
                //反转开门记录的顺序
                Collections.reverse(mOpenDoorHistory);
                if (mActionMode == 6) {
                    // In mode 6, a batch whose first packet reported exactly MAX_PACKET_ITEM_NUM
                    // (40) records is taken to have more behind it. Another batch is then
                    // requested from the time of entry 0 after the reversal.
                    if (mHistoryNum == MAX_PACKET_ITEM_NUM) {
                        MyLogger.ddLog(TAG).e("本次大包同步完成，再请求下个大包");
                        long localLastTime;
                        if (mOpenDoorHistory == null || mOpenDoorHistory.size() == 0) {
                            localLastTime = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
                        } else {
                            localLastTime = mOpenDoorHistory.get(0).getTime() / 1000;
                        }

                        MyLogger.ddLog(TAG).e("本次大包同步完成，再请求下个大包,localLastTime is: " + localLastTime);
                        final long finalLocalLastTime = localLastTime;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendTimeCommand(mCurUuid, mCurTranskey, finalLocalLastTime);
                            }
                        }, 500);
                        // Reset so that the next batch's first packet sets the count again.
                        mHistoryNum = -1;
                    } else {
                        BleStack.mBuffer = null;

                        //给用户一个同步成功的回调
                        if (mActionMode == 6 &&
                                mHistoryCallback != null) {
                            mHistoryCallback.onStage(Constants.YD_BLE_ERROR_CODE_SUCCESS, "同步历史记录成功");
                        }

                        MyLogger.ddLog(TAG).e("所有历史记录同步完成，开始上传服务器");
                        HttpManager.getHistoryBeginTime(mDeviceId, mSyncHistoryType, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {

                            @Override
                            public void onSuccess(SyncOpenDoorHistoryInfo syncOpenDoorInfo) {
                                // A server time of 0 stops here without uploading or calling any
                                // callback.
                                if (syncOpenDoorInfo.getTime() == 0) {
                                    return;
                                }

                                // The server returns seconds and records hold milliseconds. For
                                // example, 1600000000 becomes 1600000000000.
                                long timeStamp = syncOpenDoorInfo.getTime() * 1000;
                                MyLogger.ddLog(TAG).e("把新的历史记录上传到服务器" + mOpenDoorHistory.size());

                                if (mOpenDoorHistory != null && mOpenDoorHistory.size() > 0) {
                                    int lastIndex = 0;
                                    //先找出第一条晚于返回时间的记录的索引，然后再subList，取出它和它以后的记录上传
                                    int index = 0;
                                    // If no record is later than the server time, lastIndex stays
                                    // 0 and the whole list is sent.
                                    for (index = 0; index < mOpenDoorHistory.size(); index++) {
                                        if (mOpenDoorHistory.get(index).getTime() > timeStamp) {
                                            lastIndex = index;
                                            break;
                                        }
                                    }

                                    List<OpenDoorHistoryInfo> list = mOpenDoorHistory.subList(lastIndex, mOpenDoorHistory.size());
                                    Gson gson = new Gson();
                                    MyLogger.ddLog(TAG).e("上传的历史记录数据：" + gson.toJson(list));
                                    if (list != null && list.size() > 0) {
                                        // The first uploaded record's time replaces the server
                                        // time as the cutoff passed to uploadHistory2Server.
                                        timeStamp = list.get(0).getTime();
                                    }
                                    MyLogger.ddLog(TAG).e("删除锁xx时间之前的记录：" + timeStamp);
                                    uploadHistory2Server(gson.toJson(list), gson.toJson(mWarnHistory), timeStamp);
                                } else if (mWarnHistory != null && mWarnHistory.size() > 0) {
                                    Gson gson = new Gson();
                                    uploadHistory2Server(gson.toJson(mOpenDoorHistory), gson.toJson(mWarnHistory), timeStamp);
                                } else {
                                    MyLogger.ddLog(TAG).e("没有要上传的历史记录数据");
                                    //同步时间戳
                                    syncHistoryEndTime();

                                    //给用户一个同步成功的回调
                                    if (mActionMode == 2 &&
                                            mGeneralCallback != null) {
                                        mGeneralCallback.onSuccess();
                                    }
                                }
                            }

                            @Override
                            public void onWrong(int code, String error) {
                                if (mHistoryCallback != null) {
                                    mHistoryCallback.onError(code, "上传开门历史记录失败");
                                }
                            }

                            @Override
                            public void onError(int code, String error) {
                                if (mHistoryCallback != null) {
                                    mHistoryCallback.onError(code, "上传开门历史记录失败");
                                }
                            }
                        });
                    }
                } else if (mActionMode == 1) {
                    mHttpMethod.getServerTime(mContext, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... values) {
                            // values[0] == 0 marks success, and values[1] holds the time as a
                            // decimal string in seconds. Any other code leaves the sync without
                            // a callback.
                            if ((Integer) values[0] == 0) {
                                long timestamp = Long.parseLong((String) values[1]);
                                sendUtcTimeCommand(mCurUuid, mCurTranskey, timestamp);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(code, "get server time failed");
                            }
                        }

                        @Override
                        public void onWrong(String msg) {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(-1, "get server time failed");
                            }
                        }
                    });
                }
            }
        }
        //返回的是固件版本信息或NB信息
        else if (parsed_data.containsKey(47)
                || parsed_data.containsKey(156) || parsed_data.containsKey(155)) {
            //获取NB锁的版本等信息
            NBInfo nbInfo = null;
            // Either NB key may be absent, so parseNBInfo can receive a null for one of them.
            if(parsed_data.containsKey(156) || parsed_data.containsKey(155)) {
                MyLogger.ddLog(TAG).e("取得了NB版本信息，开始解析数据");
                nbInfo = StackL2.parseNBInfo((byte[])parsed_data.get(156), (byte[])parsed_data.get(155));
                MyLogger.ddLog(TAG).e("取得了NB版本信息，nbInfo:" + nbInfo);
            } else {
                MyLogger.ddLog(TAG).e("没有 L2_KEY_NB_INFO 或 L2_KEY_NB_RSSI");
            }

            if (parsed_data.containsKey(47)) {
                //取得版本信息
                String protocolVersion = "";
                String hardwareVersion = "";
                String appVersion = "";
                String zigbeeVersion = "";
                String bleVersion = "";
                String fpVersion = "";
                MyLogger.ddLog(TAG).e("取得了固件版本信息，开始解析数据");
                // Each version field is decoded with the platform default charset, which is UTF-8
                // on Android. A missing or empty field stays "".
                HashMap<Integer, Object> versionMap = StackL2.parseMap((byte[]) parsed_data.get(47));
                //协议版本
                if (versionMap.containsKey(46)) {
                    byte[] protocolVersionByte = (byte[]) versionMap.get(46);
                    if (protocolVersionByte != null && protocolVersionByte.length > 0) {
                        protocolVersion = new String(protocolVersionByte);
                        MyLogger.ddLog(TAG).d("protocolVersion:" + protocolVersion);
                    }
                }
                //硬件版本
                if (versionMap.containsKey(51)) {
                    byte[] hardwareVersionByte = (byte[]) versionMap.get(51);
                    if (hardwareVersionByte != null && hardwareVersionByte.length > 0) {
                        hardwareVersion = new String(hardwareVersionByte);
                        MyLogger.ddLog(TAG).d("hardwareVersion:" + hardwareVersion);
                    }
                }
                //主控固件版本
                if (versionMap.containsKey(52)) {
                    byte[] appVersionByte = (byte[]) versionMap.get(52);
                    if (appVersionByte != null && appVersionByte.length > 0) {
                        appVersion = new String(appVersionByte);
                        MyLogger.ddLog(TAG).d("appVersion:" + appVersion);
                    }
                }
                //zigbee版本
                if (versionMap.containsKey(53)) {
                    byte[] zigbeeVersionByte = (byte[]) versionMap.get(53);
                    if (zigbeeVersionByte != null && zigbeeVersionByte.length > 0) {
                        zigbeeVersion = new String(zigbeeVersionByte);
                        MyLogger.ddLog(TAG).d("zigbeeVersion:" + zigbeeVersion);
                    }
                }
                //ble版本
                if (versionMap.containsKey(40)) {
                    byte[] bleVersionByte = (byte[]) versionMap.get(40);
                    if (bleVersionByte != null && bleVersionByte.length > 0) {
                        bleVersion = new String(bleVersionByte);
                        MyLogger.ddLog(TAG).d("bleVersion:" + bleVersion);
                    }
                }
                //指纹版本
                if (versionMap.containsKey(41)) {
                    byte[] fpVersionByte = (byte[]) versionMap.get(41);
                    if (fpVersionByte != null && fpVersionByte.length > 0) {
                        fpVersion = new String(fpVersionByte);
                        MyLogger.ddLog(TAG).d("fpVersion:" + fpVersion);
                    }
                }

                // Mode 31 only uploads the versions. Otherwise the first handler present wins: the
                // new API worker, then master-control OTA, then plain OTA.
                if (mActionMode == 31) {
                    uploadLockVersionToServer(appVersion, zigbeeVersion, hardwareVersion,
                            protocolVersion, bleVersion, fpVersion, nbInfo);
                } else {
                    if(mFirmwareUpdateNewApiWorker != null)
                    {
                        mFirmwareUpdateNewApiWorker.checkVersion(appVersion, zigbeeVersion, hardwareVersion, protocolVersion, bleVersion, fpVersion, nbInfo);
                    }else if (mMasterControlOtaCallback != null) {
                        MyLogger.ddLog(TAG).d("mOTAVersion = " + mOTAVersion + " ----- appVersion = " + appVersion);
                        // Matching the target version means the update is already in place, so
                        // only the firmware info is uploaded. Any difference starts the upgrade.
                        if (mOTAVersion.equals(appVersion)) {
                            uploadFirmwareInfo(appVersion, zigbeeVersion, hardwareVersion,
                                    protocolVersion, bleVersion, fpVersion);
                        } else {
                            realUpgradeMasterControl(mOTAVersion, mCenterOtaFilePath);
                        }
                    } else if (mOtaCallback != null) {
                        //d2f的锁比较ble版本
                        if (Constants.D2F_MODEL_ARR[0].equals(mLockModel)) {
                                MyLogger.ddLog(TAG).e("这是d2f的锁"
                                        + "  mOTAVersion = " + mOTAVersion + "-----bleVersion = " + bleVersion + "------fpVersion" + fpVersion);
                                if (mOTAVersion.equals(bleVersion)) {
                                    uploadFirmwareInfo(appVersion, zigbeeVersion, hardwareVersion,
                                            protocolVersion, bleVersion, fpVersion);
                                } else {
                                    realUpdateFirmware();
                                }
                        } else {
                            MyLogger.ddLog(TAG).e("这是其他的锁"
                                    + "  mOTAVersion = " + mOTAVersion + "-----appVersion = " + appVersion + "------bleVersion" + bleVersion + "------fpVersion" + fpVersion);
                            if (mOTAVersion.equals(appVersion)) {
                                uploadFirmwareInfo(appVersion, zigbeeVersion, hardwareVersion,
                                        protocolVersion, bleVersion, fpVersion);
                            } else {
                                realUpdateFirmware();
                            }
                        }
                    }
                }
            }
        } else if (parsed_data.containsKey(112)) {//锁上报的事件
            String voltage = "";
            MyLogger.ddLog(TAG).i("lock report event");
            byte[] lockEvent = (byte[]) parsed_data.get(112);
            // Key 186 is a 2-byte value wrapped as a one-element JSON array. For example, 5800
            // becomes "[5800]". It stays "" when the key is absent.
            if (parsed_data.containsKey(186)) {
                byte[] epByte = (byte[]) parsed_data.get(186);
                if (hasLength(epByte, 2)) {
                    int epc = BytesUtilsBE.getShort(epByte[0], epByte[1]);
                    int battery[] = {epc};
                    Gson gson = new Gson();
                    voltage = gson.toJson(battery);
                }
            }

            LockEventInfo info = StackL2.parseLockEvent(lockEvent);
            MyLogger.ddLog(TAG).d("lockEventBytes: " + BytesUtilsBE.byte2HexStr(lockEvent) + ", battery_voltage: " + voltage + ", lockEventInfo:" + info);

            // Events that fail to parse are not uploaded.
            if (info != null) {
                info.setVoltage(voltage);
                info.setSource_name(mUserName);
                uploadLockEventToServer(info);
            }
        } else if (parsed_data.containsKey(150)) {
            MyLogger.ddLog(TAG).i("获取到锁config");
            byte[] lockConfigBytes = (byte[]) parsed_data.get(150);
            LockConfigInfo configInfo = StackL2.parseLockConfigInfo(lockConfigBytes);
            MyLogger.ddLog(TAG).i("获取到锁config：" + configInfo);
            // The parsed config is passed on as-is, even if parsing returned null.
            if (mConfigCallback != null) {
                mConfigCallback.onSuccess(configInfo);
            }
        }
        //返回NFC卡的ID列表
        else if (parsed_data.containsKey(203)) {
            List<Integer> nfcIdList = StackL2.parseNFCIdList((byte[]) parsed_data.get(203));
            // An NFC id list that cannot be parsed reports 6062 and keeps the previous ids.
            if (nfcIdList == null) {
                if (mOperateNFCCallback != null) {
                    mOperateNFCCallback.onError(6062, "嵌入式返回NFC id列表到错误");
                }
                return;
            } else {
                //清空NFC列表
                mNFCIdList.clear();
                mNFCIdList.addAll(nfcIdList);
                int nfcIdListSize = mNFCIdList.size();
                MyLogger.ddLog(TAG).d("mNFCIdList size:" + nfcIdListSize);

                //如果NFC列表为空
                if (nfcIdListSize == 0) {
                    uploadNFCListToServer(new ArrayList<LockNFCInfo>());
                }
            }
        } else if (parsed_data.containsKey(133)) {
            //返回的是NFC内容列表
            MyLogger.ddLog(TAG).e("NFC内容列表返回结果:");
            ArrayList<LockNFCInfo> nfcList = StackL2.parseNFCList((byte[]) parsed_data.get(133));
            if (nfcList != null) {
                MyLogger.ddLog(TAG).e("nfc列表返回结果 nfcList size:" + nfcList.size());
                mLocalNFCList.addAll(nfcList);
                for (int i = 0; i < nfcList.size(); i++) {
                    MyLogger.ddLog(TAG).e("nfc列表返回结果 mNFCList item:" + nfcList.get(i).toString());
                }
            }

            MyLogger.ddLog(TAG).e("判断 mNFCIdList size:" + mNFCIdList.size());
            MyLogger.ddLog(TAG).e("判断 mNFCList size:" + mLocalNFCList.size());
            // Content packets add to mLocalNFCList, and the server list is only fetched when the
            // count equals the id count.
            if (mNFCIdList.size() == mLocalNFCList.size()) {
                getNFCListFromServer();
            }
        } else {
            //保存锁地址信息和锁Uuid信息
            HashMap<String, String> uuidAddr = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
            if (uuidAddr.containsValue(mCurUuid)) {
                uuidAddr.remove(mCurUuid);
            }
            // The map is keyed by uuid, so put replaces any earlier address for this lock.
            // mCurGatt must be non-null.
            uuidAddr.put(mCurUuid, mCurGatt.getDevice().getAddress());
            FileUtils.syncHashMapToFile(mContext, uuidAddr, mPhoneNum + "_uuid_addr");

            MyLogger.ddLog(TAG).e("registerFinish");
            // Only modes 12 and 7 act on registration finish. Mode 12 confirms it to the server,
            // and mode 7 marks the BLE key as in use.
            if (mActionMode == 12) {
                        HttpManager.deviceRegisterOk(mDeviceId, "ok", new HttpInterface.NetCallback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                MyLogger.ddLog(TAG).e("registFinish ok");
                                mBindMethodCallback.onSuccess(Constants.YD_BLE_PROGRESS_CODE_BIND_SUCCESS, "设备绑定成功");
                            }

                            @Override
                            public void onError(int code, String error) {
                                mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, error);
                            }

                            @Override
                            public void onWrong(int error, String wrong) {
                                mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, wrong);
                            }
                        });

            } else if (mActionMode == 7) {
                //更新此mac mCurUuid的状态为使用中
                mHttpMethod.updateBleUsedState(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... values) {
                        mBindMethodCallback.onSuccess();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        mBindMethodCallback.onError(code, msg);
                    }

                    @Override
                    public void onWrong(String msg) {
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, msg);
                    }
                });
            }
        }
    }


    /**
     * Dispatches an encrypted acknowledgment by mActionMode. Modes not matched here only log the
     * error code.
     */
    private void handleSetDeviceStatusCmd(BleCmdEncryptRet bleCmdRet) {
        // The shortened uuid is only used as a decryption input by the old protocol, whose uuid
        // holds at least 10 characters.
        String uuidStr = mIsUseNewProtocol ? "" : mCurUuid.substring(10);
        MyLogger.ddLog(TAG).e("error code  is: " + bleCmdRet.errorCode);
        //设备反馈回执
        if (mActionMode == 7) {
            sendBatteryCommand(mCurUuid, mCurTranskey);
        } else if(mActionMode == 12){
            MyLogger.ddLog(TAG).e("向锁发送电量请求");
            try {
                // This blocks the calling thread for 500 ms before the battery request. If the
                // sleep is interrupted, the request is still sent at once.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendBatteryCommand(mCurUuid, mCurTranskey);
        } else if(mActionMode == 13){
            if(bleCmdRet.encryptData != null){
                MyLogger.ddLog(TAG).e("进入OTA模式返回结果");
                startDfuConnectAddress();
            }else {
                MyLogger.ddLog(TAG).i("bleCmdRet.encryptData is null");
            }
        } else if(mActionMode == 19){
            MyLogger.ddLog(TAG).i("同步服务器时间到锁成功");
            // mServerTimeCallback must be set before mode 19 runs, because it is called without a
            // null check.
            mServerTimeCallback.onSuccess("同步服务器时间到锁成功");
        } else if(mActionMode == 18){
            MyLogger.ddLog(TAG).i("set long link");
            HashMap longLinkMap = null;
            if(bleCmdRet.encryptData != null){
                if (mIsUseNewProtocol){
                    longLinkMap = StackL2.decryptDataNewProtocol(bleCmdRet.encryptData, mSessionKey, mChallengeCode);
                }else {
                    longLinkMap = StackL2.decryptData(bleCmdRet.encryptData, uuidStr, bleCmdRet.timeStamp, mCurTranskey);
                }
            }
            // A null map, from missing encrypted data or a failed decrypt, ends handling silently
            // with no callback.
            if(longLinkMap == null){
                return;
            }

            // If tag 1 is absent, -1 remains and the result is reported as a failure.
            int errCode = -1;
            if (longLinkMap.containsKey(1)) {
                byte[] bytes = (byte[]) longLinkMap.get(1);
                // Only the first byte of tag 1 counts, read unsigned, from 0 to 255.
                errCode = bytes[0]&0x0ff;
            }
            MyLogger.ddLog(TAG).e("long link error code: "+ errCode);
            if(errCode == 0){
                MyLogger.ddLog(TAG).e("设置长连接成功");
                // mLongLinkCallback must be non-null in mode 18.
                mLongLinkCallback.onSuccess();
            }else {
                MyLogger.ddLog(TAG).e("设置长连接失败");
                mLongLinkCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "设置长连接失败");
            }

        }else if(mActionMode == 26){
            MyLogger.ddLog(TAG).i("主控OTA");

            HashMap masterControlTotalMap = null;
            if (bleCmdRet.encryptData != null) {
                if (mIsUseNewProtocol) {
                    masterControlTotalMap = StackL2.decryptDataNewProtocol(bleCmdRet.encryptData, mSessionKey, mChallengeCode);
                } else {
                    masterControlTotalMap = StackL2.decryptData(bleCmdRet.encryptData, uuidStr, bleCmdRet.timeStamp, mCurTranskey);
                }
            }

            if(masterControlTotalMap == null){
                return;
            }

            // Each OTA field changes only when its tag is present. A missing tag keeps the value
            // from an earlier response.
            if(masterControlTotalMap.containsKey(56)){
                mMasterControlOtaOffset= BytesUtilsBE.byteInt((byte[])masterControlTotalMap.get(56));
                MyLogger.ddLog(TAG).e("masterControlTotalMap mMasterControlOtaOffset:"+mMasterControlOtaOffset);
            }
            if(masterControlTotalMap.containsKey(57)){
                byte []length = (byte[])masterControlTotalMap.get(57);
                mMasterControlOtaSingleLength = BytesUtilsBE.getShort(length[0],length[1]);
                MyLogger.ddLog(TAG).e("masterControlTotalMap mMasterControlOtaSingleLength:"+mMasterControlOtaSingleLength);
            }
            if(masterControlTotalMap.containsKey(216)){
                byte []count = (byte[])masterControlTotalMap.get(216);
                mMasterControlOtaSingleCount = BytesUtilsBE.getShort(count[0],count[1]);
                MyLogger.ddLog(TAG).e("masterControlTotalMap mMasterControlOtaSingleCount:"+mMasterControlOtaSingleCount);
            }
            if(masterControlTotalMap.containsKey(91)){
                byte []status = (byte[])masterControlTotalMap.get(91);
                // Masking reads the status byte as unsigned, so 0xFF gives 255 rather than -1.
                mMasterControlOtaStatus = status[0] & 0xff;
                MyLogger.ddLog(TAG).e("masterControlTotalMap mMasterControlOtaStatus:"+mMasterControlOtaStatus);
            }
            // The flag is set before message 110 is queued, so the handler sees it when the
            // message runs after this callback returns. The message is queued even when status 3
            // then ends the session below.
            mIsOTASendingData = true;
            mHandler.sendEmptyMessageDelayed(MSG_SEND_MASTER_CONTROL_OTA_ORIGINAL_DATA, 0);
            MyLogger.ddLog(TAG).e("receiveData   handler 中控信息 mMasterControlOtaStatus = " + mMasterControlOtaStatus);

            // Status 3 reports success, drops the connection, and queries firmware info 20000 ms
            // later on the handler.
            if(mMasterControlOtaStatus == 3){
                mMasterControlOtaCallback.onSuccess(0,"升级成功啦");
                stopConnect();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFirmwareInfo();
                    }
                },20000);
            }
        }
    }

    // handle ota new protocol msg.
    private void handleOTANewApiCmd(BleCmdAutoDecryptRet bleCmdRet){
        // The payload arrives already decrypted. A null map means nothing to act on.
        HashMap newOTASpecialMap = bleCmdRet.decryptMap;
        if(newOTASpecialMap == null){
            return;
        }

        MyLogger.ddLog(TAG).e("error code  is: " + bleCmdRet.errorCode);
        if (mActionMode == 37){
            // Mode 37 hands every decrypted response to the worker. Without a worker, responses
            // are ignored.
            if (mFirmwareUpdateNewApiWorker == null){
                return;
            }
            mFirmwareUpdateNewApiWorker.handleDeviceRsp(newOTASpecialMap);

        }else if (mActionMode == 38){
            if(mQuitOtaModeCallback == null){
                return;
            }

            // Only responses carrying tag 223 whose first two bytes decode to 1304 reach the
            // callback. Anything else is dropped without notice.
            if(newOTASpecialMap.containsKey(223)){
                int errCode = -1;
                if(newOTASpecialMap.containsKey(1)){
                    byte[] err = (byte[]) newOTASpecialMap.get(1);
                    errCode = BytesUtilsBE.getShort(err[0], err[1]);
                }
                MyLogger.ddLog(TAG).e("handleOTANewApiCmd error code: "+ errCode);

                byte [] spe = (byte[])newOTASpecialMap.get(223);
                int offset = BytesUtilsBE.getShort(spe[0], spe[1]);
                if(offset == 1304){
                    if(errCode == 1000){
                        mQuitOtaModeCallback.onSuccess("取消ota成功");
                    }else {
                        mQuitOtaModeCallback.onError(6104, "取消ota失败");
                    }
                }
            }
        }
    }

    /**
     * lockInfoType 2 carries the lock's configuration and starts the server uuid request. Type 1
     * acknowledges the uuid that was sent.
     */
    private void handleLockInfoCmd(BleCommand cmd) {
        MyLogger.ddLog(TAG).e("门锁配置信息:" + cmd.lockInfoType);
        if (cmd.lockInfoType == 2) { //设备配置信息返回回执
            //获取设备uuid，下一步
            BleCmdRequestConfigRet bleCmdRequestConfigRet = (BleCmdRequestConfigRet) cmd;
            LockerInfo lockerInfo = new LockerInfo();
            lockerInfo.setSn(bleCmdRequestConfigRet.device_sn);
            lockerInfo.setMac(bleCmdRequestConfigRet.device_mac);
            lockerInfo.setModelName(bleCmdRequestConfigRet.device_model);
            lockerInfo.setHardware_version(bleCmdRequestConfigRet.hardware_version);
            lockerInfo.setProtocol_version(bleCmdRequestConfigRet.protocol_version);
            lockerInfo.setHas_super(bleCmdRequestConfigRet.has_super);
            lockerInfo.setFactory_state(bleCmdRequestConfigRet.factory_state);
            lockerInfo.setApp_version(bleCmdRequestConfigRet.app_version);
            lockerInfo.setZigbee_version(bleCmdRequestConfigRet.zigbee_version);
            MyLogger.ddLog(TAG).d("device_sn:" + lockerInfo.getSn() + "mac:" +
                    lockerInfo.getMac() + "modelname:" + lockerInfo.getModelName() + "factory sn:" + lockerInfo.getFactory_state() + "zigbee_version:" + lockerInfo.getZigbee_version());
            MyLogger.ddLog(TAG).d("has_super:" + lockerInfo.getHas_super() + "hardware_version:" + lockerInfo.getHardware_version() + "protocol_version:" + lockerInfo.getProtocol_version() + "app_version:" + lockerInfo.getApp_version());
            // Only modes 7 and 12 ask the server for a uuid. Other modes just log the
            // configuration.
            if (mActionMode == 7 || mActionMode == 12) {
                //通过sn和mac，先请求服务器，获取门锁对应的一个uuid
                HttpManager.getServerUuid(mDeviceId, lockerInfo, new HttpInterface.NetCallback<UuidAndSecretInfo>() {
                    @Override
                    public void onSuccess(UuidAndSecretInfo result) {
                        //下一步发送命令
                        if (result != null) {
                            // The server secret replaces mCurTranskey here. The battery and
                            // UTC-time commands sent later in modes 7 and 12 use this new value.
                            mCurTranskey = result.getTrans_secret(); //cached
                            mCurtransSecretKey = result.getTrans_secret_key();
                            // The uuid command is sent with trans_secret_key, not the trans_secret
                            // cached above.
                            sendUuidCommand(result.getUuid(), mCurtransSecretKey);
                        } else {
                            if (mCurGatt != null) {
                                mCurGatt.close();
                                mCurGatt.disconnect();
                            }
                            // mBindMethodCallback must be set in modes 7 and 12, because every
                            // failure path calls it directly.
                            mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, mContext.getString(R.string.accessToken_invalid)); //服务器没有uuid，或者uuid失效
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (mCurGatt != null) {
                            mCurGatt.close();
                            mCurGatt.disconnect();
                        }
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                    }

                    @Override
                    public void onWrong(int errorCode, String message) {
                        if (mCurGatt != null) {
                            mCurGatt.close();
                            mCurGatt.disconnect();
                        }
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);

                    }
                });
            }
        } else if (cmd.lockInfoType == 1) { //发送uuid回执
            MyLogger.ddLog(TAG).d("发送uuid成功");
            // In mode 7 only error code 0 moves on. Any other code produces no callback. Mode 12
            // goes on without checking the code.
            if (mActionMode == 7) {
                BleCmdSendUuidRet bleCmdSendUuidRet = (BleCmdSendUuidRet) cmd;
                if (bleCmdSendUuidRet.errorCode == 0) {
                    //设备注册成功，通知服务器
                    HttpManager.deviceRegisterOk(mDeviceId, "ok", new HttpInterface.NetCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            //发送通知成功回执，服务器绑定用户
                            bindUserDevice();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // A failed registration report goes out through onProgress rather than
                            // onError.
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                        }

                        @Override
                        public void onWrong(int errorCode, String message) {
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);

                        }
                    });
                }
            } else if (mActionMode == 12) { //同步服务器时间
                // 获取系统时间，并发送
                MyLogger.ddLog(TAG).e("暗绑进程：开始取系统时间并且发送给设备");
                HttpManager.getServiceTime(new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
                    @Override
                    public void onSuccess(SyncOpenDoorHistoryInfo result) {
                        // A null time result sends nothing and calls no callback.
                        if (result != null) {
                            long time = result.getTime();
                            sendUtcTimeCommand(mCurUuid, mCurTranskey, time);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);
                    }

                    @Override
                    public void onWrong(int errorCode, String message) {
                        mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, message);

                    }
                });

            }
        }
    }

    /**
     * Handles the uuid the lock reports while configuring. A nonzero errorCode is ignored
     * entirely, and an empty uuid is reported as a failure.
     */
    private void handleGetUuidCmd(BleCmdUuidRet bleCmdUuidRet) {
        MyLogger.ddLog(TAG).e("handleCommand on Uuid Return, errorCode=" + bleCmdUuidRet.errorCode + " uuid=" + bleCmdUuidRet.uuid);
        MyLogger.ddLog(TAG).e("mActionMode is: " + mActionMode);
        if (bleCmdUuidRet.errorCode == 0) {
            if (!TextUtils.isEmpty(bleCmdUuidRet.uuid)) {
                if (mActionMode == 1) {
                    //配置开锁
                    MyLogger.ddLog(TAG).e("开锁配置过程中，比较uuid， mCurUuid is: " + mCurUuid + "  获得的uuid is: " + bleCmdUuidRet.uuid);
                    // Only a lock whose uuid matches the expected one is recorded and configured.
                    // A mismatch is reported as an error.
                    if (mCurUuid.equals(bleCmdUuidRet.uuid)) {
                        // 存uuid和mac地址的对应关系
                        HashMap uuidAddressMap = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                        if (uuidAddressMap.containsValue(mCurUuid))
                            uuidAddressMap.remove(mCurUuid);
                        // put overwrites any earlier address for this uuid. mCurGatt must still be
                        // connected here.
                        uuidAddressMap.put(mCurUuid, mCurGatt.getDevice().getAddress());
                        FileUtils.syncHashMapToFile(mContext, uuidAddressMap, mPhoneNum + "_uuid_addr");

                        //发送ble token
                        HttpManager.fetchBleToken(mDeviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                            @Override
                            public void onSuccess(BleKeyInfo bleKeyInfo) {
                                if(bleKeyInfo != null) {
                                    // The key is kept so later commands can reuse it without
                                    // fetching again.
                                    mBleKey = bleKeyInfo; //cached
                                    sendBleKeyCommand(mBleKey, mCurUuid, mCurTranskey);
                                }else {
                                    // Without a key, the in-memory value, the DeviceInfoManager
                                    // entry and the ACache entry for this uuid are all cleared. No
                                    // earlier key can then be used.
                                    mBleKey = null;
                                    mDeviceInfoManger.clearUpBleKey(mCurUuid);
                                    ACache aCache = ACache.get(mContext,getPhoneNum());
                                    if (aCache != null && aCache.getAsObject(mCurUuid) != null){
                                        aCache.remove(mCurUuid);
                                    }
                                    if(mGeneralCallback != null){
                                        mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED,"没有蓝牙钥匙");
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                mBleKey = null;
                                mDeviceInfoManger.clearUpBleKey(mCurUuid);
                                ACache aCache = ACache.get(mContext,getPhoneNum());
                                if (aCache != null && aCache.getAsObject(mCurUuid) != null){
                                    aCache.remove(mCurUuid);
                                }
                                if(mGeneralCallback != null){
                                    mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED,"配置设备失败");
                                }
                            }

                            @Override
                            public void onWrong(int errorCode, String message) {
                                if(mGeneralCallback != null){
                                    mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED,"配置设备失败");
                                }
                            }
                        });
                    }else{
                        if(mGeneralCallback != null){
                            mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED, "门锁匹配错误");
                        }
                    }
                } else if (mActionMode == 2) {
                    //配置隐藏开锁
                    MyLogger.ddLog(TAG).e("mCurUuid is:" + mCurUuid);
                    MyLogger.ddLog(TAG).e("uuidCmd.uuid is:" + bleCmdUuidRet.uuid);
                    if (mCurUuid.equals(bleCmdUuidRet.uuid)) {
                        // 存uuid和mac地址的对应关系
                        HashMap uuidAddressMap = FileUtils.syncHashMapFromFile(mContext, mPhoneNum + "_uuid_addr");
                        if (uuidAddressMap.containsValue(mCurUuid))
                            uuidAddressMap.remove(mCurUuid);
                        uuidAddressMap.put(mCurUuid, mCurGatt.getDevice().getAddress());
                        FileUtils.syncHashMapToFile(mContext, uuidAddressMap, mPhoneNum + "_uuid_addr");

                        if(mGeneralCallback != null){
                            mGeneralCallback.onSuccess("恭喜您，配置成功啦");
                        }
                    } else {
                        //  说明uuid不一致，隐藏配置错误
                        if(mGeneralCallback != null){
                            mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED,"配置设备失败");
                        }
                        // The connection log is sent from the handler thread. Both retry counters
                        // reset only when the log call succeeds.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLogger.ddLog(TAG).i("connectionLog - 配置失败");
                                // mLogConnectTimes is reported as the attempt count before it is
                                // reset.
                                mHttpMethod.connectionLog(mContext, mCurUuid, 2, mLogConnectTimes, 0, "配置门锁不对", new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... result) {
                                        Log.i("connectionLog", "配置失败 -- onSuccess");
                                        mConnectTimes = 0;
                                        mLogConnectTimes = 0;
                                    }

                                    @Override
                                    public void onError(int stateCode, String errorMessage) {
                                        Log.i("connectionLog", "配置失败 -- onError " + stateCode + " " + errorMessage);
                                    }

                                    @Override
                                    public void onWrong(String errorMessage) {
                                        Log.i("connectionLog", "配置失败 -- onWrong");
                                    }
                                });
                            }
                        });
                    }
                } else {
                    MyLogger.ddLog(TAG).e("no branch:");
                }
            } else {
                if(mGeneralCallback != null){
                    mGeneralCallback.onError(Constants.YD_BLE_ERROR_CONFIG_FAILED,"获取uuid失败");
                }
            }
        }
    }

    //开门命令返回
    private void handleUnlockCmd(BleCmdUnlockRet resp) {
        int errorCode = resp.errorCode;
        MyLogger.ddLog(TAG).e("handleCommand onUnlockResult errorcode=" + errorCode);

        // Lock codes not mapped below, including 1 through its constant, become the value placed
        // in retError; unlisted codes stay 1.
        int retError = 1;

        // Success returns early, so the failure log and failure callbacks below never run for
        // errorCode 0.
        if (0 == errorCode) {
            if (mActionMode == 28) {
                if (mOfflineUnlockCallback != null) {
                    mOfflineUnlockCallback.onSuccess("离线开门成功");
                    mOfflineUnlockCallback = null;
                }
            } else {
                if (mGeneralCallback != null) {
                    mGeneralCallback.onSuccess(Constants.YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS, "开锁成功");
                }
                // Cleared so a later unlock response cannot report to the same caller twice.
                mGeneralCallback = null;
            }

            mOpenLockIsSuccess = true;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.ddLog(TAG).i("connectionLog - 开锁成功");
                    // Status 1 marks a successful unlock in the connection log; the failure path
                    // sends 2.
                    mHttpMethod.connectionLog(mContext, mCurUuid, 1, mLogConnectTimes, 0, "开锁成功", new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... objects) {
                            Log.i("connectionLog", "开锁成功 -- onSuccess");
                            // The retry counters are reset only when the connection log upload
                            // succeeds. Errors leave them as they are.
                            mConnectTimes = 0;
                            mLogConnectTimes = 0;
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.i("connectionLog", "开锁成功 -- onError" + code + "    " + msg);
                        }

                        @Override
                        public void onWrong(String msg) {
                            Log.i("connectionLog", "开锁成功 -- onWrong");
                        }
                    });
                }
            });

            return;
        } else if (4 == errorCode) {

            retError = Constants.YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID;

            //token 失效
            tokenInvalidResetBleToken();

        } else if (2 == errorCode || 3 == errorCode) {
            retError = Constants.YD_BLE_ERROR_CODE_TIMESTAMP_ERROR;
        } else if (6 == errorCode) {
            retError = Constants.YD_BLE_ERROR_LOCK_RESETED;
        } else if (5 == errorCode) {
            retError = Constants.YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED;
        } else if (1 == errorCode) {
            retError = Constants.YD_BLE_ERROR_UNKNOW;
        }

        // retError is reassigned above, so the anonymous Runnable needs this final copy.
        final int retError2 = retError;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MyLogger.ddLog(TAG).i("connectionLog - 连接成功，开锁失败");
                mHttpMethod.connectionLog(mContext, mCurUuid, 2, mLogConnectTimes, 0, "errCode:" + retError2, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        Log.i("connectionLog", "连接成功，开锁失败 -- onSuccess");
                        mConnectTimes = 0;
                        mLogConnectTimes = 0;
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Log.i("connectionLog", "连接成功，开锁失败 -- onError" + code + "    " + msg);
                    }

                    @Override
                    public void onWrong(String msg) {
                        Log.i("connectionLog", "连接成功，开锁失败 -- onWrong");
                    }
                });
            }
        });

        // Mode 28 reports failure through the offline callback with 5034 and the mapped code in
        // the message.
        if (mActionMode == 28) {
            if (mOfflineUnlockCallback != null) {
                mOfflineUnlockCallback.onError(5034, "离线开门失败：" + retError);
            }
        } else if (mGeneralCallback != null) {
            MyLogger.ddLog(TAG).e("开锁失败，开始回调");
            mGeneralCallback.onError(retError, "开锁失败");
            mGeneralCallback = null;
        }
    }

    /**
     * 设置charactor的notification
     *
     * @param bluetoothGatt          设备GATT服务
     * @param bluetoothGattCharactor 设备charactor
     * @param enabled                使能Notification
     */
    private boolean setCharacteristicNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharactor, boolean enabled) {
        if (bluetoothGatt == null) {
            return false;
        }

        // 0x2902 is the Client Characteristic Configuration descriptor. It is written before local
        // notifications are registered, and the first step that is refused returns false and skips
        // the rest.
        BluetoothGattDescriptor descriptor = bluetoothGattCharactor
                .getDescriptor(UUID
                        .fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (descriptor == null) {
            return false;
        }


        if (!descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }

        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            return false;
        }

        if (!bluetoothGatt.setCharacteristicNotification(bluetoothGattCharactor, enabled)) {
            return false;
        }
        MyLogger.ddLog(TAG).e("set Characteristic Notification successful");

        return true;
    }

    /**
     * 检查Android系列是否处于可用状态
     *
     * @return true or false
     */
    private boolean isBluetoothEnabled() {
        return mBleAdapter.isEnabled();
    }

    /**
     * 返回最近的蓝牙门锁设备
     */
    private BluetoothDevice getNearestDevice() {
        if(mScanDeviceList==null||mScanDeviceList.size()==0){
            MyLogger.ddLog(TAG).e("mScanDeviceList is null");
            return null;
        }
        // Picks the strongest RSSI, the value closest to zero, so -60 beats -70. On a tie the
        // earlier entry in the list is kept.
        int maxRssi = mScanDeviceList.get(0).getRssi();
        BluetoothDevice nearDevice = mScanDeviceList.get(0).getBleDevice();
        for (ScanDeviceInfo info : mScanDeviceList) {
            if (maxRssi < info.getRssi()) {
                maxRssi = info.getRssi();
                nearDevice = info.getBleDevice();
            }
        }

        MyLogger.ddLog(TAG).e("Max rssi device is:" + nearDevice);
        return nearDevice;
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

        if(bluetoothDevice != null) {
            MyLogger.ddLog(TAG).e("进入扫描回掉: mActionMode:" + mActionMode + ", name:"  + bluetoothDevice.getName() + ", address:" + bluetoothDevice.getAddress());
        }

        byte[] data = adv_report_parse((byte) BLE_GAP_AD_TYPE_CONFIG, scanRecord);
        if (data != null) {
            String productInfo = DingTextUtils.convertToHexString(data);

            MyLogger.ddLog(TAG).e("厂商信息:" + productInfo +
                    " length:" + productInfo.length());
        }


        // OTA scan mode: a device named exactly "YD" whose manufacturer data matches is used for
        // the update. Scanning stops and the scan list is cleared first, and any pending 102
        // message is removed.
        if (mActionMode == 16 && data != null) {

            String deviceModel = DingTextUtils.convertToHexString(data);

            MyLogger.ddLog(TAG).e("onLeScan deviceModel:" + deviceModel + ", bluetoothDevice.getName()：" + bluetoothDevice.getName());

            //厂商信息和设备名称都匹配,则开始OTA
            if (!TextUtils.isEmpty(bluetoothDevice.getName())
                    && bluetoothDevice.getName().equals("YD")
                    && deviceModel.equalsIgnoreCase("15300a")) {

                MyLogger.ddLog(TAG).e("找到了新的OTA地址：" + bluetoothDevice.getAddress());

                //stop scan and update file
                stopScan();
                stopScanTask();
                mScanDeviceList.clear();

                mHandler.removeMessages(MSG_SCAN_BLE_TIMEOUT);
                updateOtaFile(bluetoothDevice);
            }
        }

        if (mActionMode == 21
                || mActionMode == 22
                || mActionMode == 23
                || mActionMode == 24
                || mActionMode == 25
                || mActionMode == 17
                || mActionMode == 1
                || mActionMode == 11
                || mActionMode == 13
                || mActionMode == 6
                || mActionMode == 4
                || mActionMode == 19
                || mActionMode == 18
                || mActionMode == 12
                || mActionMode == 15
                || mActionMode == 31
                || mActionMode == 26
                || mActionMode == 3
                || mActionMode == 20
                || mActionMode == 5
                || mActionMode == 28
                || mActionMode == 29
                || mActionMode == 30
                || mActionMode == 32
                || mActionMode == 33
                || mActionMode == 35
                || mActionMode == 36
                || mActionMode == 37
                || mActionMode == 38
                || mActionMode == 39
        ) {

            mIsDirectConnect = true;

            MyLogger.ddLog(TAG).e("onLeScan--------mBleMac:" + mBleMac);

            if (!DingUtils.isMacEqual(bluetoothDevice.getAddress(), mBleMac)) {
                //mac地址和目标不一样，跳过
            } else {
                // Only the first advertisement from the target MAC is kept. The flag keeps the 109
                // message from being sent again on repeated scan results.
                if (!mIsScanBluetoothDevice) {
                    mBluetoothDevice = bluetoothDevice;
                    mIsScanBluetoothDevice = true;
                    MyLogger.ddLog(TAG).e("onLeScan--------mBleMac:" + mBleMac+", bluetoothDevice.getAddress():"+bluetoothDevice.getAddress());
                    mHandler.sendEmptyMessage(MSG_SCAN_BLE_CHECK_RESULT);
                    mHandler.removeMessages(MSG_SCAN_BLE_TIMEOUT);
                }
            }
        } else {

            mIsDirectConnect = false;

            MyLogger.ddLog(TAG).e("rssi is: " + rssi);
            if(!TextUtils.isEmpty(bluetoothDevice.getName())) {
                // Only devices named "DingDing" stronger than -85 dBm are collected. This is
                // stricter than the -95 check in addLeDevice, so that check never rejects anything
                // from here.
                if ("DingDing".equals(bluetoothDevice.getName()) && rssi > -85) {
                    addLeDevice(bluetoothDevice, rssi);
                }
            }
        }
    }

    /**
     * 发送长连接命令
     */
    private void sendLongLinkCommand(String apn, String transkey) {
        HashMap<Integer, byte[]> keyToValueMap = new HashMap<Integer, byte[]>();
        // Command 2 with an empty key/value map; this always uses the apn/transkey builder.
        byte[] data = BleStack.constructSetDeviceStatus(apn, transkey, 2, keyToValueMap);

        commonSendData(data);
    }

    /**
     * 解析广播数据包
     */
    private byte[] adv_report_parse(byte type, byte[] advData) {
        byte[] buffer = advData;
        if (buffer == null) {
            return null;
        }
        int index = 0;
        int length = buffer.length;
        // Each advertising structure is one length byte, one type byte, then length-1 data bytes.
        // A zero length or a structure running past the array end stops parsing. Example: with 02
        // 01 06 03 FF AA BB and type 0xFF, the first structure (length 2) is skipped to index 3,
        // and AA BB is returned.
        while (index < length - 1) {
            int AD_len = buffer[index] & 0xFF;
            if (AD_len == 0 || index + AD_len > length - 1) {
                break;
            }
            if (buffer[index + 1] == type) {
                // The length byte counts the type byte, so the payload is one byte shorter. It
                // starts two bytes after the length byte.
                byte[] data = new byte[AD_len - 1];

                int len = 0;
                while (len < data.length) {
                    data[len] = buffer[index + 2 + len];
                    len++;
                }
                return data;
            }
            index = index + 1 + AD_len;
        }
        return null;
    }

    /**
     * 添加扫描的设备
     *
     * @param bluetoothDevice 设备模型
     */
    private void addLeDevice(BluetoothDevice bluetoothDevice, int rssi) {
        if (mScanDeviceList == null) {
            mScanDeviceList = new ArrayList<>();
        }
        // A MAC that is already listed is ignored, so its first RSSI stays as it was and is not
        // updated.
        for (ScanDeviceInfo info : mScanDeviceList) {
            if (DingUtils.isMacEqual(info.getBleDevice().getAddress(), bluetoothDevice.getAddress())) {
                return;
            }
        }

        if (rssi >= BLE_LOWEST_ADD_DEVICE_RSSI) {
            ScanDeviceInfo info = new ScanDeviceInfo();
            info.setBleDevice(bluetoothDevice);
            info.setRssi(rssi);
            mScanDeviceList.add(info);
        }
    }

    /**
     * 本地绑定Ding设备
     */
    private void bindUserDevice() {
        mHttpMethod.bindUserDevice(mContext, mCurUuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                int retCode = (int) objects[0];
                if (retCode == 0) {
                    // Server time is fetched only after a bind that returns 0, and the UTC time
                    // command is sent only if that fetch also returns 0. Any other code in
                    // onSuccess ends the chain silently.
                    mHttpMethod.fetchServerTime(mContext, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... objects) {
                            int retCode = (int) objects[0];
                            if (retCode == 0) {

                                long serverTimestamp = (long) objects[1];

                                sendUtcTimeCommand(mCurUuid, mCurTranskey, serverTimestamp);
                            }
                        }

                        @Override
                        public void onError(int retCode, String desc) {
                            // Both branches report the same progress code; 4001 is not treated
                            // differently.
                            if (retCode == 4001) {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, desc);
                            } else {
                                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, desc);
                            }
                        }

                        @Override
                        public void onWrong(String desc) {
                            mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, desc);
                        }
                    });
                }
            }

            @Override
            public void onError(int retCode, String desc) {
                if (retCode == 4001) {
                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, desc);
                } else {
                    mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, desc);
                }
            }

            @Override
            public void onWrong(String desc) {
                mBindMethodCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, desc);
            }
        });
    }

    /**
     * 发送蓝牙钥匙命令
     */
    private void sendBleKeyCommand(BleKeyInfo bleKeyInfo, String apn, String transkey) {
        MyLogger.ddLog(TAG).e("发送 蓝牙钥匙 命令");

        // The key info is adjusted for the current lock model before the frame is built from it.
        bleKeyInfo.judgeSupportBackRent(mLockModel);
        byte[] data = BleStack.constructBLEAddService(bleKeyInfo, apn, transkey);

        commonSendData(data);
    }

    /**
     * 发送校准时间命令
     *
     * @param extimatedAccurateTime 当前时间
     */
    private void sendTimeCommand(String apn, String transKey, long extimatedAccurateTime) {
        HashMap<Integer, byte[]> keyToValueMap = new HashMap<Integer, byte[]>();
        // Six bytes filled by BleStack.fillTime, sent under key 128 with command 34.
        byte[] timeBytes = new byte[6];

        BleStack.fillTime(timeBytes, extimatedAccurateTime);
        keyToValueMap.put(128, timeBytes);

        byte[] data = null;
        // The new protocol frames with the session key and challenge code instead of apn and
        // transkey.
        if (mIsUseNewProtocol) {
            data = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey
                    , mChallengeCode
                    , 34
                    , keyToValueMap);
        } else {
            data = BleStack.constructSetDeviceStatus(apn, transKey, 34, keyToValueMap);
        }

        commonSendData(data);
    }

    /**
     * 发送远程响应命令，并按sendType记录对应的序列号
     */
    private void sendRemoteRspCommand(String apn, String transKey, int actionCode, int reserved, int sendType) {
        byte[] data = null;
        if (mIsUseNewProtocol) {
            data = BleStack.constructNewProtocolRemoteRsp(mSessionKey
                    , mChallengeCode
                    , actionCode
                    , reserved);
        } else {
            data = BleStack.constructRemoteRsp(apn, transKey, actionCode, reserved);
        }

        if (sendType == 1) {
            // The sequence id is bytes 6 and 7 of the built frame, read big-endian. It goes into
            // the static field for this sendType. An unknown sendType records nothing and sends
            // nothing.
            mSeqIdAddBlekey = BytesUtilsBE.getShort(data[6], data[7]);
        } else if (sendType == 2) {
            mSeqIdAddPwd = BytesUtilsBE.getShort(data[6], data[7]);
            MyLogger.ddLog(TAG).e("sendRemoteRspCommand mSeqIdAddPwd is: " + mSeqIdAddPwd);
        } else if (sendType == 3) {
            mSeqIdDeletePwd = BytesUtilsBE.getShort(data[6], data[7]);
        } else if (sendType == 4) {
            mSeqIdUpdatePwd = BytesUtilsBE.getShort(data[6], data[7]);
        } else if (sendType == 5) {
            mSeqIdDeleteFp = BytesUtilsBE.getShort(data[6], data[7]);
        } else if (sendType == 6) {
            mSeqIdUpdateFp = BytesUtilsBE.getShort(data[6], data[7]);
        } else {
            return;
        }
        // Response commands use the overload taking 1000L; the other sends here use the
        // one-argument form.
        commonSendData(data,1000L);
        MyLogger.ddLog(TAG).d("mData:" + DingTextUtils.convertToHexStringWithSpace(data));
    }

    /**
     * 发送register finish 命令
     */
    private void sendRegisterFinishCommand(String apn, String transkey) {
        HashMap<Integer, byte[]> keyToValueMap = new HashMap<Integer, byte[]>();
        // Command 22 with an empty map, built with the apn/transkey builder whatever
        // mIsUseNewProtocol is.
        byte[] data = BleStack.constructSetDeviceStatus(apn, transkey, 22, keyToValueMap);

        commonSendData(data);
    }

    public String getAccessToken() {
        // A blank cached value is re-read from preferences on every call. The default is an empty
        // string, never null from here.
        if (TextUtils.isEmpty(mAccessToken)) {
            mAccessToken = (String) SPUtil.getInstance(mContext).get("access_token", "");
        }

        return mAccessToken;
    }

    public String getPhoneNum() {
        // Same lazy load as the access token, under the "phone_number" key.
        if (TextUtils.isEmpty(mPhoneNum)) {
            mPhoneNum = (String) SPUtil.getInstance(mContext).get("phone_number", "");
        }

        return mPhoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }



    public boolean isBleConnected(String address){
        // Connected means a GATT exists, the connection flag is set and the MAC matches. The
        // challenge code and session key must also both be non-empty.
        if(mCurGatt!=null&&mIsConnect){
            if(mDevice!=null&&DingUtils.isMacEqual(mDevice.getAddress(),address)){
                if(!TextUtils.isEmpty(mChallengeCode)&&!TextUtils.isEmpty(mSessionKey)){
                    return true;
                }else{
                    return false;
                }
            }else {
                return false;
            }
        }else {
            return false;
        }
    }


    //开锁
    public void openLock(Context context , String macAddress , String uuid, String userName,
                         YDBleCallback.GeneralCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api openLock-------------");
        mContext = context;
        mBleMac = macAddress;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mUserName = userName;
        mGeneralCallback = actionListener;
        mIsFirstDisconnect = true;
        mOpenLockIsSuccess = false;
        mOpenLockStartTime = System.currentTimeMillis();

        MyLogger.ddLog(TAG).e("start open lock, uuid is: " + uuid );

        setActionMode(1);

        //查询本地蓝牙钥匙
        BleKeyInfo bleKey = mDeviceInfoManger.getBleKey(mCurUuid);
        if (bleKey == null) {
            MyLogger.ddLog(TAG).e("本地没有蓝牙钥匙，开始从服务器上取钥匙");
            HttpManager.fetchBleToken(mDeviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                @Override
                public void onSuccess(BleKeyInfo bleKeyInfo) {
                    if (bleKeyInfo != null) {
                        MyLogger.ddLog(TAG).e(bleKeyInfo);
                        MyLogger.ddLog(TAG).e("从服务器上获取到蓝牙钥匙");
                        try {
                            // Token and AES secret come from the server encrypted with
                            // mEncryptKey. That key is set only when the fetchCryptSecret call
                            // started by setAccessToken succeeds, so setAccessToken must finish
                            // first. The key is decrypted before addBleKey, so the stored copy
                            // holds the decrypted values.
                            String key = mEncryptKey;
                            bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), key));
                            bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), key));
                            mBleKey = bleKeyInfo;
                            mBleKeyUsed = bleKeyInfo.getUsed();
                            mDeviceInfoManger.addBleKey(bleKeyInfo);

                            // An open GATT is reused only when it is connected to the requested
                            // mac. Otherwise it is dropped and a fresh connection is made to
                            // mBleMac.
                            if (mCurGatt != null && mIsConnect == true) {
                                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is connected");
                                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac) == true) {
                                    // The new protocol must obtain the challenge code and session
                                    // key before any command. The old protocol writes the key
                                    // configuration straight away using mCurTranskey.
                                    if (mIsUseNewProtocol == true) {
                                        judgeGetChallengeCodeAndSessionKey(1);
                                    } else {
                                        sendBleKeyCommand(mBleKey, mCurUuid, mCurTranskey);
                                    }
                                } else {
                                    if (mCurGatt != null) {
                                        mCurGatt.disconnect();
                                    }

                                    connectBluetoothDevice();
                                }
                            } else {
                                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");

                                connectBluetoothDevice();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        resetBleKey();
                    }
                }

                @Override
                public void onError(int statusCode, String msg) {
                    MyLogger.ddLog(TAG).e(msg);
                    resetBleKey();
                }

                // Unlike onError, a wrong response is reported to the caller and does not trigger
                // a key reset.
                @Override
                public void onWrong(int code, String msg) {
                    if (mGeneralCallback != null){
                        mGeneralCallback.onError(code,msg);
                    }
                    MyLogger.ddLog(TAG).e(msg);
                }

                // Removes the key from memory, from the device manager and from the per-phone
                // ACache before asking the server for a new one. A failed reset therefore leaves
                // no local key behind.
                private void resetBleKey(){
                    mBleKey = null;
                    mDeviceInfoManger.clearUpBleKey(mCurUuid);
                    // The cache is opened per phone number, and its entries are keyed by lock
                    // uuid.
                    ACache aCache = ACache.get(mContext, getPhoneNum());
                    if(aCache != null) {
                        BleKeyInfo ble = (BleKeyInfo) aCache.getAsObject(mCurUuid);
                        if (ble != null) {
                            aCache.remove(mCurUuid);
                        }
                    }
                    MyLogger.ddLog(TAG).e("从服务器上没有获取到蓝牙钥匙，开始reset");
                    HttpManager.resetBleToken(mDeviceId, new HttpInterface.NetCallback<BleKeyInfo>() {
                        @Override
                        public void onSuccess(BleKeyInfo bleKeyInfo) {
                            MyLogger.ddLog(TAG).e("reset bleKey 成功:");
                            try {
                                String key = mEncryptKey;
                                bleKeyInfo.setToken(AesUtil.cbcDecrypt(bleKeyInfo.getToken(), key));
                                bleKeyInfo.setAesSecret(AesUtil.cbcDecrypt(bleKeyInfo.getAesSecret(), key));
                                mBleKey = bleKeyInfo;
                                mBleKeyUsed = bleKeyInfo.getUsed();
                                mDeviceInfoManger.addBleKey(bleKeyInfo);

                                if (mCurGatt != null && mIsConnect == true) {
                                    MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is connected");
                                    if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac) == true) {
                                        if (mIsUseNewProtocol == true) {
                                            judgeGetChallengeCodeAndSessionKey(1);
                                        } else {
                                            sendBleKeyCommand(mBleKey, mCurUuid, mCurTranskey);
                                        }
                                    } else {
                                        if (mCurGatt != null) {
                                            mCurGatt.disconnect();
                                        }
                                        connectBluetoothDevice();
                                    }
                                } else {
                                    MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                                    connectBluetoothDevice();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int statusCode, String msg) {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(statusCode, msg);
                            }
                            MyLogger.ddLog(TAG).e(msg);
                        }

                        @Override
                        public void onWrong(int code, String msg) {
                            if (mGeneralCallback != null){
                                mGeneralCallback.onError(code, msg);
                            }
                            MyLogger.ddLog(TAG).e(msg);
                        }
                    });
                }
            });
        }
        else {
            MyLogger.ddLog(TAG).e("获取蓝牙钥匙id = " + bleKey.getId());
            MyLogger.ddLog(TAG).e("本地有蓝牙钥匙，开始开锁 protocol: " + mIsUseNewProtocol);
            mBleKey = bleKey;
            mBleKeyUsed = mBleKey.getUsed();
            MyLogger.ddLog(TAG).e("ble token loaded");

            if (mCurGatt != null && mIsConnect == true) {
                // With the old protocol, a key marked used (1) goes straight to unlock. Any other
                // value means the key has to be written to the lock first. The new protocol takes
                // the challenge path in both cases.
                if (mBleKeyUsed == 1) {
                    MyLogger.ddLog(TAG).e("本地锁使用过");
                    if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac) == true) {
                        if (mIsUseNewProtocol == true) {
                            judgeGetChallengeCodeAndSessionKey(1);
                        } else {
                            sendUnlockCommand(mBleKey, -255, 1);
                        }
                    } else {
                        if (mCurGatt != null) {
                            mCurGatt.disconnect();
                        }
                        connectBluetoothDevice();
                    }
                } else {
                    MyLogger.ddLog(TAG).e("本地锁没有使用过");
                    if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac) == true) {
                        if (mIsUseNewProtocol == true) {
                            judgeGetChallengeCodeAndSessionKey(1);
                        } else {
                            sendBleKeyCommand(mBleKey, mCurUuid, mCurTranskey);
                        }
                    } else {
                        if (mCurGatt != null) {
                            mCurGatt.disconnect();
                        }
                        connectBluetoothDevice();
                    }
                }
            }
            else {
                // With no live connection, any leftover GATT is released before a new connection
                // is opened.
                releaseCurGatt();
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                connectBluetoothDevice();
            }
        }
    }


    /**
     * Runs after the key configuration has been written. It marks the key used on the server and
     * then unlocks with the key reloaded by uuid. Both failure paths report code 1002 to the
     * caller.
     */
    private void updateBleUsedState(final String uuid) {
        MyLogger.ddLog(TAG).e("设置config后，updateBleState mDeviceId= " + mDeviceId);
        HttpManager.updateBleState(mDeviceId, new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String result) {
                MyLogger.ddLog(TAG).d("更新蓝牙钥匙状态成功");
                sendUnlockCommand(mDeviceInfoManger.getBleKey(uuid), -255, 1);
            }

            @Override
            public void onError(int statusCode, String msg) {
                MyLogger.ddLog(TAG).d("更新蓝牙钥匙状态失败");
                if (mGeneralCallback != null) {
                    mGeneralCallback.onError(1002, msg);
                }
            }

            @Override
            public void onWrong(int code, String msg) {
                MyLogger.ddLog(TAG).d("更新蓝牙钥匙状态失败");
                if (mGeneralCallback != null) {
                    mGeneralCallback.onError(1002, msg);
                }
            }
        });
    }


    /**
     * Under the new protocol the command includes mChallengeCode, so the challenge must be
     * received first. If the command cannot be built, nothing is sent and no callback fires.
     */
    private void sendUnlockCommand(BleKeyInfo bleKeyInfo, int bleKeyId, int admin) {
        MyLogger.ddLog(TAG).e("unlock blekey");
        byte[] command;
        // Protocol choice follows mIsUseNewProtocol as it stands at send time, not when the
        // operation started.
        if (mIsUseNewProtocol == true) {
            command = BleStack.constructNewProtocolUnlock(bleKeyInfo, mChallengeCode, bleKeyId, admin);
        } else {
            command = BleStack.constructUnlock(bleKeyInfo, bleKeyId, admin);
        }
        if (command == null) {
            return;
        }
        commonSendData(command);
    }


    /**
     * 删除服务器上的某个手机绑定的蓝牙钥匙
     * @param uuid
     * @param actionListener
     */
    public void delBleKeyOfServer(Context context, String uuid, String phoneNum, YDBleCallback.GeneralCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api delBleKeyOfServer----------");
        mContext = context;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mGeneralCallback = actionListener;
        mHttpMethod.delBleKeyOfServer(context, uuid, phoneNum, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                // Reports to actionListener directly rather than through mGeneralCallback, so it
                // must be non-null.
                actionListener.onSuccess();
            }

            @Override
            public void onError(int statusCode, String msg) {
                actionListener.onError(statusCode, msg);
            }

            @Override
            public void onWrong(String str) {
                actionListener.onError(-1, str);
            }
        });
    }


    /**
     * 更新锁上的蓝牙钥匙列表
     */
    @Deprecated
    public void updateBleKeyListOfLock(Context context, String uuid, ArrayList<Integer> bleKeyIdList,
                       YDBleCallback.GeneralCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api updateBleKeyListOfLock----------");
        mContext = context;
        mCurUuid = uuid;
        mBleKeyIdList = bleKeyIdList;
        mGeneralCallback = actionListener;

        setActionMode(10);
        // The mac is looked up from the uuid and the phone number set by setAccessToken or
        // delBleKeyOfServer.
        String bleMac = mDeviceInfoManger.getAddressByUuid(uuid, mPhoneNum);
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address. That case
            // is only logged, and the caller gets no callback.
            mDevice = mBleAdapter.getRemoteDevice(bleMac);
            if(mCurGatt != null && mIsConnect == true) {
                sendUpdateBleKeyList2Lock();
            } else {
                // autoConnect is false, so Android makes a single direct connection attempt
                // instead of waiting in the background.
                mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
            }
        } catch (IllegalArgumentException exception) {
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }

    /**
     * 从服务器上获取某个锁的蓝牙钥匙列表
     */
    @Deprecated
    public void getBleKeyListFromServer(Context context, String uuid, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).e("call api getBleKeyListFromServer----------");
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = callback;

        mHttpMethod.getBleKeyListFromServer(context, uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                // object[0] is the status and object[1] the id list. A non-zero status produces no
                // callback.
                int statusCode = ((Integer) object[0]).intValue();
                if (statusCode == 0) {
                    List<Integer> bleKeyIdList = (List<Integer>)object[1];
                    callback.onSuccess(bleKeyIdList);
                }
            }

            @Override
            public void onError(int statusCode, String msg) {
                callback.onError(statusCode, msg);
            }
        });
    }

    /**
     * 重置某个锁正在绑定的蓝牙钥匙
     */
    public void resetBleKey(final Context context , final String uuid ,
                            YDBleCallback.GeneralCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api resetBleKey----------");
        mContext = context;
        mCurUuid = uuid;
        mGeneralCallback = actionListener;

        mHttpMethod.resetBleToken(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                // Reads the uuid and context from the fields, so a call made in between changes
                // which lock is fetched.
                checkAndResetBleKey(mContext, mCurUuid);
            }

            @Override
            public void onError(int statusCode, String msg) {
                actionListener.onError(statusCode, msg);
            }

            @Override
            public void onWrong(String str) {
                actionListener.onError(-1, str);
            }
        });
    }

    /**
     * 重置后从服务器上获取锁的蓝牙钥匙并回调结果
     */
    private void checkAndResetBleKey(Context context, String uuid) {
        mHttpMethod.getBleKeyFromServer(context, uuid, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                int statusCode = ((Integer) object[0]).intValue();

                // Status 0 delivers the DeviceInfo. Any other status still calls onSuccess, but
                // with no arguments, so callers must handle an empty argument list.
                if (statusCode == 0) {
                    DeviceInfo device = (DeviceInfo)object[1];
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onSuccess(device);
                    }
                } else {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onSuccess();
                    }
                }
            }

            @Override
            public void onError(int statusCode, String msg) {
                if (mGeneralCallback != null) {
                    mGeneralCallback.onError(statusCode, msg);
                }
            }

            @Override
            public void onWrong(String str) {
                // A wrong response reports nothing. It posts message 103 with a 3000 ms delay.
                Message msg = new Message();
                msg.what = MSG_GET_BLE_KEY_FROM_SERVER;
                mHandler.sendMessageDelayed(msg, 3000L);
            }
        });
    }

    /**
     * 设置项目的唯一识别标识
     *
     * @param appMark 应用标识
     */
    public void setYDAppMark(String appMark, String saas, String passport) {
        MyLogger.ddLog(TAG).e("call api setYDAppMark----------appMark " + appMark);
        mAppHeader = appMark;
        HttpUrl.setSAASAndPassport(saas,passport);
    }

    /**
     * 获取项目的唯一识别标识
     *
     * @return 返回项目的唯一标识
     */
    public String getYDAppMark() {
        // Falls back to the value setAccessToken stored under "app_mark". This needs mContext to
        // have been set by an earlier call.
        if (TextUtils.isEmpty(mAppHeader)){
            mAppHeader = (String) SPUtil.getInstance(mContext).get("app_mark","");
        }
        return mAppHeader;
    }

    /**
     * 设置access _token
     */
    public void setAccessToken(Context context, String token,
                               YDBleCallback.GeneralCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api setAccessToken----------");
        mContext = context;
        mAccessToken = token;
        mGeneralCallback = actionListener;
        MyLogger.getLogger().start();
        HttpManager.checkAccessToken(mAccessToken, new HttpInterface.NetCallback<String>(){

            @Override
            public void onSuccess(String result) {
                // The null check on the token only happens after the server has already answered.
                if(token == null){
                    actionListener.onError(-1, "token is null");
                    return;
                }
                mAccessToken = token;
                mPhoneNum = result;
                DeviceInfoManager.getInstance(mContext).setUserName(mPhoneNum);

                // Persists the token, phone number and app mark so they can be read back later
                // through SPUtil.
                SPUtil.getInstance(mContext).put("access_token", token);
                SPUtil.getInstance(mContext).put("phone_number", result);
                SPUtil.getInstance(mContext).put("app_mark", mAppHeader);
                // Success is reported before fetchCryptSecret returns. If that later call fails,
                // nothing is reported and mEncryptKey keeps its previous value.
                actionListener.onSuccess(mPhoneNum, mPhoneNum);
                //获取一个mEncryptKey
                HttpManager.fetchCryptSecret(new HttpInterface.NetCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        MyLogger.ddLog(TAG).i("get encryptKey success");
                        mEncryptKey = result;
                    }

                    @Override
                    public void onError(int code, String msg) {

                    }

                    @Override
                    public void onWrong(int code, String msg) {

                    }
                });
            }

            @Override
            public void onError(int statusCode, String msg) {
                actionListener.onError(statusCode, msg);
            }

            @Override
            public void onWrong(int code, String msg) {
                actionListener.onError(code, msg);
            }
        });
    }

    /**
     * 删除access token
     */
    public void delAccessToken(Context context) {
        MyLogger.ddLog(TAG).e("call api delAccessToken----------");
        // Only the token is cleared. The stored phone number and app mark remain.
        mAccessToken = null;
        SPUtil.getInstance(context).remove("access_token");
    }

    /**
     * 停止链接
     */
    public void stopConnect() {
        MyLogger.ddLog(TAG).i("-------------call api stopConnect-------------mCurGatt: " + mCurGatt);
        releaseCurGatt();
    }

    public void writePassword2Lock(Context context, String macAddress, String uuid, LockPasswordInfo pwd,
                                   YDBleCallback.OperatePwdCallback callback){
        MyLogger.ddLog(TAG).e("call api writePassword2Lock----------");
        mContext = context;
        mBleMac = macAddress;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPwd = pwd;
        mOperatePwdCallback = callback;
        // Passwords collected by an earlier operation are discarded before this one starts.
        if(mLockPasswords != null){
            mLockPasswords.clear();
        }

        setActionMode(4);
        try {
            // Unlike openLock, a missing or mismatched connection leads to a scan rather than a
            // direct connect. needDirectConnectAddress is cleared before each scan.
            if(mCurGatt != null && mIsConnect == true) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                if(DingUtils.isMacEqual(mDevice.getAddress(), mBleMac) == true) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(4);
                    } else {
                        sendAddPwdCommand(mPwd, mCurUuid, mCurTranskey);
                    }
                } else {
                    // This check always passes, because the enclosing branch already requires
                    // mCurGatt to be non-null.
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
     * Reads the password list from the server without opening a Bluetooth connection or changing
     * any field.
     */
    public void getPasswordsFromServerWithoutUpdate(Context context, String uuid, final YDBleCallback.OperatePwdCallback
            actionListener) {
        MyLogger.ddLog(TAG).e("call api getPasswordsFromServerWithoutUpdate----------");
        MyLogger.ddLog(TAG).e("开始从服务器读取密码列表");
        HttpManager.getPasswordList(mDeviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp fp) {
                // A null body, info or password list ends the call here, and actionListener is
                // never notified.
                if (fp == null) {
                    return;
                }

                if (fp.getInfo() == null) {
                    return;
                }

                if (fp.getInfo().getPasswords() == null) {
                    return;
                }

                List<LockPasswordInfo> passwords = fp.getInfo().getPasswords();
                if (actionListener != null) {
                    actionListener.onSuccess(passwords);
                }

            }

            @Override
            public void onError(int code, String message) {
                if (actionListener != null) {
                    actionListener.onError(code, message);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if (actionListener != null) {
                    // The server's code is dropped and -1 is reported, so callers cannot tell
                    // onWrong apart from onError by code.
                    actionListener.onError(-1, message);
                }
            }
        });
    }



    public void delPasswordOfLock(Context context, String uuid, int pwdId, boolean forceDel, final YDBleCallback
            .OperatePwdCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api delPasswordOfLock----------");
        this.mContext = context;
        this.mCurUuid = uuid;


        mPwdId = pwdId;
        MyLogger.ddLog(TAG).e("pwdId:" + mPwdId);

        this.mForceDelPwd = forceDel;

        mOperatePwdCallback = actionListener;
        // Cleared before the operation so the list holds only what the lock returns for this call.
        if (mLockPasswords != null) {
            mLockPasswords.clear();
        }
        // Mode 5 matches the number passed to judgeGetChallengeCodeAndSessionKey below. It is set
        // before any connect or scan starts.
        setActionMode(5);

        try {
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                // The link is reused only when the connected device has the same MAC as mBleMac.
                // Otherwise it is torn down and a scan starts.
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {

                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(5);
                    } else {
                        sendDelPwdListCommand(uuid, pwdId, mCurTranskey);
                    }

                }
                else {
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        mCurGatt.close();
                        // Cleared before each scan, as in every other branch that calls
                        // startScanTask.
                        needDirectConnectAddress = null;
                        startScanTask();
                    }
                }
            } else {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt is null");
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            // This path only logs. actionListener receives no callback.
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }

    public void updatePassword2Lock(Context context, String uuid, LockPasswordInfo pwdInfo, int type, final YDBleCallback
            .OperatePwdCallback actionListener) {

        MyLogger.ddLog(TAG).e("call api updatePassword2Lock----------");
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mPwd = pwdInfo;

        mPwdId = pwdInfo.getId();
        MyLogger.ddLog(TAG).e("pwdId:" + mPwdId);

        mUpdatePwdType = type;

        mOperatePwdCallback = actionListener;
        if (mLockPasswords != null) {
            mLockPasswords.clear();
        }


        MyLogger.ddLog(TAG).e("updatePassword2Lock type is: " + type);
        MyLogger.ddLog(TAG).e("updatePassword2Lock pwdInfo is: " + pwdInfo);

        setActionMode(20);
        // Old-protocol locks are refused with -1 before any connection work. The mode has already
        // been set to 20 at this point.
        if (!mIsUseNewProtocol){

            if (mOperatePwdCallback != null) {
                mOperatePwdCallback.onError(-1,  "该锁不支持修改密码");
            }
            return;
        }

        try {
            if (mCurGatt != null && mIsConnect) {
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {


                    MyLogger.ddLog(TAG).e("updatePassword2Lock start connect Gatt, mCurGatt has connected");
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(20);
                    } else {
                        sendUpdatePwdCommand(mPwd, mUpdatePwdType, mCurUuid, mCurTranskey);
                    }
                } else {
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                        needDirectConnectAddress = null;
                        startScanTask();
                    }
                }
            } else {
                MyLogger.ddLog(TAG).e("updatePassword2Lock start connect Gatt, mCurGatt is null");
                needDirectConnectAddress = null;
                startScanTask();
            }
        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("updatePassword2Lock get bluetoothdevice failed");
        }
    }


    /**
     * Fetches the server's password list first. The lock is contacted only after that request
     * succeeds.
     */
    public void updatePasswords2Server(Context context, String uuid, final YDBleCallback.OperatePwdCallback actionListener) {

        MyLogger.ddLog(TAG).e("call api updatePasswords2Server----------");

        this.mContext = context;
        this.mCurUuid = uuid;


        mOperatePwdCallback = actionListener;
        if (mLockPasswords != null) {
            mLockPasswords.clear();
        }
        setActionMode(3);

        HttpManager.getPasswordList(mDeviceId, new HttpInterface.NetCallback<PwdAndFp>() {
            @Override
            public void onSuccess(PwdAndFp fp) {

                // The server list is replaced, not merged, on each successful fetch.
                mServerPasswordList.clear();
                // No body, info or list: the server holds no passwords.
                List<LockPasswordInfo> list = fp == null || fp.getInfo() == null ? null : fp.getInfo().getPasswords();

                if (list != null) {
                    mServerPasswordList.addAll(list);
                }

                try {
                    if ((mCurGatt != null) && (mIsConnect)) {

                        if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                            MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                            if (mIsUseNewProtocol) {
                                judgeGetChallengeCodeAndSessionKey(3);
                            } else {
                                sendGetPwdListCommand(mCurUuid, mCurTranskey);
                            }
                        } else {
                            if (mCurGatt != null) {
                                mCurGatt.disconnect();
                                needDirectConnectAddress = null;

                                startScanTask();
                            }
                        }
                    } else {
                        MyLogger.ddLog(TAG).e("updatePasswords2Server start connect Gatt, mCurGatt is null");
                        needDirectConnectAddress = null;
                        startScanTask();
                    }
                } catch (IllegalArgumentException e) {
                    MyLogger.ddLog(TAG).e("get bluetoothdevice failed");

                }

            }

            @Override
            public void onError(int code, String message) {
                if (mOperatePwdCallback != null) {
                    // Both failure paths report 5050 whatever code the server returned.
                    mOperatePwdCallback.onError(5050,  message);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if (mOperatePwdCallback != null) {
                    mOperatePwdCallback.onError(5050,  message);
                }

            }
        });

    }



    public void getPasswordsFromServer(Context context, String uuid, final YDBleCallback.OperatePwdCallback
            actionListener) {
        MyLogger.ddLog(TAG).e("call api getPasswordsFromServer----------");

        this.mContext = context;
        this.mCurUuid = uuid;

        this.mOperatePwdCallback = actionListener;
        // Set before delegating, so the updatePasswords2Server flow runs with this flag on.
        mIsGetPasswordFromServer = true;

        updatePasswords2Server(context, uuid, actionListener);
    }


    /**
     * Starts a history sync. The server's begin time comes first, then the lock is reached over
     * the same reuse-or-scan path.
     */
    public void uploadOpenDoorHistory2Server(Context context, String bleMac, String uuid, int type, final YDBleCallback
            .HistoryCallback actionListener) {
        MyLogger.ddLog(TAG).e("call api uploadOpenDoorHistory2Server----------");
        this.mContext = context;
        this.mIsDirectConnect = true;
        this.isReceiverDelHistoryCommand = false;
        this.mBleMac = bleMac;
        this.mCurUuid = uuid;
        this.mSyncHistoryType = type;
        this.mHistoryCallback = actionListener;
        // Emptied so the counts given to onSuccess cover only this sync.
        mOpenDoorHistory.clear();
        mWarnHistory.clear();
        setActionMode(6);

        HttpManager.getHistoryBeginTime(mDeviceId, type, new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                // Converts the server's seconds to milliseconds. For example, 1500 s becomes
                // 1,500,000 ms. The 1000L operand keeps the multiplication in long arithmetic.
                mHistoryLatestTime = info.getTime() * 1000L;

                MyLogger.ddLog(TAG).e("uploadOpenDoorHistory2Server 从服务器上取得的历史记录时间戳是 * 1000：" + mHistoryLatestTime);
                try {
                    if (mCurGatt != null && mIsConnect) {

                        if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                            sendUpdateHistoryCmd();
                        } else {
                            if ((mCurGatt != null)) {
                                mCurGatt.disconnect();
                                needDirectConnectAddress = null;
                                startScanTask();
                            }
                        }
                    } else {
                        needDirectConnectAddress = null;
                        startScanTask();
                    }

                } catch (IllegalArgumentException e) {
                    // A failure while reaching the device is reported as 6053.
                    mHistoryCallback.onError(6053, "上传开门历史记录失败");
                    MyLogger.ddLog(TAG).e("uploadOpenDoorHistory2Server get bluetooth " +
                            "device failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                // The server's code is passed through, but the message is replaced by a fixed
                // text.
                mHistoryCallback.onError(code,"上传开门历史记录失败");
                MyLogger.ddLog(TAG).e("uploadOpenDoorHistory2Server onError code:" + code + ", " +
                        "error:" + error);
            }

            @Override
            public void onWrong(int code, String error) {
                mHistoryCallback.onError(code,"上传开门历史记录失败");
                MyLogger.ddLog(TAG).e("uploadOpenDoorHistory2Server onWrong error:" + error);
            }
        });
    }

    @Deprecated
    public void getOpenDoorHistoryFromServerWithoutUpdate(Context context, String uuid, long start,
                                                          final int pages, final int filterSet, final YDBleCallback.HistoryCallback
                                                                  actionListener) {
        MyLogger.ddLog(TAG).e("call api getOpenDoorHistoryFromServerWithoutUpdate----------");
        this.mContext = context;

        this.mCurUuid = uuid;

        this.mHistoryCallback = actionListener;


        mHttpMethod.getOpenDoorHistory(context, uuid, start, pages, filterSet, new HttpInterface.GeneralCallback() {
            @Override
            public void onSuccess(Object... reqResults) {
                // reqResults[0] must be an Integer and reqResults[1] a List of
                // OpenDoorHistoryInfo, or these casts throw.
                int totalPages = (int) reqResults[0];
                // Only a zero totalPages leads to onSuccess. Any other value ends without a
                // callback.
                if (totalPages == 0) {
                    List<OpenDoorHistoryInfo> results = (List<OpenDoorHistoryInfo>) reqResults[1];


                    MyLogger.ddLog(TAG).e("getOpenDoorHistoryFromServerWithoutUpdate 读取到的历" +
                            "史记录条数：" + results.size());


                    mHistoryCallback.onSuccess(mOpenDoorHistory.size(), mWarnHistory.size());
                }
            }

            @Override
            public void onWrong(String error) {
                mHistoryCallback.onStage(-1, error);
            }

            @Override
            public void onError(int errorCode, String error) {
                // Errors arrive through onStage, not onError.
                mHistoryCallback.onStage(errorCode, error);
            }

        });

    }

    @Deprecated
    public void getOpenDoorHistoryFromServer(Context context, String bleMac, final String uuid, long start,
                                             final int pages, final int filterSet, final YDBleCallback.HistoryCallback
                                                     actionListener) {
        MyLogger.ddLog(TAG).e("call api getOpenDoorHistoryFromServer----------");
        this.mContext = context;
        this.mBleMac = bleMac;
        this.mIsDirectConnect = true;
        this.mCurUuid = uuid;

        // This path always syncs type 1, whatever the server holds for other types.
        this.mSyncHistoryType = 1;
        mOpenDoorHistory.clear();
        mWarnHistory.clear();
        this.mHistoryCallback = actionListener;

        setActionMode(6);


        HttpManager.getLatestHistoryTimeStampFromServer(mDeviceId, new HttpInterface
                .NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                mHistoryLatestTime = info.getTime();
                MyLogger.ddLog(TAG).e("从服务器上取得的历史记录时间戳是：" + mHistoryLatestTime);
                try {
                    if ((mCurGatt != null) && (mIsConnect)) {


                        MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");
                        if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {

                            if (mIsUseNewProtocol) {
                                judgeGetChallengeCodeAndSessionKey(6);
                            } else {
                                // The old protocol is given the timestamp divided by 1000.
                                syncHistoryJudgeTranskey(2, mHistoryLatestTime / 1000L);
                            }
                        } else {
                            if ((mCurGatt != null)) {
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

                } catch (IllegalArgumentException e) {
                    MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
                }
            }

            @Override
            public void onError(int code, String error) {
                actionListener.onStage(code, error);

            }

            @Override
            public void onWrong(int code, String error) {
                actionListener.onStage(code, error);
            }
        });
    }

    /**
     * Builds a set-device-status command (code 23) that carries a 6-byte time under item key 128.
     * The new protocol signs with mSessionKey and mChallengeCode. The old one uses uuid and
     * transkey.
     */
    private void sendDeleteHistoryCommand(BluetoothGatt gatt, String uuid, String transkey, long time) {
        // Reset before the delete is sent, so any later history count starts again from -1.
        mHistoryNum = -1;


        HashMap<Integer, byte[]> settingItems = new HashMap<Integer, byte[]>();

        byte[] timeBytes = new byte[6];

        // fillTime packs time into exactly the 6 bytes allocated above.
        BleStack.fillTime(timeBytes, time);

        settingItems.put(128, timeBytes);
        byte[] cmdData = null;

            if(mIsUseNewProtocol){
                cmdData = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 23, settingItems);
            }
            else {
                cmdData = BleStack.constructSetDeviceStatus(uuid, transkey, 23, settingItems);
            }



            commonSendData(cmdData);

    }


    /**
     * Tells the server that uploading has finished, stamped with the current time in milliseconds.
     * The caller's onSuccess fires only after the server confirms.
     */
    private void syncHistoryEndTime() {
        MyLogger.ddLog(TAG).e("上传开门历史记录成功,通知服务器上传历史记录结束");

        HttpManager.syncHistoryEndTime(mDeviceId, System.currentTimeMillis(),
                new HttpInterface.NetCallback<SyncOpenDoorHistoryInfo>() {
            @Override
            public void onSuccess(SyncOpenDoorHistoryInfo info) {
                MyLogger.ddLog(TAG).e("upload history completed");

                // Reports how many open-door and warning records were gathered during this sync.
                mHistoryCallback.onSuccess(mOpenDoorHistory.size(), mWarnHistory.size());
            }

            @Override
            public void onError(int code, String error) {
                MyLogger.ddLog(TAG).e("upload history: inform server failed");
                mHistoryCallback.onError(code,"更新历史失败");
            }

            @Override
            public void onWrong(int code, String error) {
                MyLogger.ddLog(TAG).e("upload history: inform server failed");
                mHistoryCallback.onError(code,"更新历史失败");

            }
        });
    }

    /**
     * Same reuse-or-scan flow as the public methods. It has no old-protocol branch, so it always
     * goes through judgeGetChallengeCodeAndSessionKey with the given mode.
     */
    void newProtocolSetActionModeAndJudgeGetChallengeCode(int mode) {
        setActionMode(mode);
        // As the public methods do: the scan then looks for mBleMac afresh instead of reusing the
        // device that an earlier scan found (another lock).
        mIsDirectConnect = true;
        try {
            if ((mCurGatt != null) && (mIsConnect)) {
                MyLogger.ddLog(TAG).e("start connect Gatt, mCurGatt has connected");

                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {

                    judgeGetChallengeCodeAndSessionKey(mode);
                } else {
                    if ((mCurGatt != null)) {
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
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            MyLogger.ddLog(TAG).e("get bluetoothdevice failed");
        }
    }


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
        mServerTimeCallback = actionListener;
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
     * Every failure, including a null body, is reported as 6051 to mServerTimeCallback.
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
                    mServerTimeCallback.onError(6051, "没有从服务器获取到时间");
                }
            }

            @Override
            public void onError(int status, String message) {
                mServerTimeCallback.onError(6051, message);
            }

            @Override
            public void onWrong(int code, String msg) {
                mServerTimeCallback.onError(6051, msg);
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
        HashMap<String, String> uuidAddressMap = FileUtils.syncHashMapFromFile(mContext,
                mPhoneNum + "_uuid_addr");
        if (uuidAddressMap.containsKey(uuid)) {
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
                        actionListener.onError(-1, msg);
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
        mOtaFilePath = path;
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

    private void startTransData(BluetoothDevice device) throws Exception {

        MyLogger.ddLog(TAG).e("isDfuServiceRunning():" + isDfuServiceRunning());
        isDfuServiceRunning();

        MyLogger.ddLog(TAG).e("设备地址：" + device.getAddress() + "  名称是：" + device.getName());
        MyLogger.ddLog(TAG).e("mOtaFileName:" + mOtaFilePath);

        // When a worker is present it handles the whole DFU, so no listener is registered and no
        // DfuService is started here.
        if (mFirmwareUpdateNewApiWorker != null) {
            mFirmwareUpdateNewApiWorker.startDfuSendOta(device);
            return;
        }

        // A new listener is registered on every call; it unregisters itself only in onDfuCompleted
        // and onError.
        DfuServiceListenerHelper.registerProgressListener(mContext, new DfuProgressListenerAdapter() {
            @Override
            public void onDeviceConnecting(String deviceAddress) {
                // 连接时
                MyLogger.ddLog(TAG).d("connecting");
            }

            @Override
            public void onDeviceDisconnecting(String deviceAddress) {
                // 断开连接时
                MyLogger.ddLog(TAG).e("Disconnecting...");
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                // DFU进程完成，延迟五秒后重新获取固件信息
                MyLogger.ddLog(TAG).e("升级成功啦");

                // mOtaCallback is dereferenced without a null check, so it must be set before an
                // upgrade starts.
                mOtaCallback.onSuccess(0, "升级成功啦");
                DfuServiceListenerHelper.unregisterProgressListener(mContext, this);

                // Runs 5000 ms after success and switches the action mode to 15 through
                // getFirmwareInfo.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 获取固件版本信息
                        getFirmwareInfo();
                    }
                }, 5000);

            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                mOtaCallback.onProgress(percent);
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                MyLogger.ddLog(TAG).e("升级失败了, deviceAddress:" + deviceAddress + ", error:" + error + ", errorType:" + errorType + ", message:" + message);

                // 释放连接BLE
                releaseCurGatt();

                mOtaCallback.onError(error, message);
                DfuServiceListenerHelper.unregisterProgressListener(mContext, this);
            }

            @Override
            public void onDfuProcessStarting(String deviceAddress) {
                // 开始进入DFU状态
            }

            @Override
            public void onEnablingDfuMode(String deviceAddress) {
                // 进入DFU模式
            }

            @Override
            public void onDfuAborted(String deviceAddress) {
                // 升级被中断
            }

            @Override
            public void onFirmwareValidating(String deviceAddress) {
                // 固件验证
            }
        });

        // With an empty path the listener above stays registered but no DFU is started.
        if (!TextUtils.isEmpty(mOtaFilePath)) {
            final File file = new File(mOtaFilePath);
            final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                    .setDeviceName(device.getName())
                    .setDisableNotification(true)
                    .setKeepBond(false);
            // Passes both the file Uri and its absolute path for the same zip.
            starter.setZip(Uri.fromFile(file), file.getAbsolutePath());
            starter.start(mContext, DfuService.class);
            MyLogger.ddLog(TAG).e("启动DfuService");
        }
    }

    /**
     * 判断mDfuService程序是否在运行
     *
     * @return true 在运行
     * false 不在运行
     */
    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all entries; since Android 8 only the caller's own services
        // are returned, which still covers a DfuService started through starter.start.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (DfuService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始获取设备固件信息（已连接时直接发送，否则先扫描连接）
     */
    void getFirmwareInfo() {

        MyLogger.ddLog(TAG).e("开始取设备固件信息");
        setActionMode(15);
        // Cleared only before the deliberate disconnect of a different device below.
        mGetLockVersionCallBackFail = true;

        try {
            if ((mCurGatt != null) && mIsConnect) {
                MyLogger.ddLog(TAG).e("getFirmwareInfo start connect Gatt, mCurGatt has connected");

                MyLogger.ddLog(TAG).e("getFirmwareInfo mBleMac" + mBleMac);
                // mDevice must be non-null whenever mCurGatt is connected, or this line throws.
                MyLogger.ddLog(TAG).e("getFirmwareInfo mBleMac" + mDevice.getAddress());

                // The open connection is reused only for the same MAC; otherwise it is dropped and
                // the lock is scanned for again.
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {

                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(15);
                    } else {
                        sendSyncVersion();
                    }

                } else {
                    if (mCurGatt != null) {
                        mGetLockVersionCallBackFail = false;
                        mCurGatt.disconnect();
                    }
                    startScanTask();
                }
            } else {
                MyLogger.ddLog(TAG).e("getFirmwareInfo start connect Gatt, mCurGatt is null");
                startScanTask();
            }

        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("upgradeMasterControl get bluetoothdevice failed");
        }
    }

    /**
     * 开始进行同步固件版本号操作（连接成功后才可以同步）
     */
    public void syncLockVersionToServer(Context context, String bleMac, String uuid, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).e("call api syncLockVersionToServer------------");
        MyLogger.ddLog(TAG).e("同步版本号开始获取设备固件信息");
        // 记录外部的context
        this.mContext = context;
        mBleMac = bleMac;
        // Read by code beyond this class.
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mSyncLockVersionCallback = callback;

        // Mode 31 marks the version sync, so the final result goes to mSyncLockVersionCallback.
        setActionMode(31);

        try {
            MyLogger.ddLog(TAG).e("entry into syncLockVersionToServer, mCurGatt:" + mCurGatt + "， mIsConnect：" + mIsConnect);
            // 已连接且是同一设备时直接发送，否则重新扫描
            if (mCurGatt != null && mIsConnect) {
                if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                    if (mIsUseNewProtocol) {
                        judgeGetChallengeCodeAndSessionKey(31);
                    } else {
                        sendSyncVersion();
                    }
                } else {
                    if (mCurGatt != null) {
                        mCurGatt.disconnect();
                    }
                    startScanTask();
                }
            } else {
                startScanTask();
            }

        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("get bluetooth device failed");
        }
    }

    /**
     * 同步固件版本号到服务器的接口
     */
    private void uploadLockVersionToServer(String deviceType,
                                           String firmwareVersion,
                                           String appVersion,
                                           String protocalVersion,
                                           String iccidNumber,
                                           String iccCard,
                                           NBInfo nbInfo) {

        MyLogger.ddLog(TAG).e("同步版本号开始向服务器上传固件版本信息");
        MyLogger.ddLog(TAG).e("同步版本号开始向服务器上传固件版本信息 protocalVersion: " + protocalVersion);
        // Unlike uploadFirmwareInfo, this upload includes nbInfo.
        HttpManager.uploadFirmwareInfo2Server(mDeviceId,
                deviceType,
                firmwareVersion,
                appVersion,
                protocalVersion,
                iccidNumber,
                iccCard,
                nbInfo,
                new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyLogger.ddLog(TAG).e("同步版本号成功: ");

                        //成功直接就抛出成功消息
                        if (mSyncLockVersionCallback != null) {
                            mSyncLockVersionCallback.onSuccess(1, "同步版本号成功");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        MyLogger.ddLog(TAG).e("uploadLockVersionToServer: " + msg);
                        if (mSyncLockVersionCallback != null) {
                            mSyncLockVersionCallback.onError(code, msg);
                        }
                    }

                    @Override
                    public void onWrong(int code, String msg) {
                        MyLogger.ddLog(TAG).e("uploadLockVersionToServer: " + msg);
                        if (mSyncLockVersionCallback != null) {
                            // onWrong carries no code, so it is reported as -1.
                            mSyncLockVersionCallback.onError(-1, msg);
                        }
                    }
                });
    }

    private void sendGetConfig() {
        MyLogger.ddLog(TAG).e("发送 请求配置 命令");
        // Command 38 is sent with no parameters.
        HashMap hashMap = new HashMap<>();

        byte[] sendByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey,
                mChallengeCode, 38, hashMap);

        commonSendData(sendByte);
    }

    private void sendSetConfig() {
        MyLogger.ddLog(TAG).e("发送 请求配置 命令");

        byte[] sendByte = BleStack.constructNewProtocolSetConfig(mLockConfig, mSessionKey, mChallengeCode);
        // The lock's ack of this frame (bytes 6 and 7, its sequence id) reports the config as set.
        mSeqIdSetConfig = BytesUtilsBE.getShort(sendByte[6], sendByte[7]);
        commonSendData(sendByte);
    }

    private void sendSyncVersion() {
        MyLogger.ddLog(TAG).e("发送 请求版本号 命令");
        HashMap hashMap = new HashMap<>();

        // The new protocol signs with the session key and challenge code, the old one with uuid
        // and transkey; both send command 6.
        if (mIsUseNewProtocol) {
            byte sendBytes[] = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey,
                    mChallengeCode, 6, hashMap);

            commonSendData(sendBytes);
        } else {
            byte sendBytes[] = BleStack.constructSetDeviceStatus(mCurUuid, mCurTranskey,
                    6, hashMap);

            commonSendData(sendBytes);
        }

    }

    private void uploadFirmwareInfo(String deviceType,
                                    String firmwareVersion,
                                    String appVersion,
                                    String protocalVersion,
                                    String iccidNumber,
                                    String iccCard) {

        MyLogger.ddLog(TAG).e("开始向服务器上传固件版本信息");
        HttpManager.uploadFirmwareInfo2Server(mDeviceId,
                deviceType,
                firmwareVersion,
                appVersion,
                protocalVersion,
                iccidNumber,
                iccCard,
                null,
                new HttpInterface.NetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyLogger.ddLog(TAG).e("上传固件信息成功: ");
                        // Only one callback is told: mOtaCallback wins when both are set.
                        if (mOtaCallback != null) {
                            mOtaCallback.onSuccess(1, "上传固件信息成功");
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onSuccess(1, "上传固件信息成功");
                        }

                    }

                    @Override
                    public void onError(int code, String message) {
                        MyLogger.ddLog(TAG).e("uploadFirmwareInfo2Server: " + message);
                        if (mOtaCallback != null) {
                            mOtaCallback.onError(code, message);
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onError(code, message);
                        }
                    }

                    @Override
                    public void onWrong(int code, String message) {
                        MyLogger.ddLog(TAG).e("uploadFirmwareInfo2Server: " + message);
                        if (mOtaCallback != null) {
                            mOtaCallback.onError(-1, message);
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onError(-1, message);
                        }
                    }
                });
    }


    private void sendUpdateHistoryCmd() {

        // 服务器最新历史记录时间为0， 则以20010101为起始时间
        long deviceTimeStamp = 0;
        // 0 means the server has no history yet, so the start date is used instead.
        if (mHistoryLatestTime == 0) {
            deviceTimeStamp = DingUtils.date2TimeStamp("20010101", "yyyymmdd");
        } else {
            // Milliseconds to seconds, e.g. 1,600,000,000,000 ms gives 1,600,000,000 s. This value
            // is used only on the old-protocol path.
            deviceTimeStamp = mHistoryLatestTime / 1000;
        }

        MyLogger.ddLog(TAG).e("服务器最新历史记录时间 mHistoryLatestTime is: " + mHistoryLatestTime);
        if (mIsUseNewProtocol) {
            judgeGetChallengeCodeAndSessionKey(6);
        } else {
            syncHistoryJudgeTranskey(1, deviceTimeStamp);
        }
    }

    /**
     * 蓝牙重连
     */
    private int checkConnectStatus() {
        // Returns -1 when the current mode does not reconnect, 0 when already connected, and 1
        // when a reconnect was started.
        int status = -1;

        int actionMode = mActionMode;
        // Only these action modes reconnect; in any other mode nothing is changed.
        if (actionMode == 1 ||
                actionMode == 17 ||
                actionMode == 18 ||
                actionMode == 21 ||
                actionMode == 23 ||
                actionMode == 24 ||
                actionMode == 25 ||
                actionMode == 13 ||
                actionMode == 16) {

            if ((mCurGatt != null) && mIsConnect) {

                MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次， 已连接上");
                // 已连接
                status = 0;
                // mLogConnectTimes keeps the count for logging after mConnectTimes is reset.
                mLogConnectTimes = mConnectTimes;
                mConnectTimes = 0;
                // 105: 重连超时消息
                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
            } else {
                ++mConnectTimes;
                mLogConnectTimes = mConnectTimes;
                // The counter is raised before this test, so at most 4 reconnects are tried; the
                // 5th failure stops. Each try waits up to 8000 ms, about 32 s in all.
                if (mConnectTimes < 5) {

                    // The old gatt is released before a new one is opened, so two connections are
                    // never held at once.
                    releaseCurGatt();

                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次");
                    // autoConnect false asks for a direct connection instead of waiting in the
                    // background.
                    mCurGatt = mDevice.connectGatt(mContext, false, new MyBluetoothGattCallback());
                    // If no connection arrives within 8000 ms, message 105 fires and the next
                    // check runs.
                    mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_STATUS_CHECK_PERIOD);

                    // 有重连
                    status = 1;
                } else {
                    // 尝试连接多次后， 仍失败
                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次, 停止重连");
                    mLogConnectTimes = mConnectTimes;
                    mConnectTimes = 0;
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);

                    if (actionMode == 1) {
                        MyLogger.ddLog(TAG).e("开锁连接失败");
                        stopConnect();
                        if (mGeneralCallback != null) {
                            mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                        }
                        // Cleared so a later event cannot report to the same caller twice.
                        mGeneralCallback = null;
                    } else if (actionMode == 17) {
                        stopConnect();
                        // No null check: mode 17 is set only by connectLock, which also sets
                        // mConnectCallback.
                        mConnectCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接设备失败");
                    }

                    // Reads the field, not the local copy, so stopConnect has already run before
                    // this test.
                    if (mActionMode == 1) {
                        // Posted, so the server log starts after this method returns;
                        // mLogConnectTimes is read when it runs.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLogger.ddLog(TAG).i("connectionLog - 连接失败 - actionMode = 1");
                                mHttpMethod.connectionLog(mContext, mCurUuid, 3, mLogConnectTimes, 0, "连接门锁失败", new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... results) {
                                        // Counters are reset only when the log upload succeeds.
                                        mConnectTimes = 0;
                                        mLogConnectTimes = 0;
                                        MyLogger.ddLog(TAG).i("连接失败 -- onSuccess - actionMode = 1");
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        Log.i("connectionLog", "连接失败 -- onError " + errorCode + "    " + message
                                                + " - actionMode = 1");
                                    }

                                    @Override
                                    public void onWrong(String message) {
                                        Log.i("connectionLog", "连接失败 -- onWrong - actionMode = 1");
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }

        return status;
    }


    /**
     * 连接蓝牙设备
     */
    public void connectLock(Context context, String bleMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).e("call api connectLock------------");

        // 记录外部的context
        this.mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mConnectCallback = callback;

        //标记当前工作状态，为连接锁
        setActionMode(17);
        // With a null address, isScanResultListContainNeedBleAddress always returns false.
        needDirectConnectAddress = null;
        startScanTask();
    }


    /**
     * 发送长连接请求
     */
    private void sendLongLinkCommand() {
        MyLogger.ddLog(TAG).e("请求长连接");
        HashMap hashMap = new HashMap<>();
        if (mIsUseNewProtocol) {
            byte[] sendByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey,
                    mChallengeCode,
                    2,
                    hashMap);
            commonSendData(sendByte);
        } else {
            byte[] sendByte = BleStack.constructSetDeviceStatus(mCurUuid,
                    mCurTranskey,
                    2,
                    hashMap);
            commonSendData(sendByte);
        }

    }

    /**
     * 设置长连接模式
     */
    public void setLongLinkModel(Context context, String bleMac, String uuid, YDBleCallback.GeneralCallback callback) {

        // 记录外部的context
        this.mContext = context;
        mBleMac = bleMac;
        mCurUuid = uuid;
        mIsDirectConnect = true;
        mLongLinkCallback = callback;

        setActionMode(18);

        if ((mCurGatt != null) && mIsConnect) {
            if (DingUtils.isMacEqual(mDevice.getAddress(), mBleMac)) {
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(18);
                } else {
                    sendLongLinkCommand();
                }
            } else if (mCurGatt != null) {
                // Unlike the other entry points, this does not disconnect the current gatt before
                // rescanning.
                needDirectConnectAddress = null;
                startScanTask();
            }
        } else {
            needDirectConnectAddress = null;
            startScanTask();
        }
    }

    /**
     * 判断当前扫描得到设备列表中是否包含安卓底层返回的需要连接的设备
     */
    private boolean isScanResultListContainNeedBleAddress() {
        for (ScanDeviceInfo scanDeviceInfo : mScanDeviceList) {
            // Every entry must have a non-null device. A null needDirectConnectAddress never
            // matches.
            if (scanDeviceInfo.getBleDevice().getAddress().equals(needDirectConnectAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     *  向智能锁添加指纹
     *  用户调用
     */
    public void addFingerprintToLock(Context context, String bleMac, String uuid, String phoneNum, int fingerprintType, FingerPrintInfo fingerPrintInfo, String bindUser, YDBleCallback.OperateFpCallback operateFpCallback) {
        MyLogger.ddLog(TAG).e("call api addFingerprintToLock------------");
        // The shared static BleStack buffer is dropped so bytes left by an earlier operation are
        // not mixed into this one.
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMac;
        mIsGettingTemplate = false;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        // These fingerprint fields are static, so the latest call overwrites them for every
        // instance.
        mAddFingerprintType = fingerprintType;
        mFingerPrintInfo = fingerPrintInfo;
        mAddFingerprintBindUser = bindUser;

        MyLogger.ddLog(TAG).e("addFingerprintToLock------------"+mFingerPrintInfo);

        mOperateFpCallback = operateFpCallback;

        mFingerprintTemplateLength = 0;
        mFingerprintTemplateTotalLength = 0;
        mFingerprintTemplatePath = FileUtils.getDirPath(context, "/fingerprint/") + "template.jpeg";

        // The previous template file is removed and both lengths are zeroed, so a new add starts
        // with no stale template.
        FileUtils.deleteFile(mFingerprintTemplatePath);
        newProtocolSetActionModeAndJudgeGetChallengeCode(21);
    }

    /**
     * 删除智能锁的指纹
     * 用户调用
     *
     * @param fingerPrintInfo
     */
    public void deleteFingerprintFromLock(Context context, String bleMac, String uuid, String phoneNum, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback operateFpCallback ) {
        MyLogger.ddLog(TAG).e("call api deleteFingerprintFromLock------------");
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mFingerPrintInfo = fingerPrintInfo;
        // fingerPrintInfo must not be null here, because its id is read at once.
        mDeleteFingerprintId = fingerPrintInfo.getId();
        mUpdateFingerprintType = 4;   //  删除指纹都是操作类型为删除
        mOperateFpCallback = operateFpCallback;

        // The list is emptied so entries from an earlier operation do not remain.
        mFingerPrintList.clear();

        newProtocolSetActionModeAndJudgeGetChallengeCode(22);


    }


    /**
     *  下载指纹模板到单片机
     *  用户调用
     */
    public void downloadFingerprintTemplateToLock(Context context, String bleMac, String uuid, String phoneNum, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback operateFpCallback ) {
        MyLogger.ddLog(TAG).e("call api downloadFingerprintTemplateToLock------------");
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mFingerPrintInfo = fingerPrintInfo;
        MyLogger.ddLog(TAG).i("downloadFp :" + new Gson().toJson(mFingerPrintInfo));
        mOperateFpCallback = operateFpCallback;

        // The action mode is set before the HTTP download. After a successful download it is set
        // again, along with the challenge code check.
        setActionMode(23);
        HttpManager.downloadFp(mContext, mDeviceId, mFingerPrintInfo.getFp_template_id(), new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String path) {
                byte[] send = FileUtils.fileToBytes(path);
                // The template is sent from offset 0, and its full length comes from the
                // downloaded file.
                mFpTemplateOffset = 0;
                mFpTemplateTotalLength = send.length;
                mFingerPrintInfo.setTemplate_length(mFpTemplateTotalLength);
                mFingerPrintInfo.setTemplate_data(send);
                mFingerPrintInfo.setData_crc(mFingerPrintInfo.getData_crc());

                newProtocolSetActionModeAndJudgeGetChallengeCode(23);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                // Download errors reach the caller only as progress code 6034 with
                // "status-message" text. With no callback they are dropped.
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6034, statusCode + "-" + errorMsg);
                }
            }

            @Override
            public void onWrong(int statusCode, String errorMsg) {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6034, statusCode + "-" + errorMsg);
                }
            }
        });


    }

    /**
     *  更新指纹
     *  用户调用
     */
    public void updateFingerprintToLock(Context context, String bleMac, String uuid, String phoneNum, int fpType, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback operateFpCallback ) {
        MyLogger.ddLog(TAG).e("call api updateFingerprint2Lock------------");
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mUpdateFingerprintType = fpType;
        mFingerPrintInfo = fingerPrintInfo;
        mOperateFpCallback = operateFpCallback;

        mFingerPrintList.clear();

        newProtocolSetActionModeAndJudgeGetChallengeCode(24);


    }

    /**
     *  同步指纹列表
     *  用户调用
     */
    public void syncFingerprintList(Context context, String bleMac, String uuid, String phoneNum, YDBleCallback.OperateFpCallback operateFpCallback) {

        MyLogger.ddLog(TAG).e("call api syncFingerprintList------------");

        BleStack.mBuffer = null;

        mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mOperateFpCallback = operateFpCallback;
        // The list is cleared before syncing, so it holds only entries from this sync.
        mFingerPrintList.clear();

        newProtocolSetActionModeAndJudgeGetChallengeCode(25);


    }

    /**
     *  中心ota，系统包发送
     */
    private void sendSingleMasterControlOtaData(int withoutResponsePacketLength) {

        // remaining is the number of OTA bytes still unsent. Nothing is sent once it reaches zero,
        // so a call after the last chunk only reports progress.
        int remaining = mMasterControlOtaTotalLength - mMasterControlOtaOffset;
        // Integer percentage of bytes already sent, reported before this chunk goes out. With a
        // total of 1000 and an offset of 960 this reports 96, so 100 is never reported from here.
        // The total must be non-zero or this division throws ArithmeticException.
        int progress = mMasterControlOtaOffset * 100 / mMasterControlOtaTotalLength;
        mMasterControlOtaCallback.onProgress(progress);

        MyLogger.ddLog(TAG).e("sendSingleMasterControlOtaData mMasterControlOtaTotalLength:" + mMasterControlOtaTotalLength + ", mMasterControlOtaOffset:" + mMasterControlOtaOffset + ", condition:" + remaining + ", singleLength = " + withoutResponsePacketLength);

        if (remaining > 0) {

            // withoutResponsePacketLength must be positive, or this division throws. For example,
            // with 1000 bytes remaining and a packet length of 240, n is 4.
            int n = remaining / withoutResponsePacketLength;

            // For positive remaining bytes this always holds: either a full packet fits, or the
            // remainder is smaller than one packet.
            if (n > 0 || (n == 0 && remaining < withoutResponsePacketLength)) {

                int singleLength = 0;

                // A full packet is sent while at least one fits. Otherwise the tail goes out, e.g.
                // 40 bytes at offset 960 of 1000 with packet length 240.
                if (n > 0) {

                    singleLength = withoutResponsePacketLength;

                } else {

                    singleLength = remaining;

                }

                byte[] send = new byte[singleLength];
                // mOTAInfo data must hold at least mMasterControlOtaTotalLength bytes.
                // realUpgradeMasterControl sets both from the same array.
                System.arraycopy(mOTAInfo.getData(), mMasterControlOtaOffset, send, 0, send.length);
                sendMasterControlOtaOriginalToLockCommand(mMasterControlOtaOffset, send.length, send);
                // The offset advances only after the send call returns. Each call sends at most
                // one chunk, so the next chunk needs another call.
                mMasterControlOtaOffset = mMasterControlOtaOffset + send.length;
            }

        }

    }

    /**
     *  发送中心OTA原始数据给锁
     */
    private void sendMasterControlOtaOriginalToLockCommand(int offset, int length, byte[] data) {
        MyLogger.ddLog(TAG).e("发送sendMasterControlOtaOriginalToLockCommand mMasterControlOtaSingleCount: " + mMasterControlOtaSingleCount);
        if (mIsUseNewProtocol) {

            // The current chunk counter is passed as it stands and is not changed here. Nothing is
            // sent when the new protocol is off.
            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintOriginalSendService(mSessionKey, mChallengeCode, 35, offset, length, mMasterControlOtaSingleCount, data);
            commonSendData(sendDataByte);
        }
    }

    /**
     * OTA升级智能锁主控
     *
     * @param version     升级后的版本号
     * @param assertFilePath    本地bin文件路径
     */
    private void realUpgradeMasterControl(String version, String assertFilePath) {

        MyLogger.ddLog(TAG).e("升级门锁主控 realUpgradeMasterControl");


        // Total length, data and CRC must all describe the same file, since the lock receives the
        // length and CRC before the chunks.
        byte[] send = FileUtils.fileToBytes(assertFilePath);
        MyLogger.ddLog(TAG).e("主控.bin文件信息: " + BytesUtilsBE.bytes2HexString(send));

        mMasterControlOtaTotalLength = send.length;
        mOTAInfo.setData(send);
        mOTAInfo.setVersion(version);
        mOTAInfo.setData_length(mMasterControlOtaTotalLength);
        // The CRC is computed from the file path, while the length comes from the bytes read
        // above.
        mOTAInfo.setData_crc(FileUtils.getFileCrc(assertFilePath));

        // Offset, counter and sending flag are reset before action 26 starts, so a new upgrade
        // never resumes from a previous run's position.
        mMasterControlOtaOffset = 0;
        mMasterControlOtaSingleCount = 0;
        mIsOTASendingData = false;

        newProtocolSetActionModeAndJudgeGetChallengeCode(26);

    }

    /**
     * OTA升级智能锁主控
     *
     * @param bleMac 蓝牙mac地址
     * @param uuid 设备uuid
     * @param version 要升级的版本号
     * @param type     升级类型
     * @param otaFilePath 本地bin文件路径
     * @param otaCallback api回调
     */
    public void upgradeMasterControl(Context context, String bleMac, String uuid, String version, int type, String otaFilePath, YDBleCallback.OtaCallback otaCallback) {

        MyLogger.ddLog(TAG).e("call api upgradeMasterControl------------");


        MyLogger.ddLog(TAG).e("升级门锁主控  先获取版本信息------------");

        this.mContext = context;
        this.mCurUuid = uuid;
        this.mIsDirectConnect = true;
        this.mOTAVersion = version;
        this.mBleMac = bleMac;
        this.mOTAType = type;

        // A fresh OTAInfo is required before realUpgradeMasterControl, which writes into it. The
        // file is only read after the version info is fetched.
        mOTAInfo = new OTAInfo();
        this.mMasterControlOtaCallback = otaCallback;
        this.mCenterOtaFilePath = otaFilePath;
        // Only the master-control callback stays set for this upgrade.
        this.mOtaCallback= null;

        getFirmwareInfo();
    }

    /**
     *  分包OTA升级门锁版本 新API
     * @param context 上下文
     * @param bleMac 蓝牙mac地址
     * @param uuid 设备uuid
     * @param version 目标版本号
     * @param otaType ota类型
     * @param binUrl bin文件
     * @param digest bin文件摘要
     * @param signature 签名
     * @param otaCallback ota回调
     */
    public void firmwareUpgradeNewApi(Context context, String bleMac, String uuid, String version, int otaType, String binUrl, String digest, String signature, YDBleCallback.OtaCallback otaCallback) {

        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------");

        MyLogger.ddLog(TAG).e("升级门锁  先获取版本信息------------");
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mIsDirectConnect = true;
        this.mOTAVersion = version;
        this.mBleMac = bleMac;
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------ bleMac " +bleMac);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------uuid " +uuid);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------otaType " +otaType);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------digest " +digest);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------sign " +signature);

        // Both older OTA callbacks are cleared, so only the worker's callback is set for this run.
        this.mMasterControlOtaCallback = null;
        this.mOtaCallback= null;


        // mDeviceId is captured at construction; a value assigned later does not reach this
        // worker.
        mFirmwareUpdateNewApiWorker = new FirmwareUpdateNewApiWorker(this,
                otaCallback,
                mHttpMethod,
                context,
                uuid,
                mDeviceId,
                version,
                otaType,
                binUrl,
                digest,
                signature,
                30
                );

        getFirmwareInfo();
    }

    /**
     * 退出门锁ota模式
     */
    public void quitFirmwareUpgradeMode(Context context, String bleMac, String uuid, YDBleCallback.GeneralCallback quitOtaModeCallback) {
        MyLogger.ddLog(TAG).e("call api cancelMasterControlFirmwareUpgradeNewApi------------");
        MyLogger.ddLog(TAG).e("取消主控ota------------");
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mIsDirectConnect = true;
        this.mBleMac = bleMac;
        this.mQuitOtaModeCallback = quitOtaModeCallback;
        newProtocolSetActionModeAndJudgeGetChallengeCode(38);
    }

    /**
     *  OTA升级智能锁主控
     * @param uuid 设备uuid
     * @param phoneNum 用户绑定时提供的手机号
     * @param otaCallback api回调
     */
    @Deprecated
    public void upgradeMasterControl(Context context, String uuid, String phoneNum, YDBleCallback.OtaCallback otaCallback) {
        MyLogger.ddLog(TAG).e("call api upgradeMasterControl------------");
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mPhoneNum = phoneNum;
        this.mMasterControlOtaCallback = otaCallback;

        setActionMode(26);

        // mDeviceInfoManger is static and must be initialised before this call.
        String mac = mDeviceInfoManger.getAddressByUuid(uuid, phoneNum);

        try {

            // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
            // MAC. The catch below only logs it and never calls the callback.
            mDevice = mBleAdapter.getRemoteDevice(mac);

            // An existing connection is reused. In that case nothing is sent unless the new
            // protocol is on.
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("syncFingerprintList start connect Gatt, mCurGatt has connected");
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(26);
                }
            } else {
                MyLogger.ddLog(TAG).e("syncFingerprintList start connect Gatt, mCurGatt is null");
                // autoConnect is false, so this is a direct one-time connection attempt.
                mCurGatt = mDevice.connectGatt(context, false, new MyBluetoothGattCallback());
            }

        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("syncFingerprintList get bluetoothdevice failed");
        }

    }

    /**
     *  向智能锁发送添加指纹命令
     */
    private void sendAddFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendAddFingerPrintCommand------------");

        // This sender alone checks for a missing GATT and reports a connect failure instead of
        // sending.
        if (null == mCurGatt) {

            if (null != mOperateFpCallback) {
                mOperateFpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
            }

            return;
        }

        if (mIsUseNewProtocol) {
            // The map stays empty; only the action code distinguishes this status command.
            HashMap dataMap = new HashMap<>();
            byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 29, dataMap);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送保存指纹模板命令
     */
    private void sendSaveFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendSaveFingerPrintCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolSaveFpTemplate(mSessionKey, mChallengeCode, 31, mFingerPrintInfo);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送取消添加指纹命令
     */
    private void sendCancelAddFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendCancelAddFingerPrintCommand");

        // Unlike most senders here, this builds and sends without checking mIsUseNewProtocol.
        HashMap dataMap = new HashMap<>();
        byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 30, dataMap);
        commonSendData(sendDataByte);
        MyLogger.ddLog(TAG).e("sendCancelAddFingerPrintCommand mData:" + DingTextUtils.convertToHexStringWithSpace(sendDataByte));
    }

    /**
     *  向智能锁发送完成添加指纹命令
     */
    private void sendFinishAddFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendFinishAddFingerPrintCommand");
        // Like the cancel command, this always sends, regardless of mIsUseNewProtocol.
        HashMap dataMap = new HashMap<>();
        byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 51, dataMap);
        commonSendData(sendDataByte);
        MyLogger.ddLog(TAG).e("sendFinishAddFingerPrintCommand mData:" + DingTextUtils.convertToHexStringWithSpace(sendDataByte));
    }


    /**
     * 向智能锁发送获取指纹模板信息命令
     */
    private void sendGetFingerPrintTemplateCommand() {
        MyLogger.ddLog(TAG).e("发送sendGetFingerPrintTemplateCommand");

        if (mIsUseNewProtocol) {
            HashMap dataMap = new HashMap<>();
            byte[] sendData = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 47, dataMap);
            MyLogger.ddLog(TAG).e("sendGetFingerPrintTemplateCommand mData:" + DingTextUtils.convertToHexStringWithSpace(sendData));

            commonSendData(sendData);
        }
    }

    /**
     *  向智能锁发送指纹模板信息命令
     */
    private void sendFingerPrintTemplateToLockCommand() {
        MyLogger.ddLog(TAG).e("发送sendFingerPrintTemplateToLockCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintSendService(mSessionKey, mChallengeCode, 49, mFingerPrintInfo);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送指纹原始数据
     */
    private void sendFingerPrintTemplateOriginalToLockCommand(int offset, int length, byte[] orignal) {
        MyLogger.ddLog(TAG).e("发送sendFingerPrintTemplateOriginalToLockCommand" );
        if (mIsUseNewProtocol) {

            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintOriginalSendService(mSessionKey, mChallengeCode, 50, offset, length, mFingerprintTemplateSingleCount, orignal);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  从智能锁获取指纹列表
     */
    private void sendGetFingerPrintListFromLockCommand() {
        MyLogger.ddLog(TAG).e("sendGetFingerPrintListFromLockCommand");

        if (mIsUseNewProtocol) {
            HashMap dataMap = new HashMap<>();
            byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 32, dataMap);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送删除指纹命令
     */
    private void sendDeleteFingerPrintCommand(int fingerPrintId) {
        MyLogger.ddLog(TAG).e("发送sendDeleteFingerPrintCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintDeleteService(fingerPrintId, mSessionKey, mChallengeCode);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送更新指纹命令
     *
     * @param type 指纹操作类型, 0x04 为删除
     */
    private void sendUpdateFpCommand(FingerPrintInfo fingerPrintInfo, int type) {
        MyLogger.ddLog(TAG).e("sendUpdateFpCommand pwdId: " + fingerPrintInfo.getId() + " type:" + type);
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolUpdateFp(mSessionKey, mChallengeCode, fingerPrintInfo, type);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送删除蓝牙钥匙
     */
    private void sendDeleteBleKeyCommand() {
        MyLogger.ddLog(TAG).e("sendDeleteBleKeyCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolBLEDeleteService(mBleKeyId, mSessionKey, mChallengeCode);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  中心OTA升级发送数据长度
     */
    private void sendMasterControlOtaCommand() {

        if (mIsUseNewProtocol) {

            HashMap dataMap = new HashMap<>();
            // The CRC goes out as a short and the length as an int. The length must match the
            // number of bytes later sent in chunks.
            dataMap.put(62, BytesUtilsBE.shortBytes(mOTAInfo.getData_crc()));
            dataMap.put(63, BytesUtilsBE.intBytes(mOTAInfo.getData_length()));

            MyLogger.ddLog(TAG).e("sendMasterControlOtaCommand crc: " + mOTAInfo.getData_crc() + ", length: " + mOTAInfo.getData_length());

            MyLogger.ddLog(TAG).e("向锁发送进入主控OTA模式命令");
            MyLogger.ddLog(TAG).e("OTAType = " + mOTAType);
            // The type and version set by upgradeMasterControl are sent here, together with the
            // CRC and length map.
            byte[] sendDataByte = BleStack.constructNewProtocolSetOTAStatus(mSessionKey, mChallengeCode, 24, mOTAType, mOTAVersion, dataMap);
            commonSendData(sendDataByte);

        }

    }

	/**
	 * 判断指纹模板文件是否接收完整
	 */
	private boolean checkFingerprintTemplate() {
		MyLogger.ddLog(TAG).e("checkFingerprintTemplate mFingerprintTemplateTotalLength:" +
				mFingerprintTemplateTotalLength + ", mFingerprintTemplateLength:" +
				mFingerprintTemplateLength + ", mFingerprintTemplateCRC:" +
				mFingerprintTemplateCRC + "--" + FileUtils.getFileCrc(mFingerprintTemplatePath));
		// Completeness is judged by length alone. The stored and file CRCs are only logged, never
		// compared.
		return mFingerprintTemplateTotalLength == mFingerprintTemplateLength;
	}

	public void uploadFingerprintTemplateToServer() {
		MyLogger.ddLog(TAG).e("call api uploadFingerprintTemplateToServer----------");
		mFingerprintTemplatePath = FileUtils.getDirPath(mContext, "/fingerprint/") + "template.jpeg";
		File currentTemplate = new File(mFingerprintTemplatePath);
		// Falls back to the in-memory CRC when no value is stored under fp_template_crc. The
		// stored value must be an Integer for the cast to hold.
		mFingerPrintInfo.setData_crc((Integer) SPUtil.getInstance(mContext).get("fp_template_crc", mFingerprintTemplateCRC));
		HttpManager.uploadFp(mDeviceId, mFingerPrintInfo.getRenter_id(), mFingerPrintInfo.getName(), mFingerPrintInfo.getData_crc(), currentTemplate, new HttpInterface.NetCallback<FpTemplateResponse>() {
			@Override
			public void onSuccess(FpTemplateResponse fpTemplateResponse) {
        Log.d("uploadFp", "success");
        // The finish command is sent, and 6043 reported, only when the full template length has
        // arrived. Otherwise a successful upload reports nothing to the callback.
        if (checkFingerprintTemplate()) {
          if (mOperateFpCallback != null) {
            mOperateFpCallback.onProgress(6043, fpTemplateResponse.getFp_id());
          }
          sendFinishAddFingerPrintCommand();
        }
			}

			@Override
			public void onWrong(int code, String message) {
        if (mOperateFpCallback != null) {
          mOperateFpCallback.onProgress(code, message);
        }
			}

			@Override
			public void onError(int code, String message) {
        Log.d("uploadFp", code + message);
        if (mOperateFpCallback != null) {
          mOperateFpCallback.onProgress(code, message);
        }
			}
		});
	}

	private void getFingerprintListFromServer() {
		HttpManager.getFpList(mDeviceId, new HttpInterface.NetCallback<List<FingerPrintInfo>>() {
			@Override
			public void onSuccess(List<FingerPrintInfo> fingerPrints) {
				//如果服务器有数据需要以服务器的为准，本地不对
				if (fingerPrints != null) {
					// The lock's list drives the merge. A server entry with the same id replaces
					// the local one but keeps the lock's state and permission. Server-only entries
					// are dropped. The loop is local size times server size.
					List<FingerPrintInfo> localFilterList = new ArrayList<>();
					for (int i = 0; i < mFingerPrintList.size(); i++) {
						boolean isNeedChange = false;
						FingerPrintInfo localLockInfo = mFingerPrintList.get(i);
						for (int j = 0; j < fingerPrints.size(); j++) {
							FingerPrintInfo serverLockInfo = fingerPrints.get(j);
							//id相等，是一张 ，门锁数据为最高权限
							if (localLockInfo.getId() == serverLockInfo.getId()) {
								isNeedChange = true;
								serverLockInfo.setFp_state(localLockInfo.getFp_state());
								serverLockInfo.setPermission(localLockInfo.getPermission());
								localLockInfo = serverLockInfo;
								break;
							}
						}
						// Unmatched local entries are renamed to the prefix plus id and changed in
						// place, so mFingerPrintList is modified too.
						if (!isNeedChange) {
							//id不同，需要修改名字，上传服务器
							localLockInfo.setName("指纹" + localLockInfo.getId());
							localLockInfo.setOperation(1);
							localLockInfo.setOperation_stage(3);
						}
						localFilterList.add(localLockInfo);
					}
					uploadFingerprintListToServer(localFilterList);
				} else {
					//服务器无数据，同步门锁数据到服务器，修改名字
					for (int i = 0; i < mFingerPrintList.size(); i++) {
						FingerPrintInfo localLockInfo = mFingerPrintList.get(i);
						localLockInfo.setName("指纹" + localLockInfo.getId());
						localLockInfo.setOperation(1);
						localLockInfo.setOperation_stage(3);
					}
					uploadFingerprintListToServer(mFingerPrintList);
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, "同步指纹列表到服务器失败");
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, code + "-" + message);
				}
			}
		});

	}

	private void uploadFingerprintListToServer(List<FingerPrintInfo> fingerPrints) {
		MyLogger.ddLog(TAG).i("in door fplist:" + new Gson().toJson(fingerPrints));
		List<FingerPrintInfo> fingerPrintInfoList = new ArrayList<>();
		// Status 1 is always kept. Status 2 is kept only when both begin and end lie strictly
		// between the two bounds. Any other status is dropped. Every entry must carry a
		// permission.
		for (FingerPrintInfo fingerPrintInfo : fingerPrints) {
			YDPermission permission = fingerPrintInfo.getPermission();
			if (permission.getStatus() == 1) {
				fingerPrintInfoList.add(fingerPrintInfo);
			} else {
				if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L &&
						permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L) {
					// 非指定时间范围内无效
					if (permission.getStatus() == 2) {
						fingerPrintInfoList.add(fingerPrintInfo);
					}
				}
			}
		}
		MyLogger.ddLog(TAG).i("sync fplist:" + new Gson().toJson(fingerPrints));
		// The current time is sent with the filtered list. Success reports 6020 and either failure
		// reports 6021.
		HttpManager.syncFp(mDeviceId, System.currentTimeMillis(), fingerPrintInfoList, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				MyLogger.ddLog(TAG).e("uploadFingerprintListToServer ------");
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6020, "同步指纹列表到服务器成功");
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, "同步指纹列表到服务器失败");
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, code + "-" + message);
				}
			}
		});
	}

	private void uploadNFCListToServer(List<LockNFCInfo> nfcList) {
		MyLogger.ddLog(TAG).i("in door nfclist:" + new Gson().toJson(nfcList));
		List<LockNFCInfo> nfcInfoList = new ArrayList<>();
		// Same filter as the fingerprint upload: status 1 always, status 2 only inside the bounds.
		for (LockNFCInfo nfcInfo : nfcList) {
			YDPermission permission = nfcInfo.getPermission();
			if (permission.getStatus() == 1) {
				nfcInfoList.add(nfcInfo);
			} else {
				if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L &&
						permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L) {
					// 非指定时间范围内无效
					if (permission.getStatus() == 2) {
						nfcInfoList.add(nfcInfo);
						MyLogger.ddLog(TAG).i("uploadNFCListToServer filter:" + nfcInfo);
					}
				}
			}
		}
		HttpManager.syncNFC(mDeviceId, System.currentTimeMillis(), nfcInfoList, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				MyLogger.ddLog(TAG).e("uploadNFCListToServer ------");
				if (mOperateNFCCallback != null) {
					mOperateNFCCallback.onSuccess(6061, "同步NFC列表到服务器成功");
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateNFCCallback != null) {
					mOperateNFCCallback.onError(6062, "同步NFC列表到服务器失败");
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateNFCCallback != null) {
					mOperateNFCCallback.onError(6062, code + "-" + message);
				}
			}
		});
	}

	/**
	 * 更新指纹状态到服务器
	 */
	private void updateFingerprintStatusToServer() {
		// Each update type sets its own state and operation with stage 3. Any other value leaves
		// those fields as they were but still uploads.
		if (mUpdateFingerprintType == 1) {
			mFingerPrintInfo.setFp_state(2);
			mFingerPrintInfo.setOperation(5);
			mFingerPrintInfo.setOperation_stage(3);
		} else if (mUpdateFingerprintType == 2) {
			mFingerPrintInfo.setFp_state(5);
			mFingerPrintInfo.setOperation(4);
			mFingerPrintInfo.setOperation_stage(3);
		} else if (mUpdateFingerprintType == 3) {
			mFingerPrintInfo.setFp_state(2);
			mFingerPrintInfo.setOperation(3);
			mFingerPrintInfo.setOperation_stage(3);
		} else if (mUpdateFingerprintType == 4) {
			mFingerPrintInfo.setFp_state(1);
			mFingerPrintInfo.setOperation(2);
			mFingerPrintInfo.setOperation_stage(3);
		}
		// fp_id is copied from id before upload, so id must already be set.
		mFingerPrintInfo.setFp_id(mFingerPrintInfo.getId());
		MyLogger.ddLog(TAG).i("update fp :" + new Gson().toJson(mFingerPrintInfo));
		HttpManager.updateFpStatus(mDeviceId, mFingerPrintInfo, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6046, "更新指纹状态到服务器成功");
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(code, message);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(code, message);
				}
			}
		});
	}

	private void getNFCListFromServer() {

		MyLogger.ddLog(TAG).e("getNFCListFromServer: mActionMode = " + mActionMode);
		// Only action mode 35 fetches the list. Any other mode does nothing and fires no callback.
		if (mActionMode == 35) {
			HttpManager.getNFCList(mDeviceId, new HttpInterface.NetCallback<GetNFCListRsp>() {
				@Override
				public void onSuccess(GetNFCListRsp nfclistRsp) {
					MyLogger.ddLog(TAG).e("getNFCListFromServer: onSuccess" + nfclistRsp);
					List<LockNFCInfo> list = nfclistRsp.getCards();
					//如果服务器有数据需要以服务器的为准，本地不对
					if (list != null) {
						// Same merge as the fingerprint list, except that the lock's card type is
						// also kept on matched entries.
						List<LockNFCInfo> localFilterList = new ArrayList<>();
						for (int i = 0; i < mLocalNFCList.size(); i++) {
							boolean isNeedChange = false;
							LockNFCInfo localLockInfo = mLocalNFCList.get(i);
							for (int j = 0; j < list.size(); j++) {
								LockNFCInfo serverLockInfo = list.get(j);
								//id相等，是一张 ，门锁数据为最高权限
								if (localLockInfo.getId() == serverLockInfo.getId()) {
									isNeedChange = true;
									serverLockInfo.setStatus(localLockInfo.getStatus());
									serverLockInfo.setPermission(localLockInfo.getPermission());
									serverLockInfo.setCard_type(localLockInfo.getCard_type());
									localLockInfo = serverLockInfo;
									break;
								}
							}

							if (!isNeedChange) {
								//id不同，需要修改名字，上传服务器
								localLockInfo.setName("NFC" + localLockInfo.getId());
								localLockInfo.setOperation(1);
								localLockInfo.setOperation_stage(3);
							}
							localFilterList.add(localLockInfo);
						}
						uploadNFCListToServer(localFilterList);
					} else {
						//服务器无数据，同步门锁数据到服务器，修改名字
						for (int i = 0; i < mLocalNFCList.size(); i++) {
							LockNFCInfo localLockInfo = mLocalNFCList.get(i);
							localLockInfo.setName("NFC" + localLockInfo.getId());
							localLockInfo.setOperation(1);
							localLockInfo.setOperation_stage(3);
						}
						uploadNFCListToServer(mLocalNFCList);
					}
				}

				@Override
				public void onWrong(int code, String message) {
					MyLogger.ddLog(TAG).e("getNFCListFromServer: onWrong" + message);
					if (mOperateNFCCallback != null) {
						mOperateNFCCallback.onError(6062, "同步NFC列表到服务器失败");
					}
				}

				@Override
				public void onError(int code, String message) {
					MyLogger.ddLog(TAG).e("getNFCListFromServer: onError" + message);
					if (mOperateNFCCallback != null) {
						mOperateNFCCallback.onError(6062, code + "-" + message);
					}
				}
			});
		}
	}

	@Deprecated
	private void sendSaveFingerprintResultToServer(final int type) {
		mHttpMethod.addFingerprintToLockFinish(mContext, mCurUuid, mFingerPrintInfo.getId() + "", type + "", new HttpInterface.GeneralCallback() {
			@Override
			public void onSuccess(Object... results) {
				MyLogger.ddLog(TAG).e("addFingerprintToLockFinish ------renter_id:" + (String) results[0]);

				if (type == 1) {
					if (mOperateFpCallback != null) {
						mOperateFpCallback.onProgress(6039, "通知服务器门锁保存指纹模板成功");
					}
				} else {
					if (mOperateFpCallback != null) {
						mOperateFpCallback.onProgress(6040, "通知服务器门锁保存指纹模板失败");
					}
				}
			}

			@Override
			public void onError(int errorCode, String msg) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(errorCode, msg);
				}
			}

			@Override
			public void onWrong(String msg) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(-1, msg);
				}
			}
		});
	}

	private void saveFingerprintResultToServer(final int type) {
		MyLogger.ddLog(TAG).e("call api saveFingerprintResultToServer ------type:" + type);
		MyLogger.ddLog(TAG).e("permission begin:" + mFingerPrintInfo.getPermission().getBegin() + " end:" + mFingerPrintInfo.getPermission().getEnd());
		HttpManager.addFpFinish(mDeviceId, mAddFingerprintBindUser, mFingerPrintInfo, type, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void unused) {
				if (mOperateFpCallback != null) {
					// The HTTP call succeeding does not mean the save succeeded. Only type 1
					// reports 6039, and every other type reports 6040.
					if (type == 1) {
						mOperateFpCallback.onProgress(6039, "通知服务器门锁保存指纹模板成功");
					} else {
						mOperateFpCallback.onProgress(6040, "通知服务器门锁保存指纹模板失败");
					}
				}
			}

			@Override
			public void onWrong(int code, String message) {
				// Server codes are passed through onProgress here, not onError, unlike the status
				// update.
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(code, message);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(code, message);
				}
			}
		});

	}

	private void sendSingleFPTemplateData(int packetLength) {

		// Sends one packet per call. With packetLength 256 and a 1000-byte template, calls send 256
		// bytes at offsets 0, 256 and 512, then 232 bytes at 768. The next call sees 0 remaining
		// and stops. packetLength must be positive, or the division throws.
		int remaining = mFpTemplateTotalLength - mFpTemplateOffset;
		MyLogger.ddLog(TAG).e("sendSingleFPTemplateData mFpTemplateTotalLength:" +
				mFpTemplateTotalLength + ", mFpTemplateOffset:" +
				mFpTemplateOffset + ", condition:" +
				remaining);
		if (remaining > 0) {
			byte[] info;
			// A full packet is sent whenever at least packetLength bytes remain.
			if (remaining / packetLength > 0) {
				info = new byte[packetLength];
				// The offset advances only after the copy and send, so each packet carries the
				// offset it was read from.
				System.arraycopy(mFingerPrintInfo.getTemplate_data(), mFpTemplateOffset, info, 0, info.length);
				sendFingerPrintTemplateOriginalToLockCommand(mFpTemplateOffset, info.length, info);
				mFpTemplateOffset += packetLength;
			} else if (remaining / packetLength == 0) {
				info = new byte[remaining];
				System.arraycopy(mFingerPrintInfo.getTemplate_data(), mFpTemplateOffset, info, 0, info.length);
				sendFingerPrintTemplateOriginalToLockCommand(mFpTemplateOffset, info.length, info);
				mFpTemplateOffset += remaining;
			}
			// 300ms后发送下一包
			mHandler.sendEmptyMessageDelayed(MSG_SEND_FINGERPRINT_ORIGINAL_TEMPLATE_DATA, 300);
		}

	}


	/**
	 * 获取当前的加密key
	 */
	private void fetchEncryptKeyFromServer(final Context context, final String uuid) {
		HttpManager.fetchCryptSecret(new HttpInterface.NetCallback<String>() {
			@Override
			public void onSuccess(String encrySecret) {
				MyLogger.ddLog(TAG).i("get encryptKey success");
				// 获取服务器密钥
				mEncryptKey = encrySecret;
				fetchBleKeyFromServer();
				// The trans key is fetched here only for the old protocol, with bind mode 0 and
				// time 0.
				if (!mIsUseNewProtocol) {
					fetchTransKeyFromServer(context, uuid, 0, 0L);
				}

			}

			@Override
			public void onWrong(int code, String message) {
				MyLogger.ddLog(TAG).e("获取encryptkey失败");
			}

			@Override
			public void onError(int code, String message) {
				MyLogger.ddLog(TAG).e("获取encryptkey失败" + code + " - " + message);
			}
		});
	}

	private void syncHistoryJudgeTranskey(int bindMode, long lastBindTime) {
		// A trans key goes straight to the time command with the last bind time. Otherwise (still
		// empty) the key is fetched with the same bind mode and time.
		if (!TextUtils.isEmpty(mCurTranskey)) {
			// 传入最后一次绑定时间收records
			sendTimeCommand(mCurUuid, mCurTranskey, lastBindTime);
		} else {
			MyLogger.ddLog(TAG).e("mCurTranskey为空，从服务器读取mCurTranskey");
			fetchTransKeyFromServer(mContext, mCurUuid, bindMode, lastBindTime);
		}
	}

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
    public void deleteBleKey(int bleKeyId, YDBleCallback.GeneralCallback deleteBleKeyCallback) {
        MyLogger.ddLog(TAG).e("call api deleteBleKey----------");
        mBleKeyId = bleKeyId;
        setActionMode(27);
        mDelBLEKeyCallback = deleteBleKeyCallback;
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
                                // cacheTimeSeconds, so 259200 adds 3 days.
                                bleKeyInfo.setValid_duration(System.currentTimeMillis() / 1000 + cacheTimeSeconds);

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
     * mReadCharacteristicCallback. An immediate read failure is reported once as 5042 and the callback is
     * cleared.
     */
    private void readCharacteristic(String service, String characteristic, YDBleCallback.GeneralCallback callback) {
        mReadCharacteristicCallback = callback;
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
            if (mReadCharacteristicCallback != null) {
                mReadCharacteristicCallback.onError(5042, "read characteristic fail");
                mReadCharacteristicCallback = null;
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

        if (mServerTimeCallback != null) {
            mServerTimeCallback.onError(-1, errorMessage);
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
                        // Passes status 3 together with the current mLogConnectTimes count.
                        mHttpMethod.connectionLog(mContext, mCurUuid, 3, mLogConnectTimes, 0, "未找到设备", new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... params) {
                                // Both connection counters are reset only after the log upload
                                // succeeds. On error they keep counting.
                                mConnectTimes = 0;
                                mLogConnectTimes = 0;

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

    /**
     * Reports a successful connection only for the modes listed. Other modes get no stage callback
     * here. In modes 1 and 18 the pending messages 104 and 105 are removed; mode 17 removes only
     * 104.
     */
    private void callBackConnectDeviceSuccess() {
        if (mActionMode == 4 ||
                mActionMode == 5 ||
                mActionMode == 20 ||
                mActionMode == 3) {
            if (mOperatePwdCallback != null) {
                mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }
        if (mActionMode == 6) {
            if (mHistoryCallback != null) {
                mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }
        if (mActionMode == 1
                || mActionMode == 18) {
            mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        }
        if (mActionMode == 17) {
            if (mConnectCallback != null) {
                MyLogger.ddLog(TAG).e("连接成功！！！");
                mConnectCallback.onSuccess();
            }
            mHandler.removeMessages(MSG_OPEN_LOCK_TIMEOUT);
        }
    }

    /**
     * Routes a connection failure or disconnect to the listener of the current mActionMode. At
     * most one branch runs. Modes not listed fall back to mGeneralCallback, and a null listener
     * drops the report silently.
     */
    private void callbackDisconnectOrConnectFail(final int errorCode) {
        MyLogger.ddLog(TAG).e("callbackDisconnectOrConnectFail, mActionMode: "
                + mActionMode + " errorCode: " + errorCode);
        String errMsg = "连接设备失败";
        // A disconnect and a failed connect reach the same listeners and differ only in this
        // message.
        if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
            errMsg = "连接已断开";
        }

        //回调给app层
        if (mActionMode == 7) {
            MyLogger.ddLog(TAG).e("无网关绑定失败");
            if (mBindMethodCallback != null) {
                mBindMethodCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 3) {
            MyLogger.ddLog(TAG).e("同步密码失败");
            if (mOperatePwdCallback != null) {
                //连接设备失败的错误码要直接返回给app层
                mOperatePwdCallback.onError(errorCode, errMsg);

                //主动同步密码的操作，连接设备失败后回调
                if (mIsGetPasswordFromServer) {
                    mIsGetPasswordFromServer = false;
                    getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                }
            }
        } else if (mActionMode == 6) {
            MyLogger.ddLog(TAG).e("同步历史记录失败");
            if (mHistoryCallback != null) {
                mHistoryCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 12) {
            MyLogger.ddLog(TAG).e("暗绑失败");
            if (mBindMethodCallback != null) {
                if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
                    final String finalErrMsg = errMsg;
                    // Only a disconnect in mode 12 delays the error by 5000 ms; every other error
                    // code is reported at once.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mBindMethodCallback.onError(errorCode, finalErrMsg);
                        }
                    }, 5000);
                } else {
                    mBindMethodCallback.onError(errorCode, errMsg);
                }
            }
        } else if (mActionMode == 13) {
            MyLogger.ddLog(TAG).e("OTA失败");
            // OTA errors are not reported while mBleOtaDisconnect is set.
            if (mOtaCallback != null && !mBleOtaDisconnect) {
                mOtaCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 1) {
            MyLogger.ddLog(TAG).e("开锁失败");
            MyLogger.ddLog(TAG).e("mIsConnect = "+ mIsConnect + "   mGeneralCallback = "+ (mGeneralCallback != null));
            if (mGeneralCallback != null) {
                mGeneralCallback.onError(errorCode, errMsg);
                // The callback is cleared after reporting, so a later disconnect during the same
                // unlock does not report to it a second time.
                mGeneralCallback = null;
            }
            // The connection log is only sent when the link drops before the unlock succeeded. The
            // counters are reset only when the upload succeeds, so failed uploads keep the counts
            // for the next attempt.
            if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT && !mOpenLockIsSuccess) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.ddLog(TAG).i("connectionLog - 连接已断开  -  actionMode = 1");
                        mHttpMethod.connectionLog(mContext, mCurUuid, 3, mLogConnectTimes, 0, "连接门锁失败", new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... results) {
                                //清除记录
                                mConnectTimes = 0;
                                mLogConnectTimes = 0;
                                Log.i("connectionLog","连接已断开 -- onSuccess -  actionMode = 1");
                            }

                            @Override
                            public void onError(int code, String message) {
                                Log.i("connectionLog","连接已断开 -- onError "+code +" "+ message+" -  actionMode = 1");
                            }

                            @Override
                            public void onWrong(String message) {
                                Log.i("connectionLog","连接已断开 -- onWrong -  actionMode = 1");
                            }
                        });
                    }
                });
            }
        }
        else if (mActionMode == 17) {
            MyLogger.ddLog(TAG).e("连接设备失败");
            if (mConnectCallback != null) {
                mConnectCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 11) {
            MyLogger.ddLog(TAG).e("获取电量失败");
            if (mBatteryCallback != null) {
                mBatteryCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 19) {
            MyLogger.ddLog(TAG).e("同步时间失败");
            if (mServerTimeCallback != null) {
                mServerTimeCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 21) {
            if (mOperateFpCallback != null && mIsGettingTemplate) {
                MyLogger.ddLog(TAG).e("添加指纹，下发模板失败");
                mOperateFpCallback.onError(errorCode, errMsg);
                // The template flag is cleared once reported, so the next failure in mode 21 takes
                // the plain "添加指纹失败" branch.
                mIsGettingTemplate = false;
            } else if (mOperateFpCallback != null) {
                MyLogger.ddLog(TAG).e("添加指纹失败");
                mOperateFpCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 26 && mMasterControlOtaStatus != 3) {
            MyLogger.ddLog(TAG).e("升级主控失败");
            if (mMasterControlOtaCallback != null) {
                mMasterControlOtaCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 37) {
            // The new-API OTA worker only gets the error when its pre-DFU check has not passed.
            if (mFirmwareUpdateNewApiWorker != null && !mFirmwareUpdateNewApiWorker.isCheckOKBeforeDfu()) {
                MyLogger.ddLog(TAG).e("新ota失败");
                mFirmwareUpdateNewApiWorker.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 38) {
            if (mQuitOtaModeCallback != null) {
                mQuitOtaModeCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 5 || mActionMode == 4 || mActionMode == 20) {
            MyLogger.ddLog(TAG).e("密码操作失败");
            if (mOperatePwdCallback != null) {
                mOperatePwdCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 24) {
            MyLogger.ddLog(TAG).e("更新指纹失败");
            if (mOperateFpCallback != null) {
                mOperateFpCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 29) {
            MyLogger.ddLog(TAG).e("获取电量失败");
            if (mBatteryCallback != null) {
                mBatteryCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 30) {
            MyLogger.ddLog(TAG).e("更新蓝牙钥匙失败");
            if (mUpdateBleKeysCallback != null) {
                mUpdateBleKeysCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 15) {
            MyLogger.ddLog(TAG).e("ota 获取版本号失败"+ mGetLockVersionCallBackFail);
            // The first failure in mode 15 is not reported. Since the flag below is never reset
            // here, every later failure in this mode is reported to all three OTA listeners that
            // are set.
            if (mGetLockVersionCallBackFail) {
                //升级主控
                if (mMasterControlOtaCallback != null) {
                    mMasterControlOtaCallback.onError(errorCode, errMsg);
                }
                //升级蓝牙
                if (mOtaCallback != null) {
                    mOtaCallback.onError(errorCode, errMsg);
                }
                //新ota
                if (mFirmwareUpdateNewApiWorker != null) {
                    mFirmwareUpdateNewApiWorker.onError(errorCode, errMsg);
                }
            }

            //默认第一次失败，再次重新连接后失败才是真实失败
            mGetLockVersionCallBackFail = true;
        } else if (mActionMode == 31) {
            MyLogger.ddLog(TAG).e("同步版本号失败");
            if (mSyncLockVersionCallback != null) {
                mSyncLockVersionCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 28) {
            MyLogger.ddLog(TAG).e("离线开门失败");
            if (mOfflineUnlockCallback != null) {
                mOfflineUnlockCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 32) {
            MyLogger.ddLog(TAG).e("获取配置失败");
            if (mConfigCallback != null) {
                mConfigCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 33) {
            MyLogger.ddLog(TAG).e("下发配置失败");
            if (mConfigCallback != null) {
                mConfigCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 35) {
            MyLogger.ddLog(TAG).e("同步nfc列表到服务器失败");
            if (mOperateNFCCallback != null) {
                mOperateNFCCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 34) {
            MyLogger.ddLog(TAG).e("下发nfc列表到锁失败");
            if (mOperateNFCCallback != null) {
                mOperateNFCCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 36) {
            if (mPassThroughWorker != null) {
                MyLogger.ddLog(TAG).e("透传指令失败");
                mPassThroughWorker.onError(errorCode, errMsg);
            }
        } else {
            if (mGeneralCallback != null) {
                mGeneralCallback.onError(errorCode, errMsg);
            }
        }
    }

    /**
     * Reconnects to the last device after 50 ms. It does nothing if no device was stored, and
     * mBleAdapter must already be set.
     */
    private void resetConnectBluetoothDevice() {
        if (mBluetoothDevice != null) {
            final BluetoothDevice device = mBleAdapter.getRemoteDevice(mBluetoothDevice.getAddress());
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mCurGatt = connectGatt(device);
                }
            }, 50);
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection. It returns false for a null gatt,
     * a missing method or any exception thrown by the call.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                if (refreshMethod != null) {
                    return (Boolean) refreshMethod.invoke(gatt, new Object[0]);
                }
            } catch (Exception e) {
                MyLogger.ddLog(TAG).i("An exception occured while refreshing device");
            }
        }
        return false;
    }

    /**
     * Only DSL-PB09, DSL-PB10 and DSL-PB11 connect directly by MAC without scanning. Every other
     * model sends message 130, the same as a null device.
     */
    private void connectBluetoothDevice() {
        final BluetoothDevice device = mBleAdapter.getRemoteDevice(mBleMac);
        if (device == null) {
            mHandler.sendEmptyMessage(MSG_BLE_DIRECT_CONNECT_AFTER_SCAN);
            } else {
            if (TextUtils.equals(mLockModel, "DSL-PB09") ||
                TextUtils.equals(mLockModel, "DSL-PB10") ||
                TextUtils.equals(mLockModel, "DSL-PB11")) {
                mBluetoothDevice = device;
                    // Marks that this connection skipped scanning.
                    mNotScanConnect = true;
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mCurGatt = connectGatt(device);
                        }
                    }, 50);
            } else {
                mHandler.sendEmptyMessage(MSG_BLE_DIRECT_CONNECT_AFTER_SCAN);
                }
            }
    }

    /*添加日志上传接口 beg*/
    public void uploadLogFiles(Context context, String Token, String feedback, final YDBleCallback.ProgressCallback callback) {
        MyLogger.ddLog(TAG).e("call api uploadLogFiles ------------");
        mContext = context;
        List<File> logFiles = getLogFilePaths();
        if (logFiles.size() <= 0) {
            MyLogger.ddLog(TAG).i("没有日志文件");
            callback.onError(5046, "本地没有日志文件");
        } else {
            HttpManager.uploadLogFile(mDeviceId, Token, feedback, MyLogger.getLogger().getLogFolderPath(),
                    new HttpInterface.ProgressCallback<Void>() {
                @Override
                public void onProgress(int progress) {
                    MyLogger.ddLog(TAG).i("日志进度 ：" + progress);
                    callback.onProgress(progress);
                }

                @Override
                public void onSuccess(Void result) {
                    callback.onSuccess();
                }

                @Override
                public void onError(int code, String error) {
                    MyLogger.ddLog(TAG).i("日志错误 code：" + code + "，error：" + error);
                    callback.onError(code, error);
                }

                // onWrong is reported to the caller as a plain onError with the same code.
                @Override
                public void onWrong(int code, String msg) {
                    MyLogger.ddLog(TAG).i("日志错误 code：" + code + "，error：" + msg);
                    callback.onError(code, msg);
                }
            });
        }
    }

    public void setLog(boolean isEnable) {
        MyLogger.ddLog(TAG).enableLog(isEnable);
    }

    /**
     * 设置是否开启logcat日志
     * @param isOpen
     */
    public void setLogCat(boolean isOpen) {
        MyLogger.ddLog(TAG).enableLogcat(isOpen);
    }

    /**
     * 获取所有日志的文件路径
     *
     * @return 日志文件列表
     */
    public List<File> getLogFilePaths() {
        return MyLogger.getLogger().getLogFilePaths();
    }

    /**
     * 清除日志文件
     */
    public void clearLogFile() {
        MyLogger.getLogger().clear();
    }
    /*添加日志上传接口 end*/

    /**
     * @param context 上下文
     * @param bleMac 蓝牙mac
     * @param uuid uuid
     * @param lockConfig 需要的配置信息
     * @param configCallback 结果回调
     */
    public void setConfig2Lock(Context context, String bleMac, String uuid, LockConfigInfo lockConfig, YDBleCallback.GeneralCallback configCallback) {
        MyLogger.ddLog(TAG).e("call api setConfig2Lock ------------");
        //不支持新协议直接退出
        if (!mIsUseNewProtocol) {
            configCallback.onError(-1, "该锁不支持下发配置");
            return;
        }

        this.mContext = context;
        this.mBleMac = bleMac;
        this.mCurUuid = uuid;
        this.mConfigCallback = configCallback;
        this.mLockConfig=lockConfig;

        // Mode 33 makes connection failures go to mConfigCallback as "下发配置失败".
        newProtocolSetActionModeAndJudgeGetChallengeCode(33);
    }

    /**
     * get current sdk version
     */
    public String getSdkVersion() {
        return "version :3.3.13 code : 8";
    }

    /**
     * count is used only to number log lines.
     */
    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        private int count = 0;

        /**
         * 当蓝牙连接状态改变时触发
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            MyLogger.ddLog(TAG).e("onConnectionStateChanged status: " + status + " newState: " + newState + " addr:" + gatt.getDevice().getAddress() + ", count:" + (count++) + " mActionMode:" + mActionMode);
            // Any connection change drops the challenge code and session key, so a new connection
            // must obtain fresh ones before sending secured commands.
            mChallengeCode = null;
            mSessionKey = null;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBleConnectState = BLE_CONNECT_STATE_CONNECTED;

                mIsFirstDisconnect = false;

                // Connected but with a non-success status is treated as a failure unless a
                // reconnect without scanning is pending.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (mNotScanConnect) {
                        mNotScanConnect = false;
                        mHandler.sendEmptyMessage(MSG_BLE_DIRECT_CONNECT_AFTER_SCAN);
                    } else {
                        callbackDisconnectOrConnectFail(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED);
                        MyLogger.ddLog(TAG).e("connection is wrong, status is: " + status);
                        gatt.disconnect();
                        gatt.close();
                        stopConnect();
                        mIsConnect = false;
                        mChallengeCode = null;
                        mSessionKey = null;
                    }
                } else {
                    // mCurGatt is set only on a successful connect, and later writes and
                    // disconnects go through it.
                    mCurGatt = gatt;
                    mIsConnect = true;
                    mNotScanConnect = false;

                    // 连接成功，修改UI
                    callBackConnectDeviceSuccess();

                    // This blocks the callback thread for 300 ms before service discovery starts.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    gatt.discoverServices();
                    // 服务发现超时，在onServicesDiscovered中取消
                    mHandler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVER_AGAIN, 3000);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mBleConnectState = BLE_CONNECT_STATE_DISCONNECTED;
                MyLogger.ddLog(TAG).e("BluetoothProfile.STATE_DISCONNECTED " + gatt + ", mNotScanConnect: " + mNotScanConnect + ", mIsFirstDisconnect: " + mIsFirstDisconnect);

                // This branch returns before the disconnect, close and cache refresh below, so
                // this gatt is not closed here.
                if (mNotScanConnect) {
                    mNotScanConnect = false;
                    mHandler.sendEmptyMessage(MSG_BLE_DIRECT_CONNECT_AFTER_SCAN);
                    return;
                } else if (mIsFirstDisconnect && status == 133) {
                    // 连接之后第一次断开，延时后再处理
                    mIsFirstDisconnect = false;
                    mHandler.sendEmptyMessageDelayed(MSG_SCAN_BLE_DIRECT_CONNECT_SECOND, 5000);
                } else {
                    // 断开，修改UI
                    callbackDisconnectOrConnectFail(Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT);
                }
                gatt.disconnect();
                gatt.close();
                stopConnect();
                // The device cache is refreshed only after the gatt is closed.
                refreshDeviceCache(gatt);
                mIsConnect = false;
                mChallengeCode = null;
                mSessionKey = null;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            MyLogger.ddLog(TAG).e("onReadRemoteRssi rssi=" + rssi + " status=" + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MyLogger.ddLog(TAG).e("onServiceDiscovered status: " + status);
            mHandler.removeMessages(MSG_DISCOVER_SERVER_AGAIN);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (TextUtils.equals(mLockModel, "DSL-PB09") ||
                        TextUtils.equals(mLockModel, "DSL-PB10") ||
                        TextUtils.equals(mLockModel, "DSL-PB11")) {
                    // Only these three lock models ask for a larger MTU, here 183. If granted,
                    // onMtuChanged sets mMtu to 180; every other model keeps the 20 byte payload.
                    setMTU(200 - 17);
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // open notify
                BluetoothGattService service = gatt
                        .getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                // If the UART service is missing, the found services are logged and nothing else
                // happens. The timeout was already removed, so no callback reports this.
                if (service == null) {
                    for(int i=0; i<gatt.getServices().size(); i++) {
                        MyLogger.ddLog(TAG).d("service:" + gatt.getServices().get(i).getUuid());
                    }
                    MyLogger.ddLog(TAG).e("not get dingding service");
                    return;
                }
                // 6e400003 is the characteristic the lock notifies on. Its descriptor write
                // completes in onDescriptorWrite, which then sends the pending request.
                BluetoothGattCharacteristic rxCharacteristic = service
                        .getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                if (!setCharacteristicNotification(gatt, rxCharacteristic,
                        true)) {
                    MyLogger.ddLog(TAG).e("setCharacteristicNotification error");
                    return;
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                if (mBindMethodCallback != null)
                    mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED,
                            "连接设备失败");
                mCurGatt.disconnect();
            }
        }

        // write service/char
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            MyLogger.ddLog(TAG).e("onDescriptorWrite descriptor:" + descriptor.getUuid()
                    .toString() + " in charatoristic:" + descriptor.getCharacteristic().getUuid().toString());

            String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristicUuid)) {
                MyLogger.ddLog(TAG).e("write uart rx charactor notify status:" + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Requests are sent only after notifications are enabled on the rx
                    // characteristic, so the lock's reply cannot arrive before it is subscribed.
                    doSendReq();
                } else {
                    mCurGatt.disconnect();
                    if (mBindMethodCallback != null)
                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED,
                                "连接设备失败");
                    if (mGeneralCallback != null)
                        mGeneralCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED,
                                "连接设备失败");
                }
            } else {
                MyLogger.ddLog(TAG).e("should not write to this charactoristic: " + characteristicUuid);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            String characteristicUuid = characteristic.getUuid().toString();
            if ("6e400002-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristicUuid)) {
                // 写入成功后继续发送剩余数据
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    sendAckSuccess = true;
                    // The next chunk is sent from the handler rather than this callback thread.
                    // This matches where commonSendData starts the transfer, so mOffset and
                    // mSendData are only touched there.
                    mHandler.post(new Runnable() {
                        public void run() {
                            sendData(gatt);
                            MyLogger.ddLog(TAG).e("onCharacteristicWrite write data");
                        }
                    });
                } else {
                    MyLogger.ddLog(TAG).e("onCharacteristicWrite write failed");
                }
            } else {
                MyLogger.ddLog(TAG).e(" onCharacteristicWrite not support characteristic: " + characteristicUuid);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            MyLogger.ddLog(TAG).d("onCharacteristicChanged: " + DingTextUtils.convertToHexStringWithSpace(characteristic.getValue()));

            String characteristicUuid = characteristic.getUuid().toString();
            if ("6e400003-b5a3-f393-e0a9-e50e24dcca9e".equals(characteristicUuid)) {
                receiveData(characteristic.getValue());
            } else {
                MyLogger.ddLog(TAG).e(" onCharacteristicChanged not support charactoristic: " + characteristicUuid);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            MyLogger.ddLog(TAG).d("onCharacteristicRead serviceUuid: " + characteristic.getService().getUuid().toString() +
                    ", characteristicUuid: " + characteristic.getUuid().toString() + ", status: " + status);
            // The read value is passed on whatever the status.
            if (mReadCharacteristicCallback != null)
                mReadCharacteristicCallback.onSuccess(characteristic.getValue(), characteristic.getUuid().toString());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            MyLogger.ddLog(TAG).e("onMtuChanged " + mtu);
            // The ATT header takes 3 bytes of each packet, so the usable payload is the MTU minus
            // 3. For example, a negotiated 183 leaves 180, and the default 23 gives the initial
            // 20.
            mMtu = mtu - 3;
            // requestConnectionPriority exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCurGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    }

    
    /**
     * 从锁中获取配置信息
     * @param context:上下文
     * @param address:设备mac地址
     * @param openid:用户openid
     * @param configCallback：操作回调
     */
    public void getConfigFromLock(Context context, String address, String openid, YDBleCallback.GeneralCallback configCallback) {
        MyLogger.ddLog(TAG).e("call api getConfigFromLock ------------");
        // Without the new protocol the error callback is invoked at once, on the caller's thread.
        if (!mIsUseNewProtocol) {
            configCallback.onError(-1, "该锁不支持获取配置");
            return;
        }
        mContext = context;
        mBleMac = address;
        mCurUuid = openid;
        mConfigCallback = configCallback;
        newProtocolSetActionModeAndJudgeGetChallengeCode(32);
    }

    /**
     * 获取锁中nfc 接口
     * @param context:上下文
     * @param address:设备mac地址
     * @param openid:用户openid
     * @param operateNfcCallback：操作回调
     */
    public void updateNFCs2Server(Context context, String address, String openid, YDBleCallback.OperateNFCCallback operateNfcCallback) {
        MyLogger.ddLog(TAG).e("call api updateNFCs2Server ------------");
        if (!mIsUseNewProtocol) {
            if (operateNfcCallback != null)
                operateNfcCallback.onError(-1, "该锁不支持NFC");
            return;
        }
        mContext = context;
        mBleMac = address;
        mCurUuid = openid;
        mOperateNFCCallback = operateNfcCallback;
        // Both lists are emptied so each fetch starts from nothing.
        mNFCIdList.clear();
        mLocalNFCList.clear();
        newProtocolSetActionModeAndJudgeGetChallengeCode(35);
    }

    /**
     * 下发透传指令接口
     * @param context:上下文
     * @param address:设备mac地址
     * @param openid:用户openid
     * @param operatePassThoughCallback：操作回调
     */
    public void downloadPassThroughCommand2Lock(Context context, String address, String openid, YDBleCallback.OperatePassThoughtCmdCallback operatePassThoughCallback) {
        MyLogger.ddLog(TAG).e("call api downloadPassThroughCommand2Lock ------------");
        if (!mIsUseNewProtocol) {
            if (operatePassThoughCallback != null)
                operatePassThoughCallback.onError(-1, "该锁不支持透传指令");
            return;
        }
        mContext = context;
        mBleMac = address;
        mCurUuid = openid;
        // The worker is built with whatever challenge code and session key exist now, possibly
        // null. startPassThroughWorker passes it the current values before starting.
        mPassThroughWorker = new PassThroughWorker(this, mDeviceId, mChallengeCode, mSessionKey, operatePassThoughCallback);
        newProtocolSetActionModeAndJudgeGetChallengeCode(36);
    }

    /**
     * 激活nb锁接口
     * @param context:上下文
     * @param address:设备mac地址
     * @param openid:用户openid
     * @param generalCallback：操作回调
     */
    public void setNBActive(Context context, String address, String openid, YDBleCallback.GeneralCallback generalCallback) {
        MyLogger.ddLog(TAG).e("call api setNBActive ------------");
        mContext = context;
        mBleMac = address;
        mCurUuid = openid;
        mGeneralCallback = generalCallback;
        newProtocolSetActionModeAndJudgeGetChallengeCode(39);
    }

    private void sendGetNFC() {
        MyLogger.ddLog(TAG).e("发送 获取NFC 命令");
        HashMap map = new HashMap<>();
        commonSendData(BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 64, map));
    }

    private void sendOTAVerify() {
        if(mFirmwareUpdateNewApiWorker != null)
            mFirmwareUpdateNewApiWorker.sendOtaVerify(mSessionKey, mChallengeCode);
    }

    private void startPassThroughWorker() {
        if(mPassThroughWorker != null) {
            mPassThroughWorker.updateSecret(mSessionKey, mChallengeCode);
            mPassThroughWorker.start();
        }
    }

    protected void sendPassThroughData(byte[] data, long delayTime) {
        MyLogger.ddLog(TAG).e("发送 透传命令" + DingTextUtils.convertToHexStringWithSpace(data));
        commonSendData(data, delayTime);
    }

    private void sendSilenceBindToken(String openid, String token) {
        MyLogger.ddLog(TAG).e("发送 暗绑 命令");
        commonSendData(BleStack.constructCheckToken(33, openid, token));
    }

    /**
     * This sends with no delay.
     */
    void commonSendData(byte[] data) {
        commonSendData(data, 0);
    }

    private void commonSendData(final byte[] data, long delayTime) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Each new request discards whatever BleStack.mBuffer held before it.
                BleStack.mBuffer = null;
                mSendData = data;

                // The runnable may run after a delay, by which time the connection may have been
                // released. In that case nothing is sent and no callback fires.
                if (mCurGatt == null) {
                    MyLogger.ddLog(TAG).e("mCurGatt null return");
                    return;
                }

                mUartService = mCurGatt.getService(UUID
                        .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                if (mUartService == null) {
                    MyLogger.ddLog(TAG).e("get mUartService null");
                    return;
                }
                mUartWriteCharacteristic = mUartService
                        .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                if (mUartWriteCharacteristic == null) {
                    MyLogger.ddLog(TAG).e("get mUartROCharatoristic null");
                    return;
                }
                // Writes are sent without response. The next chunk is still triggered from
                // onCharacteristicWrite.
                mUartWriteCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // sendData continues from mOffset, so each new payload must start again at its
                // first byte.
                mOffset = 0;
                sendData(mCurGatt);
            }
        }, delayTime);
    }

    /**
     * Clearing mCurGatt makes pending send runnables return early instead of writing to a closed
     * connection.
     */
    void releaseCurGatt() {
        if (mCurGatt != null) {
            mCurGatt.disconnect();
            mCurGatt.close();
            mCurGatt = null;
        }
        mIsConnect = false;
    }

    private void syncBleKeyState(SyncBleKeyStateRequstInfo info) {
        // Fire-and-forget, as the lock event upload: the result is only logged.
        HttpManager.syncBleKeyState(mDeviceId, info, new HttpInterface.NetCallback<Void>() {
            @Override
            public void onSuccess(Void t) {
                MyLogger.ddLog(TAG).e("syncBleKeyState success");
            }

            @Override
            public void onError(int errorCode, String message) {
                MyLogger.ddLog(TAG).e("syncBleKeyState error code: " + errorCode + ", error: " + message);
            }

            @Override
            public void onWrong(int errorCode, String message) {
                MyLogger.ddLog(TAG).e("syncBleKeyState error onWrong: " + errorCode + ", error: " + message);
            }
        });
    }

}
