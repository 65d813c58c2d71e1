package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.ydv3.SyncBleKeyStateRequstInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * This class manages one current GATT connection to a lock. It enables notifications on the UART
 * rx characteristic and writes requests to the UART write characteristic, one chunk after another
 * as each write completes.
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    private String TAG = "YDBleManager";
    private BluetoothGatt mCurGatt = null;
    public Context mContext = null;
    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.GeneralCallback mReadCharacteristic = null;

    private boolean mIsUseNewProtocol; // 标记当前锁是否使用新协议

    private int mBleConnectState = 0; // 蓝牙连接状态
    private int mActionMode = 0;//蓝牙连接操作模式
    private boolean mNotScanConnect; // 断开重连时，忽略重连是否扫描到设备，是否之前已经回调了UI
    private boolean mIsFirstDisconnect; // 标记蓝牙是否是连接之后第一次断开
    public String mDeviceId = ""; // 锁上报的设备id
    private String mCurUuid = "";
    private String mBleMac;
    private List<Integer> mNFCIdList = new ArrayList<Integer>();
    private ArrayList<LockNFCInfo> mLocalNFCList = new ArrayList<>();



    /* ========================uart start============================== */
    private BluetoothGattService mUartService;
    private BluetoothGattCharacteristic mUartROCharatoristic = null;
    private int mOffset;
    private byte[] mSendData;

    private boolean mIsConnect = false;
    private boolean sendAckSuccess = false;
    /* ========================uart end============================== */

    private String mLockModel = "";//保存搜索到的锁型号，判断是否调用setmtu接口

    private String mChallengeCode;
    private String mSessionKey;
    /**
     * 20 is the payload of the default 23 byte MTU; onMtuChanged replaces it.
     */
    private int mMtu = 20;

    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;
    PassThroughWorker mPassThroughWorker;

    private YDBleCallback.OperateNFCCallback mOperateNFCCallback;

    private YDBleCallback.GeneralCallback mConfigCallback;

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
                mBleConnectState = 1;

                mIsFirstDisconnect = false;

                // Connected but with a non-success status is treated as a failure unless a
                // reconnect without scanning is pending.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (mNotScanConnect) {
                        mNotScanConnect = false;
                        mHandler.sendEmptyMessage(130);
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
                    mHandler.sendEmptyMessageDelayed(113, 3000);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mBleConnectState = 2;
                MyLogger.ddLog(TAG).e("BluetoothProfile.STATE_DISCONNECTED " + gatt + ", mNotScanConnect: " + mNotScanConnect + ", mIsFirstDisconnect: " + mIsFirstDisconnect);

                // This branch returns before the disconnect, close and cache refresh below, so
                // this gatt is not closed here.
                if (mNotScanConnect) {
                    mNotScanConnect = false;
                    mHandler.sendEmptyMessage(130);
                    return;
                } else if (mIsFirstDisconnect && status == 133) {
                    // 连接之后第一次断开，延时后再处理
                    mIsFirstDisconnect = false;
                    mHandler.sendEmptyMessageDelayed(129, 5000);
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
            mHandler.removeMessages(113);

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
            if (mReadCharacteristic != null)
                mReadCharacteristic.onSuccess(characteristic.getValue(), characteristic.getUuid().toString());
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
                mUartROCharatoristic = mUartService
                        .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
                if (mUartROCharatoristic == null) {
                    MyLogger.ddLog(TAG).e("get mUartROCharatoristic null");
                    return;
                }
                // Writes are sent without response. The next chunk is still triggered from
                // onCharacteristicWrite.
                mUartROCharatoristic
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
    }

}
