/*
 * Drives one server-led pass-through session with a lock. start fetches a command, decodes it from
 * Base64 and sends it to the lock through the manager. The lock's reply goes to handleLockRsp,
 * which uploads it, sends the server's follow-up commands at 50 ms spacing and fetches the next
 * command, repeating until the server reports an error. Fingerprint template commands first
 * download a template file, then feed it to the lock in chunks on request. isFinish, set by
 * onError and onSuccess, makes late callbacks return early, and both of those detach the worker
 * from the manager.
 */
package com.norbetro.ydbleapi.manager;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.GetPassThroughCmdRsp;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResult;
import com.norbetro.ydbleapi.bean.UploadPassThroughCmdResultRsp;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.security.Base64;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.util.DingTextUtils;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MainTaskExecutor;
import com.norbetro.ydbleapi.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

class PassThroughWorker {

    private static final String TAG = PassThroughWorker.class.getSimpleName();
    //记下弄到第几个了，会递增
    private int handleCompleteCmdCount = 0;
    //记下当前表达工作的id方便后续上传数据
    private int mWorkingServerCmdId;

    private YDBleManager manager;
    private String deviceId;
    private String mSessionKey;
    private String mChallengeCode;

    private YDBleCallback.OperatePassThoughtCmdCallback actionListener;

    /**
     * Set by onError or onSuccess and never cleared; every network, timer and handler callback
     * checks it so nothing runs after the session ends.
     */
    private boolean isFinish = false;

    //是否需要把锁的响应上报给服务器
    private boolean shouldPassRsp2Server = true;

    /**
     * Only stores its arguments; nothing is requested until start is called.
     */
    public PassThroughWorker(YDBleManager manager, String deviceId, String sessionKey, String challengeCode, YDBleCallback.OperatePassThoughtCmdCallback
            actionListener) {
        this.manager = manager;
        this.deviceId = deviceId;
        mSessionKey = sessionKey;
        mChallengeCode = challengeCode;
        this.actionListener = actionListener;
    }

    /**
     * Later server requests and lock frames read these fields when they are built, so new values
     * apply from the next request onward.
     */
    public void updateSecret(String sessionKey, String challengeCode) {
        this.mSessionKey = sessionKey;
        this.mChallengeCode = challengeCode;
    }

    //协助做指纹的工作
    private PassThroughFpHelper passThroughFpHelper;

    public void start() {
        //去把最新的指令拿过来
        getNextCommand();
    }


    private void getNextCommand() {
        MyLogger.ddLog(TAG).e("getNextCommand mChallengeCode: " + mChallengeCode);

        // Each callback checks isFinish first because the session may have ended while the request
        // was pending.
        HttpManager.getPassThroughCmd(deviceId, mChallengeCode, new HttpInterface.NetCallback<GetPassThroughCmdRsp>() {

            @Override
            public void onSuccess(GetPassThroughCmdRsp result) {
                if (isFinish) {
                    return;
                }
                MyLogger.ddLog(TAG).e("getNextCommand onSuccess:" + result);
                // A missing result or an empty raw field ends the session with -1; otherwise the
                // command id is saved so handleLockRsp can tag its upload.
                if (result != null && !TextUtils.isEmpty(result.getRaw())) {
                    //记录下一会让锁回响应包使用
                    mWorkingServerCmdId = result.getId();
                    byte[] rawBytes = Base64.decode(result.getRaw().getBytes());
                    //指纹模板指令需要先下载模板
                    if ("fp_temp_meta".equals(result.getOp())) {
                        // A template command without op_args or a foreign_key cannot be downloaded
                        // and ends the session.
                        if (result.getOp_args() == null || TextUtils.isEmpty(result.getOp_args().foreign_key)) {
                            PassThroughWorker.this.onError(-1, "服务器数据异常");
                        } else {
                            downloadFpTemplate(result.getOp_args().foreign_key, rawBytes);
                        }
                    } else {
                        //其他指令直接透传给锁
                        MyLogger.ddLog(TAG).e("getNextCommand rawBytes " + result.getRaw());
                        // The loop continues only when the lock's reply is passed to
                        // handleLockRsp.
                        manager.sendPassThroughData(rawBytes, 0);
                    }
                } else {
                    PassThroughWorker.this.onError(-1, "服务器数据异常");
                }
            }

            @Override
            public void onError(int code, String message) {
                if (isFinish) {
                    return;
                }
                MyLogger.ddLog(TAG).e("getNextCommand onError " + message);
                //有的没有指令的情况是没有指令直接返回错误
                if (code == 5313) {
                    // Code 5313 closes the whole session through onSuccess rather than onError, so
                    // the listener sees a completed run.
                    PassThroughWorker.this.onSuccess("下发透传指令成功");
                } else {
                    PassThroughWorker.this.onError(code, message);
                }
            }

            @Override
            public void onWrong(int code, String message) {
                if (isFinish) {
                    return;
                }
                MyLogger.ddLog(TAG).e("getNextCommand onWrong " + message);
                // onWrong always reports -1 with the server's message.
                PassThroughWorker.this.onError(-1, message);
            }
        });
    }

