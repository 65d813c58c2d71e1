package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;

import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.StackL2;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MainTaskExecutor;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One firmware upgrade through the new API (action mode 37). Once the lock's version is read and
 * differs from the target, the firmware is downloaded from binUrl and the lock is asked to verify
 * it (OTA command 84, step 1301, with length, CRC, digest and signature). When the lock accepts it,
 * it either asks for the firmware over the lock protocol (its answer names a chunk length, tag 57)
 * and gets one chunk per ack, or restarts into its DFU bootloader, which the Nordic DFU service
 * then feeds. Step 1302 reports the lock's final result; step 1304 leaves OTA mode.
 */
class FirmwareUpdateNewApiWorker {
    private static final String TAG = FirmwareUpdateNewApiWorker.class.getSimpleName();
    static final int ACTION_OTA = 84, TAG_STEP = 223, TAG_DIGEST = 224, TAG_SIGNATURE = 225;
    static final int STEP_VERIFY = 1301, STEP_RESULT = 1302, STEP_QUIT = 1304, RESULT_OK = 1000;

    private final YDBleManager manager;
    private final YDBleCallback.OtaCallback callback;
    private final Context context;
    private final String version;
    private final int otaType;
    private final String binUrl;
    private final String digest;
    private final String signature;
    /** Milliseconds between an ack and the next chunk. */
    private final int sendInterval;

    private String filePath;
    private byte[] data;
    private String sessionKey;
    private String challengeCode;
    private int offset;
    private int chunkLength;
    private boolean checkOKBeforeDfu;
    private boolean isOTASendingData;
    private boolean finished;

    FirmwareUpdateNewApiWorker(YDBleManager manager, YDBleCallback.OtaCallback callback, HttpMethod httpMethod, Context context,
                               String uuid, String deviceId, String version, int otaType, String binUrl, String digest,
                               String signature, int sendInterval) {
        this.manager = manager;
        this.callback = callback;
        this.context = context;
        this.version = version;
        this.otaType = otaType;
        this.binUrl = binUrl;
        this.digest = digest;
        this.signature = signature;
        this.sendInterval = sendInterval;
    }

    /** Leaving OTA mode ends the running upgrade: its worker leaves the manager. */
    static void sendQuitOtaMode(YDBleManager manager, String sessionKey, String challengeCode) {
        manager.mFirmwareUpdateNewApiWorker = null;
        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(TAG_STEP, BytesUtilsBE.shortBytes(STEP_QUIT));
        manager.commonSendData(BleStack.constructNewProtocolSetDeviceStatus(sessionKey, challengeCode, ACTION_OTA, map));
    }

    /** The lock's versions are read: done if it runs the target already, else download and verify. */
    void checkVersion(String appVersion, String zigbeeVersion, String hardwareVersion, String protocolVersion,
                      String bleVersion, String fpVersion, NBInfo nbInfo) {
        if (version != null && version.equals(appVersion)) {
            finish(RESULT_OK, "门锁已是目标版本");
            return;
        }
        new OkHttpClient().newCall(new Request.Builder().url(binUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainTaskExecutor.runTaskOnUiThread(() -> onError(-1, "固件下载失败"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final byte[] body = response.isSuccessful() ? response.body().bytes() : null;
                response.close();
                MainTaskExecutor.runTaskOnUiThread(() -> onDownloaded(body));
            }
        });
    }

    private void onDownloaded(byte[] body) {
        if (body == null || body.length == 0) {
            onError(-1, "固件下载失败");
            return;
        }
        filePath = FileUtils.getDirPath(context, "/ota/") + "firmware.zip";
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            out.write(body);
        } catch (IOException e) {
            onError(-1, "固件保存失败");
            return;
        }
        data = body;
        manager.newProtocolSetActionModeAndJudgeGetChallengeCode(37);
    }

    /** Asks the lock to verify the firmware; keeps the session for the chunks that may follow. */
    void sendOtaVerify(String sessionKey, String challengeCode) {
        this.sessionKey = sessionKey;
        this.challengeCode = challengeCode;
        HashMap<Integer, byte[]> map = new HashMap<>();
        map.put(TAG_STEP, BytesUtilsBE.shortBytes(STEP_VERIFY));
        map.put(StackL2.K_CRC, BytesUtilsBE.shortBytes(FileUtils.getFileCrc(filePath)));
        map.put(StackL2.K_TOTAL_LENGTH, BytesUtilsBE.intBytes(data.length));
        map.put(TAG_DIGEST, String.valueOf(digest).getBytes());
        map.put(TAG_SIGNATURE, String.valueOf(signature).getBytes());
        manager.commonSendData(BleStack.constructNewProtocolSetOTAStatus(sessionKey, challengeCode, ACTION_OTA, otaType, version, map));
    }

