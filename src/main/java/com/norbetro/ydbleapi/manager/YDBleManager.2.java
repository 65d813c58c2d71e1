package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.DarkBindStateResponseInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The manager itself is the LE scan callback, so startLeScan(this) and stopLeScan(this) must be
 * given this same instance.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";

    /**
     * 系统蓝牙适配器
     */
    private BluetoothAdapter mBleAdapter = null;



    private BluetoothGatt mCurGatt = null;

    /**
     * 上下文
     */
    public Context mContext = null;

    // 用户绑定回调
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;

    // 电量回调
    private YDBleCallback.GeneralCallback mBatteryCallback = null;


    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    // 动作模式设置
    private int mActionMode = 0;

    private BluetoothDevice mDevice = null;

    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<ScanDeviceInfo>();  //扫描到的设备列表
    private boolean mIsDirectConnect;   //用于判断是否直连蓝牙

    private String mPhoneNum; //对方的手机号

    public String mDeviceId = "";    // 设备id

    private String mCurUuid = "";   //设备uuid
    private String mCurTranskey = "";   //设备transkey
    private int mBleKeyUsed = 0;

    private BleKeyInfo mBleKey;


    private ArrayList<Integer> mBleKeyIdList = new ArrayList<>();   // blekeyid列表

    private LockPasswordInfo mPwd = null;

    private static int mPwdId;

    /**
     * Milliseconds; 0 means no known latest history time.
     */
    private long mHistoryLatestTime = 0;

    private static int mUpdatePwdType;

    private byte[] mSendData;

    private int mOffset;   // 分包发送时已发送的字节数

    private boolean mIsUseNewProtocol;

    private BluetoothGattCharacteristic mUartROCharatoristic = null;

    private BluetoothDevice mBluetoothDevice = null; // 发起请求蓝牙设备

    private boolean mIsSessionKey;



    /**
     * Starts at 2, so offline unlock uses the server-created key unless this is set to 1.
     */
    private int mCacheBleUsed = 2;
    private BleKeyInfo mCacheBleKeyInfo; //缓存blekey，用于离线开门
    private static HttpMethod mHttpMethod = new HttpMethod();
    private String mBleMac;
    private boolean mIsScanBluetoothDevice;  // 用户判断是否已经直连设备是否已经扫描到设备(针对直连)
    private String needDirectConnectAddress;   // 需要进行直连的设备(针对非直连)
    public String mEncryptKey;  // 加密key


    /**
     * Payload bytes per written chunk. 20 is the default ATT MTU of 23 minus the 3-byte ATT
     * header.
     */
    private int mMtu = 20;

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
                // onWrong reaches neither callback method; only success and error are passed on.
                callback.onSuccess();
            }

            @Override
            public void onWrong(String msg) {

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
        if (mIsDirectConnect) {
            mIsScanBluetoothDevice = false;
            mHandler.sendEmptyMessage(100);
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
                        mHandler.sendEmptyMessage(100);
                    }

                }
            };
            // Without direct connect, message 100 repeats every 3000 ms until stopScanTask()
            // cancels the timer. Direct connect sends it only once.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 3000);
        }

        //30秒后发送扫描超时消息
        Message msg = new Message();
        // Message 101 is the scan timeout, 30000 ms after the task starts. stopScanTask() removes
        // it, so it only fires if no device was connected.
        msg.what = 101;
        mHandler.sendMessageDelayed(msg, 30000L);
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
            msg.what = 102;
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
        mHandler.removeMessages(100);
        mHandler.removeMessages(101);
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

            BluetoothDevice mDevice  = mBleAdapter.getRemoteDevice(needDirectConnectAddress);
            // The previous GATT is released before a new connection replaces mCurGatt.
            releaseCurGatt();
            mCurGatt = connectGatt(mDevice);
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
                                String mToken = null;
                                try {
                                    mToken = AesUtil.cbcDecrypt(authtoken, mEncryptKey);
                                    if (TextUtils.isEmpty(mToken)) {
                                        mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                MyLogger.ddLog(TAG).e("token is: ***");
                                sendSilenceBindToken(darkBindStateResponseInfo.getTime(), mToken);
                            } else {
                                mBindMethodCallback.onError(Constants.YD_BLE_PROGRESS_CODE_CONFIG_FAILED, "连接门锁失败，请稍候重试");
                            }
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        mBindMethodCallback.onError(i, s);
                    }

                    @Override
                    public void onError(int i, String s) {
                        mBindMethodCallback.onError(i, s);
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
        boolean succ = mUartROCharatoristic.setValue(realSend);
        if (!succ) {
            MyLogger.ddLog(TAG).e("uart WR charactoristic setValue error");
            return -1;
        }
        // With a null gatt nothing is written and the result of setValue is returned.
        succ = gatt != null ? gatt.writeCharacteristic(mUartROCharatoristic) : succ;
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
                        boolean succ = mCurGatt.writeCharacteristic(mUartROCharatoristic);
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
}
