package com.norbetro.ydbleapi.manager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleCmdUnlockRet;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 说明： 扫描并连接设备蓝牙的 方法
 */

public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";

    /**
     * Static, so shared by all instances. Each stays -1 until a response command of its type is
     * sent.
     */
    private static int mSeqIdAddBlekey = -1;
    private static int mSeqIdAddPwd = -1;
    private static int mSeqIdDeletePwd = -1;
    private static int mSeqIdUpdatePwd = -1;
    private static int mSeqIdDeleteFp = -1;
    private static int mSeqIdUpdateFp = -1;

    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;
    private static HttpMethod mHttpMethod = new HttpMethod();


    public Context mContext = null;
    private String mBleMac;
    private String mAccessToken;
    private String mPhoneNum;

    //绑定锁的 callback
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;

    //开锁 callback
    private YDBleCallback.GeneralCallback mGeneralCallback = null;

    //离线开锁 callback
    private YDBleCallback.GeneralCallback mOfflineUnlockCallback = null;

    /**
     * 28 routes unlock results to mOfflineUnlockCallback, and 16 makes onLeScan look for an OTA
     * target. The other listed modes connect directly to mBleMac.
     */
    private int mActionMode = 0;

    private boolean mIsDirectConnect;
    private BluetoothDevice mDevice = null;

    //设备open-连接 失败尝试的 次数
    private int mConnectTimes = 0;
    /**
     * Passed as the attempt count in connection logs and reset together with mConnectTimes.
     */
    private int mConnectTimes2 = 0;//上传日志专用次数

    private boolean mOpenLockIsSuccess = false;
    /**
     * 扫描到的附近蓝牙设备
     */
    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<>();

    //正在连接的设备的apn 和 transkey
    private String mCurUuid = "";
    private String mCurTranskey = "";

    private boolean mIsConnect = false;
    private String mChallengeCode;
    private String mSessionKey;
    private boolean mIsUseNewProtocol;
    private BluetoothDevice mBluetoothDevice = null;
    private boolean mIsScanBluetoothDevice;
    private String mLockModel = "";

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
                    mHttpMethod.connectionLog(mContext, mCurUuid, 1, mConnectTimes2, 0, "开锁成功", new HttpInterface.GeneralCallback() {
                        @Override
                        public void onSuccess(Object... objects) {
                            Log.i("connectionLog", "开锁成功 -- onSuccess");
                            // The retry counters are reset only when the connection log upload
                            // succeeds. Errors leave them as they are.
                            mConnectTimes = 0;
                            mConnectTimes2 = 0;
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.i("connectionLog", "开锁成功 -- onError" + i + "    " + s);
                        }

                        @Override
                        public void onWrong(String s) {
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
                mHttpMethod.connectionLog(mContext, mCurUuid, 2, mConnectTimes2, 0, "errCode:" + retError2, new HttpInterface.GeneralCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        Log.i("connectionLog", "连接成功，开锁失败 -- onSuccess");
                        mConnectTimes = 0;
                        mConnectTimes2 = 0;
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.i("connectionLog", "连接成功，开锁失败 -- onError" + i + "    " + s);
                    }

                    @Override
                    public void onWrong(String s) {
                        Log.i("connectionLog", "连接成功，开锁失败 -- onWrong");
                    }
                });
            }
        });

        // Mode 28 reports failure through the offline callback with 5034 and the mapped code in
        // the message.
        if (mActionMode == 28) {
            mOfflineUnlockCallback.onError(5034, "离线开门失败：" + retError);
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
        int inrssi = mScanDeviceList.get(0).getRssi();
        BluetoothDevice nearDevice = mScanDeviceList.get(0).getBleDevice();
        for (ScanDeviceInfo info : mScanDeviceList) {
            if (inrssi < info.getRssi()) {
                inrssi = info.getRssi();
                nearDevice = info.getBleDevice();
            }
        }

        MyLogger.ddLog(TAG).e("Max rssi device is:" + nearDevice);
        return nearDevice;
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {

        if(bluetoothDevice != null) {
            MyLogger.ddLog(TAG).e("进入扫描回掉: mActionMode:" + mActionMode + ", name:"  + bluetoothDevice.getName() + ", address:" + bluetoothDevice.getAddress());
        }

        byte[] data = adv_report_parse((byte) 0xFF, bytes);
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

                mHandler.removeMessages(102);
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
                    mHandler.sendEmptyMessage(109);
                    mHandler.removeMessages(102);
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

        if (rssi >= -95) {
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
        byte[] timePriceList = new byte[6];

        BleStack.fillTime(timePriceList, extimatedAccurateTime);
        keyToValueMap.put(128, timePriceList);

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


}
