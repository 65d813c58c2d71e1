package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.R;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.UuidAndSecretInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncOpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCmdAutoDecryptRet;
import com.norbetro.ydbleapi.stack.BleCmdEncryptRet;
import com.norbetro.ydbleapi.stack.BleCmdRequestConfigRet;
import com.norbetro.ydbleapi.stack.BleCmdSendUuidRet;
import com.norbetro.ydbleapi.stack.BleCmdUuidRet;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.ACache;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.HashMap;

/**
 * Keeps the state of one lock session at a time: one gatt, one uuid, one action mode. Starting a
 * second session overwrites the first.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";

    private static DeviceInfoManager mDeviceInfoManger;
    /**
     * Static, so every manager instance shares this HTTP helper.
     */
    private static HttpMethod mHttpMethod = new HttpMethod();

    private boolean mIsOTASendingData;
    private boolean mIsUseNewProtocol;

    private String mCurUuid = "";
    private String mCurTranskey = "";
    private String mChallengeCode;
    private String mSessionKey;
    private String mCurtransSecretKey;
    private BleKeyInfo mBleKey;
    private String mPhoneNum;

    private BluetoothGatt mCurGatt = null;
    public Context mContext = null;

    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.GeneralCallback mLongLinkCallback = null;
    private YDBleCallback.GeneralCallback mSeverTimeCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mQuitOtaModeCallback = null;
    private int mActionMode = 0;
    private int mConnectTimes, mConnectTimes2 = 0;

    public String mDeviceId = "";

    private int mMasterControlOtaOffset;
    private int mMasterControlOtaSingleLength = 0;
    private int mMasterControlOtaSingleCount = 0;
    private int mMasterControlOtaStatus = 0;
    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;


    /**
     * Dispatches an encrypted acknowledgment by mActionMode. Modes not matched here only log the
     * error code.
     */
    private void handleSetDeviceStatusCmd(BleCmdEncryptRet bleCmdRet) {
        long utc_time = bleCmdRet.timeStamp;
        // mCurUuid must hold at least 10 characters, or substring throws for every acknowledgment,
        // whichever mode it is in. The shortened uuid is only used as a decryption input by the
        // old protocol.
        String uuidStr = mCurUuid.substring(10);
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
            // mSeverTimeCallback must be set before mode 19 runs, because it is called without a
            // null check.
            mSeverTimeCallback.onSuccess("同步服务器时间到锁成功");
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
                    // The old-protocol key here uses the phone's clock in whole seconds, not the
                    // timestamp the lock returned. The long-link branch passes bleCmdRet.timeStamp
                    // instead.
                    masterControlTotalMap = StackL2.decryptData(bleCmdRet.encryptData, uuidStr, System.currentTimeMillis() / 1000L, mCurTranskey);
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
            mHandler.sendEmptyMessageDelayed(110, 0);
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
                    errCode = ((byte[])newOTASpecialMap.get(1))[0] & 0xff;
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
                                // mConnectTimes2 is reported as the attempt count before it is
                                // reset.
                                mHttpMethod.connectionLog(mContext, mCurUuid, 2, mConnectTimes2, 0, "配置门锁不对", new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... result) {
                                        Log.i("connectionLog", "配置失败 -- onSuccess");
                                        mConnectTimes = 0;
                                        mConnectTimes2 = 0;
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
}
