package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.BleKeyPermission;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.stack.BleCmdAutoDecryptRet;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRawRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRet;
import com.norbetro.ydbleapi.stack.BleCmdSignErrorRet;
import com.norbetro.ydbleapi.stack.BleCmdUnlockRet;
import com.norbetro.ydbleapi.stack.BleCmdUuidRet;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MainTaskExecutor;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;

public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";

    /**
     * These are static, so they are shared by all instances. Each starts at -1.
     */
    private static int mSeqIdAddBlekey = -1, mSeqIdSetConfig = -1;
    private static int mSeqIdAddPwd = -1, mSeqIdUpdatePwd = -1, mSeqIdDeletePwd = -1;
    private static int mSeqIdUpdateFp = -1, mSeqIdDeleteFp = -1;
    private static DeviceInfoManager mDeviceInfoManger;
    private BluetoothGatt mCurGatt = null;
    private BleKeyInfo mBleKey;
    private BleKeyInfo mCacheBleKeyInfo;

    private static int mPwdId;
    private static int mUpdatePwdType = 0;
    private static int mDeleteFingerprintId;
    private static int mUpdateFingerprintType = 1;
    private FingerPrintInfo mFingerPrintInfo;
    private LockPasswordInfo mPwd = null;

    private boolean mIsSessionKey;
    private String mSessionKey;
    private String mChallengeCode;

    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.GeneralCallback mConfigCallback = null;
    private int mActionMode = 0;
    public String mDeviceId = "";
    private String mCurUuid = "";
    private String mCurTranskey = "";
    private ArrayList<LockPasswordInfo> mLockPasswords = new ArrayList<>();
    private ACache mACache;
    private long mHistoryLatestTime = 0;
    private BluetoothGattCharacteristic mUartROCharatoristic = null;
    private boolean sendAckSuccess = false;
    private boolean isReceiverDelHistoryCommand = false;
    private int otaSendTimes = 0;
    private boolean mIsUseNewProtocol;
    private boolean mIsOTASendingData;

    PassThroughWorker mPassThroughWorker;
    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;

    private int mainThreadReceiveData(BleMessage cmd, byte[] data) {
        MyLogger.ddLog(TAG).e("msg type:" + cmd.msgType + ", cmd.seqId:" + cmd.seqId
                + ", mActionMode:" + mActionMode + ", mSeqIdAddPwd:" + mSeqIdAddPwd
                + ", mSeqIdAddBlekey:" + mSeqIdAddBlekey + ", mSeqIdDeletePwd:" + mSeqIdDeletePwd
                + ", mSeqIdUpdateFp:" + mSeqIdUpdateFp + ", mSeqIdDeleteFp:" + mSeqIdDeleteFp);

        // 透传模式下，锁端的响应交给透传工作器转发
        if (cmd.msgType == 2 && mActionMode == 36 && mPassThroughWorker != null
                && cmd instanceof BleCommand) {
            BleCommand bleCommand = (BleCommand) cmd;
            // Pass-through mode forwards every lock message to the worker except cmdid 0x08, which
            // must still reach handleCommand so the session key step runs.
            boolean handled = bleCommand.cmdid != 0x08;
            // A 134 message is forwarded only when it carries no challengeRandom and the worker
            // wants responses relayed to the server. Otherwise it falls through to normal handling
            // below.
            if (bleCommand.cmdid == 134) {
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
        if (cmd.msgType == 1) {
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
                if (mFirmwareUpdateNewApiWorker != null && mFirmwareUpdateNewApiWorker.isIsOTASendingData()) {
                    MyLogger.ddLog(TAG).e("ack receiveData mFirmwareUpdateNewApiWorker mIsOTASendingData true");
                    mFirmwareUpdateNewApiWorker.loopSendSingleMasterControlOtaData();
                }
            } else if (mActionMode == 26) {
                MyLogger.ddLog(TAG).e("ack receiveData中控信息 mIsOTASendingData = " + mIsOTASendingData);
                if (mIsOTASendingData) {
                    // Each ack schedules the next OTA chunk through message 110, delayed by
                    // otaSendTimes milliseconds.
                    mHandler.sendEmptyMessageDelayed(110, otaSendTimes);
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
            msg.what = 140;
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
        boolean result = mUartROCharatoristic.setValue(data);
        if (!result) {
            MyLogger.ddLog(TAG).e("uart WR charactoristic setValue error");
            return -1;
        }

        // With no GATT the result from setValue stands, so the ack counts as sent without being
        // written.
        result = (mCurGatt != null) ? mCurGatt.writeCharacteristic(mUartROCharatoristic) : result;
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
                            && !mCurGatt.writeCharacteristic(mUartROCharatoristic)) {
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
                case 129:
                    handleLockInfoCmd(cmd);
                    break;
                case 5:
                    BleCmdUuidRet uuidRet = (BleCmdUuidRet) cmd;
                    handleGetUuidCmd(uuidRet);
                    break;
                case 134:
                    handlePostDeviceDataCmd(cmd);
                    break;
                case 4:
                    BleCmdUnlockRet bleCmdUnlockRet = (BleCmdUnlockRet) cmd;
                    handleUnlockCmd(bleCmdUnlockRet);
                    break;
                case 139:
                    BleCmdEncryptRet postRemoteServiceRet = (BleCmdEncryptRet) cmd;
                    handlePostRemoteServiceCmd(postRemoteServiceRet);
                    break;
                case 136:
                    BleCmdPostDeviceRawRet remoteDataRet = (BleCmdPostDeviceRawRet) cmd;
                    handlePostDeviceRawDataCmd(remoteDataRet);
                    break;
                case 145:
                    BleCmdEncryptRet setDeviceStatusRet = (BleCmdEncryptRet) cmd;
                    handleSetDeviceStatusCmd(setDeviceStatusRet);
                    break;
                case 161:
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
                case 84:
                    BleCmdAutoDecryptRet autoDecryptRet = (BleCmdAutoDecryptRet) cmd;
                    handleOTANewApiCmd(autoDecryptRet);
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

}
