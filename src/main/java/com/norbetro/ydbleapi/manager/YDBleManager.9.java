package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.PwdAndFp;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lock client for passwords and door history. Each public call stores its arguments in fields,
 * sets an action mode, then reuses the open GATT link if it points at mBleMac, or otherwise scans.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    private String TAG = YDBleManager.class.getSimpleName();

    private BluetoothGatt mCurGatt = null;
    /**
     * Static, so it is shared by every instance. Reset to -1 each time a delete-history command is
     * built.
     */
    private static int mHistoryNum = -1;

    private static HttpMethod mHttpMethod = new HttpMethod();

    public Context mContext = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;

    private BluetoothDevice mDevice = null;
    public String mDeviceId = "";
    private String mCurUuid = "";

    private String mCurTranskey = "";

    private boolean mIsUseNewProtocol;


    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<>();
    private ArrayList<WarnHistoryInfo> mWarnHistory = new ArrayList<>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();

    private ArrayList<LockPasswordInfo> mServerPasswordList = new ArrayList<>();
    private LockPasswordInfo mPwd = null;
    private long mHistoryLatestTime = 0;
    private String mChallengeCode;
    private String mSessionKey;

    private boolean mForceDelPwd = false;
    private boolean mIsGetPasswordFromServer = false;
    private boolean mIsConnect = false;
    private boolean mIsDirectConnect;
    private String mBleMac;
    private boolean isReceiverDelHistoryCommand = false;

    private int mSyncHistoryType = 1;


    /**
     * Static like mHistoryNum, so a later call on any instance overwrites the id and type held by
     * an earlier one.
     */
    private static int mPwdId;
    private static int mUpdatePwdType;

    private String needDirectConnectAddress;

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
                List<LockPasswordInfo> list = fp.getInfo().getPasswords();

                mServerPasswordList.addAll(list);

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

}
