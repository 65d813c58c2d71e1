package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.httpclient.HttpUrl;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one lock operation at a time. Every public call overwrites the shared fields
 * (context, uuid, mac, callbacks), so results always go to the callback of the most recent call.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback{
    private String TAG = "YDBleManager";

    /**
     * Static and called without a null check in openLock, so it must be assigned before openLock
     * runs.
     */
    private static DeviceInfoManager mDeviceInfoManger;
    private static HttpMethod mHttpMethod = new HttpMethod();
    private String mAccessToken;
    private String mUserName;			    //用户名

    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;
    public Context mContext = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;              //通用回调
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;              //密码操作回调

    private String mBleMac;                 //要连接的设备的蓝牙mac
    private BluetoothDevice mDevice = null;
    private boolean mOpenLockIsSuccess = false;
    public String mDeviceId = "";             //锁在服务器的Id
    private String mCurUuid = "";           //当前连接的锁的uuid
    private String mCurTranskey = "";       //当前连接的锁的配置key
    private int mBleKeyUsed = 0;            //是否使用过
    private ArrayList<Integer> mBleKeyIdList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();
    private LockPasswordInfo mPwd = null;
    private BleKeyInfo mBleKey;
    public String mEncryptKey;//加密key
    private boolean mIsUseNewProtocol;             //是否使用新通信协议
    private String mChallengeCode;          //锁返回的随机数
    private boolean mIsDirectConnect;              //是不是直连（非扫描）
    private boolean mIsConnect = false;
    private String mAppHeader = "";
    private String mPhoneNum;
    private long mOpenLockStartTime = 0;

    private String needDirectConnectAddress; //直接连接的mac 地址


    //是否为连接断开后的第一次重连
    private boolean mIsFirstDisconnect;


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
                public void onWrong(int i, String s) {
                    if (mGeneralCallback != null){
                        mGeneralCallback.onError(i,s);
                    }
                    MyLogger.ddLog(TAG).e(s);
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
                        public void onWrong(int i, String s) {
                            if (mGeneralCallback != null){
                                mGeneralCallback.onError(i, s);
                            }
                            MyLogger.ddLog(TAG).e(s);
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
            public void onWrong(int i, String s) {
                MyLogger.ddLog(TAG).d("更新蓝牙钥匙状态失败");
                if (mGeneralCallback != null) {
                    mGeneralCallback.onError(1002, s);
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
                // must be non-null. A wrong response fires no callback at all.
                actionListener.onSuccess();
            }

            @Override
            public void onError(int statusCode, String msg) {
                actionListener.onError(statusCode, msg);
            }

            @Override
            public void onWrong(String str) {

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

        YDBleCallback.GeneralCallback actionListener = callback;
        mHttpMethod.getBleKeyListFromServer(context, uuid, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... object) {
                // object[0] is the status and object[1] the id list. A non-zero status produces no
                // callback.
                int statusCode = ((Integer) object[0]).intValue();
                if (statusCode == 0) {
                    List<Integer> bleKeyIdList = (List<Integer>)object[1];
                    actionListener.onSuccess(bleKeyIdList);
                }
            }

            @Override
            public void onError(int statusCode, String msg) {
                actionListener.onError(statusCode, msg);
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
                msg.what = 103;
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
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onWrong(int i, String s) {

                    }
                });
            }

            @Override
            public void onError(int statusCode, String msg) {
                actionListener.onError(statusCode, msg);
            }

            @Override
            public void onWrong(int i, String s) {
                actionListener.onError(i, s);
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


}
