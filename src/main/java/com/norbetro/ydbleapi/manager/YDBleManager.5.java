package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.BatteryInfo;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.ydv3.UploadPwdListInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCmdBatteryRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRet;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * BLE command dispatcher for one lock session. Most state lives in instance fields, but
 * mDeviceInfoManger, mHttpMethod, mPwdId, mUpdatePwdType, mAddFingerprintType and mHistoryNum are
 * static and shared by every instance.
 */
@SuppressWarnings("all")
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";

    private BluetoothGatt mCurGatt = null;
    private static DeviceInfoManager mDeviceInfoManger;
    public Context mContext = null;
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.GeneralCallback mBatteryCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mConfigCallback = null;
    private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;

    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;
    private String mChallengeCode;
    PassThroughWorker mPassThroughWorker;

    private int mActionMode = 0;
    private static HttpMethod mHttpMethod = new HttpMethod();

    public String mDeviceId = "";

    private String mCurUuid = "";
    private String mCurTranskey = "";
    private int mBleKeyUsed = 0;
    private ArrayList<OpenDoorHistoryInfo> mOpenDoorHistory = new ArrayList<>();
    private ArrayList<WarnHistoryInfo> mWarnHistory = new ArrayList<>();
    private List<Integer> mPwdIdList = new ArrayList<>();
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();
    //服务器返回的密码列表
    private ArrayList<LockPasswordInfo> mServerPasswordList = new ArrayList<>();

    //NFC卡相关
    private List<Integer> mNFCIdList = new ArrayList<>();
    private ArrayList<LockNFCInfo> mLocalNFCList = new ArrayList<>();

    //指纹相关
    private List<Integer> mFingerPrintIdList = new ArrayList<>();
    private ArrayList<FingerPrintInfo> mFingerPrintList = new ArrayList<>();

    private static int mPwdId;
    private LockPasswordInfo mPwd = null;
    private String mCenterOtaFilePath = "";
    private String mOTAVersion = "";
    private int mFingerprintTemplateSingleLength = 0;
    private static int mUpdatePwdType;
    /**
     * 1 means save the enrolled print directly, and 2 means fetch its template from the lock
     * first.
     */
    private static int mAddFingerprintType = 1;
    private FingerPrintInfo mFingerPrintInfo;
    private int mFingerprintTemplateSingleCount = 0;
    private int mFingerprintTemplateCRC;
    private int mFingerprintTemplateTotalLength;
    private int mFpTemplateOffset;
    private boolean mIsGetPasswordFromServer = false;
    private boolean mIsGettingTemplate = false;

    private String mSessionKey;
    private boolean mIsUseNewProtocol;
    private String mUserName;
    private String mPhoneNum;
    private String mLockModel = "";

    /**
     * A first history packet reporting exactly this many remaining records makes mode 6 request a
     * further batch.
     */
    public static int MAX_PACKET_ITEM_NUM = 40;

    //历史记录的次数
    private static int mHistoryNum = -1;
    //同步历史记录的类型
    private int mSyncHistoryType = 1;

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
                        mHandler.sendEmptyMessage(106);
                    } else {
                        mHandler.sendEmptyMessage(106);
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
                        mHandler.sendEmptyMessage(106);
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
                public void onError(int i, String s) {
                    if (mGeneralCallback != null) {
                        mGeneralCallback.onError(i, s);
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
            int mStepNum = -1;

            if (map.containsKey(142)) {
                byte[] stepNumBytes = (byte[]) map.get(142);
                if (hasLength(stepNumBytes, 2)) {
                    mStepNum = BytesUtilsBE.getShort(stepNumBytes[0], stepNumBytes[1]);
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
                mPassThroughWorker.handleFpEnrollStatus(cmd_post_data_ret, errorCode, mStepNum, totalCount, currentCount);
            } else {
                MyLogger.ddLog(TAG).e("addFp errorCode:" + errorCode + ", mStepNum:" + mStepNum + ", mTotalCount:" + totalCount + ", mCurrentCount:" + currentCount);
                if (errorCode == 1000) {
                    if (mStepNum == 1001 || mStepNum == 1000) {
                        if (mOperateFpCallback != null) {
                            mOperateFpCallback.onStage(6017, totalCount, currentCount);
                            MyLogger.ddLog(TAG).d("---添加指纹进度回调");
                        }
                    } else if (mStepNum == 1003) {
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
                    } else if (mStepNum == 1005) {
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
                    } else if (mStepNum == 1006) {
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
                    } else if (mStepNum == 1007) {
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
            byte[] mFingerPrintTemplateTotal = (byte[]) parsed_data.get(146);

            MyLogger.ddLog(TAG).d("---mFingerPrintTemplateTotal:" + BytesUtilsBE.byte2HexStr(mFingerPrintTemplateTotal));
            HashMap<Integer, Object> map = BleStack.originalDataToMap(mFingerPrintTemplateTotal);

            if (map.containsKey(73)) {
                byte[] varArr = (byte[]) map.get(73);
                if (hasLength(varArr, 2)) {
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateTotal FpId:" + BytesUtilsBE.getShort(varArr[0], varArr[1]));
                }
            }

            if (map.containsKey(62)) {
                byte[] varArr = (byte[]) map.get(62);
                if (hasLength(varArr, 2)) {
                    // The template CRC is also written to shared preferences under
                    // "fp_template_crc".
                    mFingerprintTemplateCRC = BytesUtilsBE.getShort(varArr[0], varArr[1]);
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
            byte[] mFingerPrintTemplateTotal = (byte[]) parsed_data.get(147);

            MyLogger.ddLog(TAG).d("---mFingerPrintTemplateSendTotal:" + BytesUtilsBE.byte2HexStr(mFingerPrintTemplateTotal));
            HashMap<Integer, Object> map = BleStack.originalDataToMap(mFingerPrintTemplateTotal);

            if (map.containsKey(73)) {
                byte[] varArr = (byte[]) map.get(73);
                if (hasLength(varArr, 2)) {
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal FpId:" + BytesUtilsBE.getShort(varArr[0], varArr[1]));
                }
            }

            if (map.containsKey(56)) {
                mFpTemplateOffset = BytesUtilsBE.byteInt((byte[]) map.get(56));
                MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal mFpTemplateOffset:" + mFpTemplateOffset);
            }

            if (map.containsKey(57)) {
                byte[] varArr = (byte[]) map.get(57);
                if (hasLength(varArr, 2)) {
                    mFingerprintTemplateSingleLength = BytesUtilsBE.getShort(varArr[0], varArr[1]);
                    MyLogger.ddLog(TAG).e("mFingerPrintTemplateSendTotal mFingerprintTemplateSingleLength:" +
                            mFingerprintTemplateSingleLength);
                }
            }

            if (map.containsKey(216)) {
                byte[] varArr = (byte[]) map.get(216);
                if (hasLength(varArr, 2)) {
                    mFingerprintTemplateSingleCount = BytesUtilsBE.getShort(varArr[0], varArr[1]);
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
                mHandler.removeMessages(108);
                mHandler.sendEmptyMessageDelayed(108, 0);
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
            byte[] mEventRecordArr = (byte[]) parsed_data.get(113);
            MyLogger.ddLog(TAG).e("历史记录列表返回结果: " + BytesUtilsBE.byte2HexStr(mEventRecordArr));
            // Key 241 carries the number of records still to come. Without it the whole packet,
            // records included, is dropped.
            byte[] varArr = (byte[]) parsed_data.get(241);
            if (!hasLength(varArr, 2)) {
                return;
            }
            int numb = BytesUtilsBE.getShort(varArr[0], varArr[1]);
            MyLogger.ddLog(TAG).e("本次返回记录条数：" + numb);
            // mHistoryNum is static and holds the remaining count from the first packet of a
            // batch. -1 means it has not been captured yet.
            if (mHistoryNum == -1) {
                mHistoryNum = numb;
            }
            final ArrayList<OpenDoorHistoryInfo> historyList = StackL2.parseHistoryList2(mEventRecordArr);
            if (historyList != null) {
                MyLogger.ddLog(TAG).e("historyList.size:" + historyList.size());
                mOpenDoorHistory.addAll(historyList);
            }

            //解析异常报警记录
            final ArrayList<WarnHistoryInfo> warnhistoryList = StackL2.parseWarnHistoryList2(mEventRecordArr);
            if (warnhistoryList != null) {
                MyLogger.ddLog(TAG).e("warnhistoryList.size:" + warnhistoryList.size());
                mWarnHistory.addAll(warnhistoryList);
            }

            final int all_history_num = mOpenDoorHistory.size();
            //这是最后一个包
            if (numb == 0) {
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
                                mHistoryCallback.onError(code, "上传开门历史记录失败");
                            }

                            @Override
                            public void onError(int code, String error) {
                                mHistoryCallback.onError(code, "上传开门历史记录失败");
                            }
                        });
                    }
                } else if (mActionMode == 1) {
                    mHttpMethod.getServerTime(mContext, new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... values) {
                            // values[0] == 0 marks success, and values[1] holds the time as a
                            // decimal string in seconds. Any other code, and onWrong, leave the
                            // sync without a callback.
                            if ((Integer) values[0] == 0) {
                                Long timestamp = Long.parseLong((String) values[1]);
                                sendUtcTimeCommand(mCurUuid, mCurTranskey, timestamp);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (mGeneralCallback != null) {
                                mGeneralCallback.onError(i, "get server time failed");
                            }
                        }

                        @Override
                        public void onWrong(String s) {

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
                    public void onError(int i, String s) {
                        mBindMethodCallback.onError(i, s);
                    }

                    @Override
                    public void onWrong(String s) {

                    }
                });
            }
        }
    }
}
