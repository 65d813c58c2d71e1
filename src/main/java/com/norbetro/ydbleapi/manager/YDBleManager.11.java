package com.norbetro.ydbleapi.manager;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ScanDeviceInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.DingUtils;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

/**
 * 门锁ble连接Manager
 */
public class YDBleManager implements BluetoothAdapter.LeScanCallback {

    /**
     * Static, so it is shared by every instance; -1 until sendGetConfig stores a sequence id.
     */
    private static int mSeqIdSetConfig = -1;

    private String TAG = "YDBleManager";

    private String mBleMac;
    private String mChallengeCode;
    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;
    private boolean mGetLockVersionCallBackFail;
    private boolean mIsDirectConnect;
    private boolean mIsUseNewProtocol;
    private LockConfigInfo mLockConfig;
    private byte[] mSendData;
    private String mSessionKey;
    private String needDirectConnectAddress;

    private BluetoothGatt mCurGatt = null;

    public Context mContext = null;

    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;

    private YDBleCallback.GeneralCallback mConnectCallback = null;

    private YDBleCallback.GeneralCallback mLongLinkCallback = null;

    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;

    private YDBleCallback.GeneralCallback mSyncLockVersionCallback = null;

    private int mActionMode = 0;
    private BluetoothDevice mDevice = null;
    private int mConnectTimes = 0;
    private int mConnectTimes2 = 0;

    private List<ScanDeviceInfo> mScanDeviceList = new ArrayList<>();

    public String mDeviceId = "";

    private String mCurUuid = "";
    private String mCurTranskey = "";

    /**
     * 服务器最新历史记录时间，单位毫秒
     */
    private long mHistoryLatestTime = 0;

    private String mOTaFilePath = "";

    private boolean mIsConnect = false;

    private static HttpMethod mHttpMethod = new HttpMethod();

    private void startTransData(BluetoothDevice device) throws Exception {

        MyLogger.ddLog(TAG).e("isDfuServiceRunning():" + isDfuServiceRunning());
        isDfuServiceRunning();

        MyLogger.ddLog(TAG).e("设备地址：" + device.getAddress() + "  名称是：" + device.getName());
        MyLogger.ddLog(TAG).e("mOtaFileName:" + mOTaFilePath);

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
        if (!TextUtils.isEmpty(mOTaFilePath)) {
            final File file = new File(mOTaFilePath);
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
                    public void onError(int i, String s) {
                        MyLogger.ddLog(TAG).e("uploadLockVersionToServer: " + s);
                        if (mSyncLockVersionCallback != null) {
                            mSyncLockVersionCallback.onError(i, s);
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        MyLogger.ddLog(TAG).e("uploadLockVersionToServer: " + s);
                        if (mSyncLockVersionCallback != null) {
                            // onWrong carries no code, so it is reported as -1.
                            mSyncLockVersionCallback.onError(-1, s);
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

        // The sequence id is made from bytes 6 and 7 of mSendData, read before commonSendData
        // runs; mSendData must already hold at least 8 bytes.
        mSeqIdSetConfig = BytesUtilsBE.getShort(mSendData[6], mSendData[7]);

        commonSendData(sendByte);
    }

    private void sendSetConfig() {
        MyLogger.ddLog(TAG).e("发送 请求配置 命令");

        byte[] sendByte = BleStack.constructNewProtocolSetConfig(mLockConfig, mSessionKey, mChallengeCode);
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
                    public void onError(int i, String s) {
                        MyLogger.ddLog(TAG).e("uploadFirmwareInfo2Server: " + s);
                        if (mOtaCallback != null) {
                            mOtaCallback.onError(i, s);
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onError(i, s);
                        }
                    }

                    @Override
                    public void onWrong(int i, String s) {
                        MyLogger.ddLog(TAG).e("uploadFirmwareInfo2Server: " + s);
                        if (mOtaCallback != null) {
                            mOtaCallback.onError(-1, s);
                        } else if (mMasterControlOtaCallback != null) {
                            mMasterControlOtaCallback.onError(-1, s);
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
                // mConnectTimes2 keeps the count for logging after mConnectTimes is reset.
                mConnectTimes2 = mConnectTimes;
                mConnectTimes = 0;
                // 105: 重连超时消息
                mHandler.removeMessages(105);
            } else {
                ++mConnectTimes;
                mConnectTimes2 = mConnectTimes;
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
                    mHandler.sendEmptyMessageDelayed(105, 8000);

                    // 有重连
                    status = 1;
                } else {
                    // 尝试连接多次后， 仍失败
                    MyLogger.ddLog(TAG).e("重连第" + mConnectTimes + "次, 停止重连");
                    mConnectTimes2 = mConnectTimes;
                    mConnectTimes = 0;
                    mHandler.removeMessages(105);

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
                        // mConnectTimes2 is read when it runs.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLogger.ddLog(TAG).i("connectionLog - 连接失败 - actionMode = 1");
                                mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0, "连接门锁失败", new HttpInterface.GeneralCallback() {
                                    @Override
                                    public void onSuccess(Object... results) {
                                        // Counters are reset only when the log upload succeeds.
                                        mConnectTimes = 0;
                                        mConnectTimes2 = 0;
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

}