    /** A decrypted reply (command 84) of the lock. */
    void handleDeviceRsp(HashMap map) {
        if (!(map.get(TAG_STEP) instanceof byte[]) || !(map.get(1) instanceof byte[])) {
            return;
        }
        byte[] step = (byte[]) map.get(TAG_STEP);
        byte[] error = (byte[]) map.get(1);
        int code = error.length > 1 ? BytesUtilsBE.getShort(error[0], error[1]) : -1;
        int stepCode = step.length > 1 ? BytesUtilsBE.getShort(step[0], step[1]) : -1;
        MyLogger.ddLog(TAG).e("ota step " + stepCode + " code " + code);
        if (stepCode == STEP_VERIFY) {
            if (code != RESULT_OK) {
                onError(code, "固件校验失败");
            } else if (map.get(StackL2.K_LENGTH) instanceof byte[]) {
                checkOKBeforeDfu = true;
                byte[] length = (byte[]) map.get(StackL2.K_LENGTH);
                chunkLength = BytesUtilsBE.getShort(length[0], length[1]);
                offset = map.get(StackL2.K_OFFSET) instanceof byte[] ? BytesUtilsBE.byteInt((byte[]) map.get(StackL2.K_OFFSET)) : 0;
                isOTASendingData = true;
                loopSendSingleMasterControlOtaData();
            } else {
                checkOKBeforeDfu = true;
                manager.startDfuConnectAddress();
            }
        } else if (stepCode == STEP_RESULT) {
            isOTASendingData = false;
            finish(code, code == RESULT_OK ? "升级成功" : "升级失败");
        }
    }

    /** Sends the next chunk, sendInterval ms from now; stops once the whole firmware is sent. */
    void loopSendSingleMasterControlOtaData() {
        if (offset >= data.length || chunkLength <= 0) {
            isOTASendingData = false;
            return;
        }
        int length = Math.min(chunkLength, data.length - offset);
        byte[] chunk = new byte[length];
        System.arraycopy(data, offset, chunk, 0, length);
        int left = (data.length - offset - 1) / chunkLength;
        final byte[] frame = BleStack.constructNewProtocolFingerPrintOriginalSendService(sessionKey, challengeCode,
                ACTION_OTA, offset, length, left, chunk);
        offset += length;
        callback.onProgress(offset * 100 / data.length);
        MainTaskExecutor.scheduleTaskOnUiThread(sendInterval, () -> manager.commonSendData(frame));
    }

    /** The lock restarted into its bootloader as device: the Nordic DFU service sends it the firmware. */
    void startDfuSendOta(BluetoothDevice device) {
        DfuServiceListenerHelper.registerProgressListener(context, new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int parts) {
                callback.onProgress(percent);
            }

            @Override
            public void onDfuCompleted(String address) {
                DfuServiceListenerHelper.unregisterProgressListener(context, this);
                finish(RESULT_OK, "升级成功");
            }

            @Override
            public void onError(String address, int error, int errorType, String message) {
                DfuServiceListenerHelper.unregisterProgressListener(context, this);
                FirmwareUpdateNewApiWorker.this.onError(error, message);
            }
        });
        File file = new File(filePath);
        new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setDisableNotification(true)
                .setKeepBond(false)
                .setZip(Uri.fromFile(file), file.getAbsolutePath())
                .start(context, DfuService.class);
    }

    boolean isCheckOKBeforeDfu() {
        return checkOKBeforeDfu;
    }

    boolean isOTASendingData() {
        return isOTASendingData;
    }

    void onError(int code, String msg) {
        finish(code, msg);
    }

    /** Reports the upgrade's end once; the worker then leaves the manager. */
    private void finish(int code, String msg) {
        if (finished) {
            return;
        }
        finished = true;
        isOTASendingData = false;
        if (manager.mFirmwareUpdateNewApiWorker == this) {
            manager.mFirmwareUpdateNewApiWorker = null;
        }
        if (code == RESULT_OK) {
            callback.onSuccess(0, msg);
        } else {
            callback.onError(code, msg);
        }
    }
}
