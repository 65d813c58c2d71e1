package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.ydv3.OTAInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import java.util.ArrayList;
import java.util.HashMap;

public class YDBleManager implements BluetoothAdapter.LeScanCallback{

    private String TAG = "YDBleManager";

    private String mSessionKey;
    private String mChallengeCode;


    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;

    private BluetoothDevice mDevice = null;
    public String mDeviceId="";
    private String mCurUuid = "";
    private String mPhoneNum;


    private static int mDeleteFingerprintId;
    private static int mAddFingerprintType = 1;
    private static int mUpdateFingerprintType = 1;
    private ArrayList<FingerPrintInfo> mFingerPrintList = new ArrayList<>();
    private FingerPrintInfo mFingerPrintInfo;
    private String mFingerprintTemplatePath;          //  指纹模板
    private int mFingerprintTemplateLength;           //  实际上传的指纹模板长度
    private int mFingerprintTemplateTotalLength;      //  上传的指纹模板总长度
    private int mFingerprintTemplateSingleCount = 0;  //  指纹传输计数器
    private static String mAddFingerprintBindUser = "";    //  添加指纹指定绑定用户

    private int mBleKeyId;

    private OTAInfo mOTAInfo;                         //  整包升级OTA信息
    private String mCenterOtaFilePath = "";
    private String mOTAVersion = "";
    private int mOTAType = 0x06;
    private int mMasterControlOtaOffset;              //  整包升级中心ota偏移量
    private int mMasterControlOtaTotalLength;         //  整包升级整包的长度
    private int mMasterControlOtaSingleCount = 0;     //  新协议分包数据计数器


    private int mFpTemplateOffset;
    private int mFpTemplateTotalLength;

    private YDBleCallback.OtaCallback mOtaCallback = null;
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mQuitOtaModeCallback = null;
    public Context mContext = null;

    private boolean mIsOTASendingData;


    private String mBleMac;
    private boolean mIsDirectConnect;
    private boolean mIsConnect = false;
    private static DeviceInfoManager mDeviceInfoManger;
    private boolean mIsGettingTemplate = false;
    private boolean mIsUseNewProtocol;
    private static HttpMethod mHttpMethod = new HttpMethod();
    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;

    /**
     *  向智能锁添加指纹
     *  用户调用
     */
    public void addFingerprintToLock(Context c, String bleMac, String uuid, String phoneNum, int fingerprintType, FingerPrintInfo fingerPrintInfo, String bindUser, YDBleCallback.OperateFpCallback operateFpCallback) {
        MyLogger.ddLog(TAG).e("call api addFingerprintToLock------------");
        // The shared static BleStack buffer is dropped so bytes left by an earlier operation are
        // not mixed into this one.
        BleStack.mBuffer = null;
        mContext = c;
        mBleMac = bleMac;
        mIsGettingTemplate = false;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        // These fingerprint fields are static, so the latest call overwrites them for every
        // instance.
        mAddFingerprintType = fingerprintType;
        mFingerPrintInfo = fingerPrintInfo;
        mAddFingerprintBindUser = bindUser;

        MyLogger.ddLog(TAG).e("addFingerprintToLock------------"+mFingerPrintInfo);

        mOperateFpCallback = operateFpCallback;

        mFingerprintTemplateLength = 0;
        mFingerprintTemplateTotalLength = 0;
        String dir = FileUtils.getDirPath(c, "/fingerprint/");
        String path = "template.jpeg";
        mFingerprintTemplatePath = dir + path;

        // The previous template file is removed and both lengths are zeroed, so a new add starts
        // with no stale template.
        FileUtils.deleteFile(mFingerprintTemplatePath);
        newProtocolSetActionModeAndJudgeGetChallengeCode(21);
    }