    private void downloadFpTemplate(String key, final byte[] rawBytes) {

        // On success the result string is the local path of the downloaded template file.
        HttpManager.downloadFp(manager.mContext, deviceId, key, new HttpInterface.NetCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (isFinish) {
                    return;
                }
                MyLogger.ddLog(TAG).e("downloadFpTemplate onSuccess path: " + result);
                passThroughFpHelper = new PassThroughFpHelper();
                // The whole template is read into memory, and its length bounds every chunk
                // offset.
                passThroughFpHelper.templateData = FileUtils.fileToBytes(result);
                passThroughFpHelper.mFpTemplateTotalLength = passThroughFpHelper.templateData.length;
                MyLogger.ddLog(TAG).e("downloadFpTemplate onSuccess templateData length: " + passThroughFpHelper.mFpTemplateTotalLength);
                //从后台下载指纹模版的时候我不需要回调服务器
                shouldPassRsp2Server = false;
                // The original template command is sent only after the data is ready, so the
                // lock's chunk requests reaching handleRequestFpTemplateData find a helper to
                // serve them.
                manager.sendPassThroughData(rawBytes, 0);
            }

            @Override
            public void onError(int code, String message) {
                if (isFinish) {
                    return;
                }
                MyLogger.ddLog(TAG).e("downloadFpTemplate onError " + message);
                // Both failure kinds end the session with 6034, keeping the HTTP code in the
                // message, e.g. 404-Not Found.
                PassThroughWorker.this.onError(6034, code + "-" + message);
            }

            @Override
            public void onWrong(int code, String message) {
                if (isFinish) {
                    return;
                }
                MyLogger.ddLog(TAG).e("downloadFpTemplate onWrong " + message);
                PassThroughWorker.this.onError(6034, code + "-" + message);
            }
        });
    }

    /**
     * Only errorCode 1000 counts as success. Step 1006 triggers the save command, and step 1007
     * uploads the lock's reply, which continues the command loop; other steps with 1000 are
     * ignored. Any other error code uploads the reply and then ends the session with 6019. Because
     * onError sets isFinish right after the upload starts, that upload's answer is dropped.
     */
    public void handleFpEnrollStatus(final BleCommand cmd, int errorCode, int mStepNum, int mTotalCount, int
            mCurrentCount) {
        MyLogger.ddLog(TAG).e("addFp errorCode:" + errorCode + ", mStepNum:" + mStepNum + ", mTotalCount:" + mTotalCount + ", mCurrentCount:" +
                mCurrentCount);

        if (errorCode == 1000) {
            if (mStepNum == 1006) {
                MyLogger.ddLog(TAG).d("---下载指纹模板到门锁成功");
                if (passThroughFpHelper != null) {
                    passThroughFpHelper.sendSaveFingerPrintCommand();
                }
            } else if (mStepNum == 1007) {
                //门锁添加到本地库成功,应该发送成功
                handleLockRsp(cmd.originData);
                MyLogger.ddLog(TAG).d("---门锁保存指纹模板成功");
            }
        } else {
            //返回错误
            handleLockRsp(cmd.originData);
            onError(6019, "添加指纹失败");
            MyLogger.ddLog(TAG).d("---发送添加指纹失败" + errorCode);
        }
    }

    /**
     * Records where to start, the chunk size and how many chunks to send, then restarts the
     * helper's handler loop. Returns false and ends the session when no template was downloaded.
     */
    public boolean handleRequestFpTemplateData(int offset, int eachPackageSize, int packageParam) {
        MyLogger.ddLog(TAG).e("handleRequestFpTemplateData");
        if (passThroughFpHelper == null) {
            onError(-1, "处理指纹下发模板数据有异常");
            return false;
        }

        passThroughFpHelper.mFpTemplateOffset = offset;
        passThroughFpHelper.mFingerprintTemplateSingleLength = eachPackageSize;
        passThroughFpHelper.mFingerprintTemplateSingleCount = packageParam;
        // Removing pending messages first keeps a new request from running alongside a chunk timer
        // left by the previous one.
        passThroughFpHelper.mHandler.removeMessages(0);
        passThroughFpHelper.mHandler.sendEmptyMessageDelayed(0, 0);
        return true;
    }


    /**
     * 将锁的响应上传给服务器，并把服务器返回的指令发给锁
     *
     * @param data 锁的响应数据
     * @return 是否成功发起上传
     */
    public boolean handleLockRsp(byte[] data) {
        try {
            MyLogger.ddLog(TAG).e("handleLockRsp 需要给锁回响应" + DingTextUtils.convertToHexStringWithSpace(data));
            MyLogger.ddLog(TAG).e("handleLockRsp mChallengeCode" + mChallengeCode);
            // The reply is uploaded as Base64 together with the saved command id and the current
            // challenge code.
            String rawBase64 = Base64.encode(data, "utf-8");
            HttpManager.uploadPassThroughCmdRsp(deviceId, mWorkingServerCmdId, mChallengeCode, rawBase64, new HttpInterface.NetCallback
                    <UploadPassThroughCmdResultRsp>() {

                @Override
                public void onSuccess(UploadPassThroughCmdResultRsp result) {
                    if (isFinish) {
                        return;
                    }
                    // Counts successful uploads; the count is the progress value passed to the
                    // listener.
                    handleCompleteCmdCount++;
                    if (actionListener != null) {
                        // A null response is replaced by one with an empty list, so the listener
                        // always receives a serialized object rather than null.
                        if (result == null) {
                            UploadPassThroughCmdResultRsp tmp = new UploadPassThroughCmdResultRsp();
                            List<UploadPassThroughCmdResult> tmpList = new ArrayList<>();
                            tmp.setResult(tmpList);
                            result = tmp;
                        }
                        MyLogger.ddLog(TAG).e("handleLockRsp onProgress count: " + handleCompleteCmdCount);
                        String tmpResult = new Gson().toJson(result);
                        MyLogger.ddLog(TAG).e("handleLockRsp onProgress decodeResult:" + tmpResult);
                        //任务不完成，只是告知进度
                        actionListener.onProgress(handleCompleteCmdCount, tmpResult);
                    }
                    MyLogger.ddLog(TAG).e("handleLockRsp result" + result);
                    //继续给锁发指令出去
                    int delay = 0;
                    // Each non-empty raw entry is sent 50 ms after the previous one, and empty
                    // entries are skipped without adding delay. With three entries they go at 0,
                    // 50 and 100 ms and delay ends at 150, so the next fetch is scheduled 150 ms
                    // later, after the last send.
                    if (result != null && result.getResult() != null && result.getResult().size() > 0) {
                        for (UploadPassThroughCmdResult rawResult : result.getResult()) {
                            MyLogger.ddLog(TAG).e("handleLockRsp 需要给锁回响应 " + rawResult);
                            if (TextUtils.isEmpty(rawResult.getRaw())) {
                                continue;
                            }
                            byte[] rawBytes = Base64.decode(rawResult.getRaw().getBytes());
                            manager.sendPassThroughData(rawBytes, delay);
                            //每个包发送延时50ms
                            delay += 50;
                        }
                    }
                    MyLogger.ddLog(TAG).e("handleLockRsp delay: " + delay);
                    // A null listener here means no one is waiting, so no further command is
                    // fetched.
                    if (actionListener == null) {
                        MyLogger.ddLog(TAG).e("handleLockRsp actionListener 为空了不用获取下个cmd");
                        return;
                    }
                    //发完之后继续拉取下一条指令
                    if (delay > 0) {
                        // The scheduled fetch rechecks isFinish, since the session may end during
                        // the wait.
                        MainTaskExecutor.scheduleTaskOnUiThread(delay, new Runnable() {
                            @Override
                            public void run() {
                                if (isFinish) {
                                    return;
                                }
                                getNextCommand();
                            }
                        });
                    } else {
                        getNextCommand();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (isFinish) {
                        return;
                    }
                    PassThroughWorker.this.onError(code, message);
                }

                @Override
                public void onWrong(int code, String message) {
                    if (isFinish) {
                        return;
                    }
                    PassThroughWorker.this.onError(-1, message);
                }
            });
            return true;
        } catch (Exception e) {
            // Any exception while encoding or starting the upload ends the session with -1 and
            // returns false.
            e.printStackTrace();
            onError(-1, "处理响应有异常");
            return false;
        }
    }

    /**
     * Ends the session: sets isFinish, notifies the listener once by clearing it afterwards,
     * resets the command id, cancels any pending template chunk and detaches the worker from the
     * manager.
     */
    public void onError(int code, String message) {
        isFinish = true;
        if (actionListener != null) {
            MyLogger.ddLog(TAG).e("callback onError " + message);
            actionListener.onError(code, message);
            actionListener = null;
        }
        mWorkingServerCmdId = 0;
        if (passThroughFpHelper != null) {
            //删除所有等待处理的事件
            passThroughFpHelper.mHandler.removeMessages(0);
            passThroughFpHelper = null;
        }
        manager.mPassThroughWorker = null;
    }

    /**
     * Same teardown as onError, but reports success with the given values.
     */
    public void onSuccess(Object... result) {
        isFinish = true;
        if (actionListener != null) {
            MyLogger.ddLog(TAG).e("callback onSuccess ");
            actionListener.onSuccess(result);
            actionListener = null;
        }
        mWorkingServerCmdId = 0;
        if (passThroughFpHelper != null) {
            //删除所有等待处理的事件
            passThroughFpHelper.mHandler.removeMessages(0);
            passThroughFpHelper = null;
        }
        manager.mPassThroughWorker = null;
    }

    /**
     * False from a successful template download until sendSaveFingerPrintCommand runs; true at all
     * other times.
     */
    public boolean shouldPassRsp2Server() {
        return shouldPassRsp2Server;
    }

    /**
     * Holds the downloaded template and the transfer cursor; onError or onSuccess drops it when
     * the session ends.
     */
    private class PassThroughFpHelper {
        //目前一个包长度
        private int mFingerprintTemplateSingleLength = 0;
        //目前还需要几个包传送完成
        private int mFingerprintTemplateSingleCount = 0;
        //发送到哪一个了
        private int mFpTemplateOffset;
        //总长度
        private int mFpTemplateTotalLength;
        //所有的指纹数据
        private byte[] templateData;

        /**
         * Created without a Looper argument, so it runs on the thread that constructs the helper.
         * Each message sends one chunk and lowers the remaining count. The send schedules the next
         * message 300 ms later, so chunks keep flowing until the count reaches zero or the data
         * runs out.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinish) {
                    return;
                }
                if (mFingerprintTemplateSingleCount > 0) {
                    // The count is decremented after the send, so the frame carries a remaining
                    // count that still includes this chunk.
                    sendSingleFPTemplateData(mFingerprintTemplateSingleLength);
                    mFingerprintTemplateSingleCount--;
                }
            }
        };

        private void sendSingleFPTemplateData(int singleSize) {
            // With total 1000 and chunk 128: at offset 800 the remainder is 200, so a full
            // 128-byte chunk goes and the offset moves to 928. Next the remainder is 72 and count
            // is 0, so the last 72 bytes go and the offset reaches 1000. Then the remainder is 0,
            // nothing is sent and no further message is scheduled.
            int condition = mFpTemplateTotalLength - mFpTemplateOffset;
            MyLogger.ddLog(TAG).e("sendSingleFPTemplateData mFpTemplateTotalLength:" + mFpTemplateTotalLength + ", mFpTemplateOffset:" + mFpTemplateOffset + ", " +
                    "condition:" + condition);
            if (condition > 0) {
                int count = condition / singleSize;
                if (count <= 0) {
                    if (count != 0) {
                        return;
                    }
                    //剩余不足一个包，发送剩余部分
                    singleSize = condition;
                }
                byte[] data = new byte[singleSize];
                // The offset advances only after the frame has been handed to the manager.
                System.arraycopy(templateData, mFpTemplateOffset, data, 0, singleSize);
                sendFingerPrintTemplateOriginalToLockCommand(mFpTemplateOffset, singleSize, data);
                mFpTemplateOffset += singleSize;
                //发送完毕延时
                mHandler.sendEmptyMessageDelayed(0, 300);
            }
        }


        private void sendFingerPrintTemplateOriginalToLockCommand(int offset, int length, byte[] data) {
            MyLogger.ddLog(TAG).e("发送 sendFingerPrintTemplateOriginalToLockCommand");
            // The frame is built with the current session key and challenge code, so values from
            // updateSecret apply to the next chunk.
            byte[] finalData = BleStack.constructNewProtocolFingerPrintOriginalSendService(mSessionKey, mChallengeCode, 50,
                    offset, length, mFingerprintTemplateSingleCount, data);
            manager.commonSendData(finalData);
        }

        private void sendSaveFingerPrintCommand() {
            MyLogger.ddLog(TAG).e("发送 sendSaveFingerPrintCommand");
            byte[] finalData = BleStack.constructNewProtocolSaveFpTemplate(mSessionKey, mChallengeCode,
                    31);
            //发送命令时候应回调服务器
            shouldPassRsp2Server = true;
            manager.commonSendData(finalData);
        }
    }


}
