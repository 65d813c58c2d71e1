package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncPwdByIdRequestInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleCmdPostDeviceRawRet;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.HashMap;

/**
 * Handles replies from the lock for one current device, identified by mCurUuid, mCurTranskey and
 * the session fields. mPwdId, mUpdatePwdType and mDeviceInfoManger are static, so every instance
 * shares them.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private static DeviceInfoManager mDeviceInfoManger;
    private String TAG = "YDBleManager";
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.GeneralCallback mDelBLEKeyCallback = null;
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    private YDBleCallback.GeneralCallback mUpdateBleKeysCallback = null;
    private String mCurUuid = "";
    private String mCurTranskey = "";
    private int mActionMode = 0;
    private static int mPwdId = 0;
    public String mDeviceId = "";
    private LockPasswordInfo mPwd = null;

    private boolean mIsGettingTemplate = false;
    private boolean mIsUseNewProtocol = false;
    private boolean mIsSessionKey = false;
    public Context mContext = null;

    private ACache mACache;
    private BleKeyInfo mBleKey;
    private BleKeyInfo mCacheBleKeyInfo;
    private UpdateBlekeyInfo mUpdateBleKeysInfo;
    private long mRspStamp = 0;

    private int mFingerprintTemplateLength = 0;
    private int mFingerprintTemplateTotalLength = 0;
    private static int mUpdatePwdType = 0;
    private int mBleKeyUsed = 0;

    private String mSessionKey;
    private String mChallengeCode;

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
            byte[] mFingerPrintTemplate = (byte[]) map.get(148);
            MyLogger.ddLog(TAG).d("---mFingerPrintTemplate:" + BytesUtilsBE.byte2HexStr(mFingerPrintTemplate));
            HashMap templateMap = BleStack.originalDataToMap(mFingerPrintTemplate);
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
        // The old protocol keys decryption on the uuid from index 10 onward. A uuid shorter than
        // 10 characters throws StringIndexOutOfBoundsException here.
        String from_index = mCurUuid.substring(10);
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
            byte[] mDeleteCmdIdByte = (byte[]) map.get(130);
            byte[] mDeleyeResultByte = (byte[]) map.get(96);
            int delBlekeyError = BytesUtilsBE.getShort(mDeleyeResultByte[0], mDeleyeResultByte[1]);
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
            Integer cmdIdByte = Integer.valueOf(BytesUtilsBE.byteInt((byte[]) map.get(130)));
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
                    sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdIdByte.intValue(), 0,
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
            Integer cmdIdByte = Integer.valueOf(BytesUtilsBE.byteInt((byte[]) map.get(130)));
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
            Integer cmdIdByte = Integer.valueOf(BytesUtilsBE.byteInt((byte[]) map.get(130)));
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
                syncPwdRequestInfo.setName(mPwd.getName());
                syncPwdRequestInfo.setOperation(1);
                syncPwdRequestInfo.setPasswordId(mPwdId);
                syncPwdRequestInfo.setPermission(mPwd.getPermission());
                syncPwdRequestInfo.setBack_rent_remind(mPwd.getBack_rent_remind());
                // Add sync uses operation 1 and stage 2. Only result codes 1000 and 1101 reach
                // here.
                syncPwdById(syncPwdRequestInfo, cmdIdByte.intValue(), 2);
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
            Integer cmdIdByte = Integer.valueOf(BytesUtilsBE.byteInt((byte[]) map.get(130)));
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
                syncPwdById(syncPwdRequestInfo, cmdIdByte.intValue(), 3);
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
            Integer cmdIdByte = Integer.valueOf(BytesUtilsBE.byteInt((byte[]) map.get(130)));
            MyLogger.ddLog(TAG).e("pwdId:" + mPwdId);
            byte[] pwdByte = (byte[]) map.get(161);
            int pwdError = BytesUtilsBE.getShort(pwdByte[0], pwdByte[1]);
            mPwdId = BytesUtilsBE.getShort(pwdByte[2], pwdByte[3]);
            MyLogger.ddLog(TAG).e("更新密码返回结果 mPwdId:" + mPwdId + ", pwdError:" + pwdError);
            if (pwdError == 1000) {

                MyLogger.ddLog(TAG).e("更新密码返回结果，开始sendRemoteRspCommand");
                SyncPwdByIdRequestInfo syncPwdByIdRequestInfo = new SyncPwdByIdRequestInfo();
                syncPwdByIdRequestInfo.setDeviceId(Integer.parseInt(mDeviceId));
                syncPwdByIdRequestInfo.setName(mPwd.getName());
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
                syncPwdByIdRequestInfo.setPermission(mPwd.getPermission());
                syncPwdByIdRequestInfo.setBack_rent_remind(mPwd.getBack_rent_remind());
                // Update sync uses stage 4.
                syncPwdById(syncPwdByIdRequestInfo, cmdIdByte.intValue(), 4);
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
            Integer cmdId = Integer.valueOf(BytesUtilsBE.byteInt(cmdIdBytes));
            MyLogger.ddLog(TAG).e("deleteFingerprint cmdId:" + cmdId);
            byte[] deleteFpResult = (byte[]) map.get(82);
            MyLogger.ddLog(TAG).e("mDeleteResultByte:" + DingTextUtils.convertToHexStringWithSpace((byte[]) map.get(82)));
            int fpError = BytesUtilsBE.getShort(deleteFpResult[0], deleteFpResult[1]);
            int fpid = BytesUtilsBE.getShort(deleteFpResult[2], deleteFpResult[3]);
            MyLogger.ddLog(TAG).e("deleteId:" + fpid + " deleteError:" + fpError);
            // The lock is acknowledged before the result is checked, so it gets a response whether
            // deletion succeeded or failed.
            sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdId.intValue(), 0, 5);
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
            Integer cmdIdByte = Integer.valueOf(BytesUtilsBE.byteInt((byte[]) map.get(130)));
            byte[] fpByte = (byte[]) map.get(145);
            int fpError = BytesUtilsBE.getShort(fpByte[0], fpByte[1]);
            MyLogger.ddLog(TAG).e("更新指纹返回结果 mPwdId:" + mPwdId + ", fpError:" + fpError);
            if (fpError == 1000) {
                MyLogger.ddLog(TAG).e("更新指纹返回结果，开始sendRemoteRspCommand");
                // Unlike fingerprint deletion, the acknowledgement is sent only on success. A
                // failure goes to onError instead.
                sendRemoteRspCommand(mCurUuid, mCurTranskey, cmdIdByte.intValue(), 0, 6);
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
}