    /**
     * 删除智能锁的指纹
     * 用户调用
     *
     * @param fingerPrintInfo
     */
    public void deleteFingerprintFromLock(Context context, String bleMac, String uuid, String phoneNum, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback operateFpCallback ) {
        MyLogger.ddLog(TAG).e("call api deleteFingerprintFromLock------------");
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mFingerPrintInfo = fingerPrintInfo;
        // fingerPrintInfo must not be null here, because its id is read at once.
        mDeleteFingerprintId = fingerPrintInfo.getId();
        mUpdateFingerprintType = 4;   //  删除指纹都是操作类型为删除
        mOperateFpCallback = operateFpCallback;

        // The list is emptied so entries from an earlier operation do not remain.
        mFingerPrintList.clear();

        newProtocolSetActionModeAndJudgeGetChallengeCode(22);


    }


    /**
     *  下载指纹模板到单片机
     *  用户调用
     */
    public void downloadFingerprintTemplateToLock(Context c, String bleMac, String uuid, String phoneNum, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback operateFpCallback ) {
        MyLogger.ddLog(TAG).e("call api downloadFingerprintTemplateToLock------------");
        BleStack.mBuffer = null;
        mContext = c;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mFingerPrintInfo = fingerPrintInfo;
        MyLogger.ddLog(TAG).i("downloadFp :" + new Gson().toJson(mFingerPrintInfo));
        mOperateFpCallback = operateFpCallback;

        // The action mode is set before the HTTP download. After a successful download it is set
        // again, along with the challenge code check.
        setActionMode(23);
        HttpManager.downloadFp(mContext, mDeviceId, mFingerPrintInfo.getFp_template_id(), new HttpInterface.NetCallback<String>() {
            @Override
            public void onSuccess(String path) {
                byte[] send = FileUtils.fileToBytes(path);
                // The template is sent from offset 0, and its full length comes from the
                // downloaded file.
                mFpTemplateOffset = 0;
                mFpTemplateTotalLength = send.length;
                mFingerPrintInfo.setTemplate_length(mFpTemplateTotalLength);
                mFingerPrintInfo.setTemplate_data(send);
                mFingerPrintInfo.setData_crc(mFingerPrintInfo.getData_crc());

                newProtocolSetActionModeAndJudgeGetChallengeCode(23);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                // Download errors reach the caller only as progress code 6034 with
                // "status-message" text. With no callback they are dropped.
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6034, statusCode + "-" + errorMsg);
                }
            }

            @Override
            public void onWrong(int statusCode, String errorMsg) {
                if (mOperateFpCallback != null) {
                    mOperateFpCallback.onProgress(6034, statusCode + "-" + errorMsg);
                }
            }
        });


    }

    /**
     *  更新指纹
     *  用户调用
     */
    public void updateFingerprintToLock(Context context, String bleMac, String uuid, String phoneNum, int fpType, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback operateFpCallback ) {
        MyLogger.ddLog(TAG).e("call api updateFingerprint2Lock------------");
        BleStack.mBuffer = null;
        mContext = context;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mUpdateFingerprintType = fpType;
        mFingerPrintInfo = fingerPrintInfo;
        mOperateFpCallback = operateFpCallback;

        mFingerPrintList.clear();

        newProtocolSetActionModeAndJudgeGetChallengeCode(24);


    }

    /**
     *  同步指纹列表
     *  用户调用
     */
    public void syncFingerprintList(Context c, String bleMac, String uuid, String phoneNum, YDBleCallback.OperateFpCallback operateFpCallback) {

        MyLogger.ddLog(TAG).e("call api syncFingerprintList------------");

        BleStack.mBuffer = null;

        mContext = c;
        mBleMac = bleMac;
        mIsDirectConnect = true;
        mCurUuid = uuid;
        mPhoneNum = phoneNum;
        mOperateFpCallback = operateFpCallback;
        // The list is cleared before syncing, so it holds only entries from this sync.
        mFingerPrintList.clear();

        newProtocolSetActionModeAndJudgeGetChallengeCode(25);


    }

    /**
     *  中心ota，系统包发送
     */
    private void sendSingleMasterControlOtaData(int withoutResponsePacketLength) {

        // condition is the number of OTA bytes still unsent. Nothing is sent once it reaches zero,
        // so a call after the last chunk only reports progress.
        int condition = mMasterControlOtaTotalLength - mMasterControlOtaOffset;
        // Integer percentage of bytes already sent, reported before this chunk goes out. With a
        // total of 1000 and an offset of 960 this reports 96, so 100 is never reported from here.
        // The total must be non-zero or this division throws ArithmeticException.
        int progress = mMasterControlOtaOffset * 100 / mMasterControlOtaTotalLength;
        mMasterControlOtaCallback.onProgress(progress);

        MyLogger.ddLog(TAG).e("sendSingleMasterControlOtaData mMasterControlOtaTotalLength:" + mMasterControlOtaTotalLength + ", mMasterControlOtaOffset:" + mMasterControlOtaOffset + ", condition:" + condition + ", singleLength = " + withoutResponsePacketLength);

        if (condition > 0) {

            // withoutResponsePacketLength must be positive, or this division throws. For example,
            // with 1000 bytes remaining and a packet length of 240, n is 4.
            int n = condition / withoutResponsePacketLength;

            // For positive remaining bytes this always holds: either a full packet fits, or the
            // remainder is smaller than one packet.
            if (n > 0 || (n == 0 && condition < withoutResponsePacketLength)) {

                int singleLength = 0;

                // A full packet is sent while at least one fits. Otherwise the tail goes out, e.g.
                // 40 bytes at offset 960 of 1000 with packet length 240.
                if (n > 0) {

                    singleLength = withoutResponsePacketLength;

                } else {

                    singleLength = condition;

                }

                byte[] send = new byte[singleLength];
                // mOTAInfo data must hold at least mMasterControlOtaTotalLength bytes.
                // realUpgradeMasterControl sets both from the same array.
                System.arraycopy(mOTAInfo.getData(), mMasterControlOtaOffset, send, 0, send.length);
                sendMasterControlOtaOriginalToLockCommand(mMasterControlOtaOffset, send.length, send);
                // The offset advances only after the send call returns. Each call sends at most
                // one chunk, so the next chunk needs another call.
                mMasterControlOtaOffset = mMasterControlOtaOffset + send.length;
            }

        }

    }

    /**
     *  发送中心OTA原始数据给锁
     */
    private void sendMasterControlOtaOriginalToLockCommand(int offset, int length, byte[] data) {
        MyLogger.ddLog(TAG).e("发送sendMasterControlOtaOriginalToLockCommand mMasterControlOtaSingleCount: " + mMasterControlOtaSingleCount);
        if (mIsUseNewProtocol) {

            // The current chunk counter is passed as it stands and is not changed here. Nothing is
            // sent when the new protocol is off.
            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintOriginalSendService(mSessionKey, mChallengeCode, 35, offset, length, mMasterControlOtaSingleCount, data);
            commonSendData(sendDataByte);
        }
    }

    /**
     * OTA升级智能锁主控
     *
     * @param version     升级后的版本号
     * @param assertFilePath    本地bin文件路径
     */
    private void realUpgradeMasterControl(String version, String assertFilePath) {

        MyLogger.ddLog(TAG).e("升级门锁主控 realUpgradeMasterControl");


        // Total length, data and CRC must all describe the same file, since the lock receives the
        // length and CRC before the chunks.
        byte[] send = FileUtils.toByteArray0(assertFilePath);
        MyLogger.ddLog(TAG).e("主控.bin文件信息: " + BytesUtilsBE.bytes2HexString(send));

        mMasterControlOtaTotalLength = send.length;
        mOTAInfo.setData(send);
        mOTAInfo.setVersion(version);
        mOTAInfo.setData_length(mMasterControlOtaTotalLength);
        // The CRC is computed from the file path, while the length comes from the bytes read
        // above.
        mOTAInfo.setData_crc(FileUtils.getFileCrc(assertFilePath));

        // Offset, counter and sending flag are reset before action 26 starts, so a new upgrade
        // never resumes from a previous run's position.
        mMasterControlOtaOffset = 0;
        mMasterControlOtaSingleCount = 0;
        mIsOTASendingData = false;

        newProtocolSetActionModeAndJudgeGetChallengeCode(26);

    }

    /**
     * OTA升级智能锁主控
     *
     * @param bleMac 蓝牙mac地址
     * @param uuid 设备uuid
     * @param version 要升级的版本号
     * @param type     升级类型
     * @param otaFilePath 本地bin文件路径
     * @param otaCallback api回调
     */
    public void upgradeMasterControl(Context context, String bleMac, String uuid, String version, int type, String otaFilePath, YDBleCallback.OtaCallback otaCallback) {

        MyLogger.ddLog(TAG).e("call api upgradeMasterControl------------");


        MyLogger.ddLog(TAG).e("升级门锁主控  先获取版本信息------------");

        this.mContext = context;
        this.mCurUuid = uuid;
        this.mIsDirectConnect = true;
        this.mOTAVersion = version;
        this.mBleMac = bleMac;
        this.mOTAType = type;

        // A fresh OTAInfo is required before realUpgradeMasterControl, which writes into it. The
        // file is only read after the version info is fetched.
        mOTAInfo = new OTAInfo();
        this.mMasterControlOtaCallback = otaCallback;
        this.mCenterOtaFilePath = otaFilePath;
        // Only the master-control callback stays set for this upgrade.
        this.mOtaCallback= null;

        getFirmwareInfo();
    }

    /**
     *  分包OTA升级门锁版本 新API
     * @param context 上下文
     * @param bleMac 蓝牙mac地址
     * @param uuid 设备uuid
     * @param version 目标版本号
     * @param otaType ota类型
     * @param binUrl bin文件
     * @param digest bin文件摘要
     * @param signature 签名
     * @param otaCallback ota回调
     */
    public void firmwareUpgradeNewApi(Context context, String bleMac, String uuid, String version, int otaType, String binUrl, String digest, String signature, YDBleCallback.OtaCallback otaCallback) {

        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------");

        MyLogger.ddLog(TAG).e("升级门锁  先获取版本信息------------");
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mIsDirectConnect = true;
        this.mOTAVersion = version;
        this.mBleMac = bleMac;
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------ bleMac " +bleMac);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------uuid " +uuid);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------otaType " +otaType);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------digest " +digest);
        MyLogger.ddLog(TAG).e("call api firmwareUpgradeNewApi------------sign " +signature);

        // Both older OTA callbacks are cleared, so only the worker's callback is set for this run.
        this.mMasterControlOtaCallback = null;
        this.mOtaCallback= null;


        // mDeviceId is captured at construction; a value assigned later does not reach this
        // worker.
        mFirmwareUpdateNewApiWorker = new FirmwareUpdateNewApiWorker(this,
                otaCallback,
                mHttpMethod,
                context,
                uuid,
                mDeviceId,
                version,
                otaType,
                binUrl,
                digest,
                signature,
                30
                );

        getFirmwareInfo();
    }

    /**
     * 退出门锁ota模式
     */
    public void quitFirmwareUpgradeMode(Context context, String bleMac, String uuid, YDBleCallback.GeneralCallback quitOtaModeCallback) {
        MyLogger.ddLog(TAG).e("call api cancelMasterControlFirmwareUpgradeNewApi------------");
        MyLogger.ddLog(TAG).e("取消主控ota------------");
        this.mContext = context;
        this.mCurUuid = uuid;
        this.mIsDirectConnect = true;
        this.mBleMac = bleMac;
        this.mQuitOtaModeCallback = quitOtaModeCallback;
        newProtocolSetActionModeAndJudgeGetChallengeCode(38);
    }

    /**
     *  OTA升级智能锁主控
     * @param uuid 设备uuid
     * @param phoneNum 用户绑定时提供的手机号
     * @param otaCallback api回调
     */
    @Deprecated
    public void upgradeMasterControl(Context c, String uuid, String phoneNum, YDBleCallback.OtaCallback otaCallback) {
        MyLogger.ddLog(TAG).e("call api upgradeMasterControl------------");
        this.mContext = c;
        this.mCurUuid = uuid;
        this.mPhoneNum = phoneNum;
        this.mMasterControlOtaCallback = otaCallback;

        setActionMode(26);

        // mDeviceInfoManger is static and must be initialised before this call.
        String mac = mDeviceInfoManger.getAddressByUuid(uuid, phoneNum);

        try {

            // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
            // MAC. The catch below only logs it and never calls the callback.
            mDevice = mBleAdapter.getRemoteDevice(mac);

            // An existing connection is reused. In that case nothing is sent unless the new
            // protocol is on.
            if (mCurGatt != null && mIsConnect) {
                MyLogger.ddLog(TAG).e("syncFingerprintList start connect Gatt, mCurGatt has connected");
                if (mIsUseNewProtocol) {
                    judgeGetChallengeCodeAndSessionKey(26);
                }
            } else {
                MyLogger.ddLog(TAG).e("syncFingerprintList start connect Gatt, mCurGatt is null");
                // autoConnect is false, so this is a direct one-time connection attempt.
                mCurGatt = mDevice.connectGatt(c, false, new MyBluetoothGattCallback());
            }

        } catch (IllegalArgumentException e) {
            MyLogger.ddLog(TAG).e("syncFingerprintList get bluetoothdevice failed");
        }

    }

    /**
     *  向智能锁发送添加指纹命令
     */
    private void sendAddFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendAddFingerPrintCommand------------");

        // This sender alone checks for a missing GATT and reports a connect failure instead of
        // sending.
        if (null == mCurGatt) {

            if (null != mOperateFpCallback) {
                mOperateFpCallback.onProgress(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_FAILED, "连接已断开");
            }

            return;
        }

        if (mIsUseNewProtocol) {
            // The map stays empty; only the action code distinguishes this status command.
            HashMap dataMap = new HashMap<>();
            byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 29, dataMap);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送保存指纹模板命令
     */
    private void sendSaveFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendSaveFingerPrintCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolSaveFpTemplate(mSessionKey, mChallengeCode, 31, mFingerPrintInfo);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送取消添加指纹命令
     */
    private void sendCancelAddFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendCancelAddFingerPrintCommand");

        // Unlike most senders here, this builds and sends without checking mIsUseNewProtocol.
        HashMap dataMap = new HashMap<>();
        byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 30, dataMap);
        commonSendData(sendDataByte);
        MyLogger.ddLog(TAG).e("sendCancelAddFingerPrintCommand mData:" + DingTextUtils.convertToHexStringWithSpace(sendDataByte));
    }

    /**
     *  向智能锁发送完成添加指纹命令
     */
    private void sendFinishAddFingerPrintCommand() {
        MyLogger.ddLog(TAG).e("发送sendFinishAddFingerPrintCommand");
        // Like the cancel command, this always sends, regardless of mIsUseNewProtocol.
        HashMap dataMap = new HashMap<>();
        byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 51, dataMap);
        commonSendData(sendDataByte);
        MyLogger.ddLog(TAG).e("sendFinishAddFingerPrintCommand mData:" + DingTextUtils.convertToHexStringWithSpace(sendDataByte));
    }


    /**
     * 向智能锁发送获取指纹模板信息命令
     */
    private void sendGetFingerPrintTemplateCommand() {
        MyLogger.ddLog(TAG).e("发送sendGetFingerPrintTemplateCommand");

        if (mIsUseNewProtocol) {
            HashMap dataMap = new HashMap<>();
            byte[] sendData = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 47, dataMap);
            MyLogger.ddLog(TAG).e("sendGetFingerPrintTemplateCommand mData:" + DingTextUtils.convertToHexStringWithSpace(sendData));

            commonSendData(sendData);
        }
    }

    /**
     *  向智能锁发送指纹模板信息命令
     */
    private void sendFingerPrintTemplateToLockCommand() {
        MyLogger.ddLog(TAG).e("发送sendFingerPrintTemplateToLockCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintSendService(mSessionKey, mChallengeCode, 49, mFingerPrintInfo);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送指纹原始数据
     */
    private void sendFingerPrintTemplateOriginalToLockCommand(int offset, int length, byte[] orignal) {
        MyLogger.ddLog(TAG).e("发送sendFingerPrintTemplateOriginalToLockCommand" );
        if (mIsUseNewProtocol) {

            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintOriginalSendService(mSessionKey, mChallengeCode, 50, offset, length, mFingerprintTemplateSingleCount, orignal);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  从智能锁获取指纹列表
     */
    private void sendGetFingerPrintListFromLockCommand() {
        MyLogger.ddLog(TAG).e("sendGetFingerPrintListFromLockCommand");

        if (mIsUseNewProtocol) {
            HashMap dataMap = new HashMap<>();
            byte[] sendDataByte = BleStack.constructNewProtocolSetDeviceStatus(mSessionKey, mChallengeCode, 32, dataMap);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送删除指纹命令
     */
    private void sendDeleteFingerPrintCommand(int fingerPrintId) {
        MyLogger.ddLog(TAG).e("发送sendDeleteFingerPrintCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolFingerPrintDeleteService(fingerPrintId, mSessionKey, mChallengeCode);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送更新指纹命令
     *
     * @param type 指纹操作类型, 0x04 为删除
     */
    private void sendUpdateFpCommand(FingerPrintInfo fingerPrintInfo, int type) {
        MyLogger.ddLog(TAG).e("sendUpdateFpCommand pwdId: " + fingerPrintInfo.getId() + " type:" + type);
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolUpdateFp(mSessionKey, mChallengeCode, fingerPrintInfo, type);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  向智能锁发送删除蓝牙钥匙
     */
    private void sendDeleteBleKeyCommand() {
        MyLogger.ddLog(TAG).e("sendDeleteBleKeyCommand");
        if (mIsUseNewProtocol) {
            byte[] sendDataByte = BleStack.constructNewProtocolBLEDeleteService(mBleKeyId, mSessionKey, mChallengeCode);
            commonSendData(sendDataByte);
        }
    }

    /**
     *  中心OTA升级发送数据长度
     */
    private void sendMasterControlOtaCommand() {

        if (mIsUseNewProtocol) {

            HashMap dataMap = new HashMap<>();
            // The CRC goes out as a short and the length as an int. The length must match the
            // number of bytes later sent in chunks.
            dataMap.put(62, BytesUtilsBE.shortBytes(mOTAInfo.getData_crc()));
            dataMap.put(63, BytesUtilsBE.intBytes(mOTAInfo.getData_length()));

            MyLogger.ddLog(TAG).e("sendMasterControlOtaCommand crc: " + mOTAInfo.getData_crc() + ", length: " + mOTAInfo.getData_length());

            MyLogger.ddLog(TAG).e("向锁发送进入主控OTA模式命令");
            MyLogger.ddLog(TAG).e("OTAType = " + mOTAType);
            // The type and version set by upgradeMasterControl are sent here, together with the
            // CRC and length map.
            byte[] sendDataByte = BleStack.constructNewProtocolSetOTAStatus(mSessionKey, mChallengeCode, 24, mOTAType, mOTAVersion, dataMap);
            commonSendData(sendDataByte);

        }

    }


}
