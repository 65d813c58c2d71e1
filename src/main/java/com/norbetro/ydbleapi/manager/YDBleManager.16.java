package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class YDBleManager implements BluetoothAdapter.LeScanCallback {
    /**
     * Static, so one HttpMethod is shared by every YDBleManager instance.
     */
    private static HttpMethod mHttpMethod = new HttpMethod();

    FirmwareUpdateNewApiWorker mFirmwareUpdateNewApiWorker;
    PassThroughWorker mPassThroughWorker;

    private String TAG = YDBleManager.class.getSimpleName();
    private BluetoothAdapter mBleAdapter = null;
    private BluetoothGatt mCurGatt = null;
    public Context mContext = null;
    public String mDeviceId = "";

    private YDBleCallback.BindLockCallback mBindMethodCallback = null;
    private YDBleCallback.GeneralCallback mGeneralCallback = null;
    private YDBleCallback.OperatePwdCallback mOperatePwdCallback = null;
    private YDBleCallback.HistoryCallback mHistoryCallback = null;
    private YDBleCallback.GeneralCallback mBatteryCallback = null;
    private YDBleCallback.OtaCallback mOtaCallback = null;
    private YDBleCallback.GeneralCallback mConnectCallback = null;
    private YDBleCallback.GeneralCallback mSeverTimeCallback = null;
    private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
    private YDBleCallback.OtaCallback mMasterControlOtaCallback = null;
    private YDBleCallback.GeneralCallback mQuitOtaModeCallback = null;
    private YDBleCallback.GeneralCallback mOfflineUnlockCallback = null;
    private YDBleCallback.GeneralCallback mUpdateBleKeysCallback = null;
    private YDBleCallback.GeneralCallback mSyncLockVersionCallback = null;
    private YDBleCallback.GeneralCallback mConfigCallback = null;
    private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;
    private String mBleMac;

    /**
     * Selects which listener receives connection success, failure and disconnect events. It must
     * be set before connecting, or events go to the wrong callback.
     */
    private int mActionMode = 0;
    private String mCurUuid = "";
    private String mLockModel = "";
    private LockConfigInfo mLockConfig;
    private boolean mNotScanConnect; //是否直接连接不扫描
    private boolean mIsUseNewProtocol;

    private int mConnectTimes = 0;
    private int mConnectTimes2 = 0;
    private boolean mOpenLockIsSuccess = false;
    private boolean mIsGetPasswordFromServer;
    private boolean mIsConnect;
    private BluetoothDevice mBluetoothDevice = null;
    private boolean mIsGettingTemplate;
    private int mMasterControlOtaStatus;
    private boolean mGetLockVersionCallBackFail;
    private boolean mBleOtaDisconnect;

    /**
     * Reports a successful connection only for the modes listed. Other modes get no stage callback
     * here. In modes 1 and 18 the pending messages 104 and 105 are removed; mode 17 removes only
     * 104.
     */
    private void callBackConnectDeviceSuccess() {
        if (mActionMode == 4 ||
                mActionMode == 5 ||
                mActionMode == 20 ||
                mActionMode == 3) {
            if (mOperatePwdCallback != null) {
                mOperatePwdCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }
        if (mActionMode == 6) {
            if (mHistoryCallback != null) {
                mHistoryCallback.onStage(Constants.YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS, "连接设备成功");
            }
        }
        if (mActionMode == 1
                || mActionMode == 18) {
            mHandler.removeMessages(104);
            mHandler.removeMessages(105);
        }
        if (mActionMode == 17) {
            if (mConnectCallback != null) {
                MyLogger.ddLog(TAG).e("连接成功！！！");
                mConnectCallback.onSuccess();
            }
            mHandler.removeMessages(104);
        }
    }

    /**
     * Routes a connection failure or disconnect to the listener of the current mActionMode. At
     * most one branch runs. Modes not listed fall back to mGeneralCallback, and a null listener
     * drops the report silently.
     */
    private void callbackDisconnectOrConnectFail(final int errorCode) {
        MyLogger.ddLog(TAG).e("callbackDisconnectOrConnectFail, mActionMode: "
                + mActionMode + " errorCode: " + errorCode);
        String errMsg = "连接设备失败";
        // A disconnect and a failed connect reach the same listeners and differ only in this
        // message.
        if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
            errMsg = "连接已断开";
        }

        //回调给app层
        if (mActionMode == 7) {
            MyLogger.ddLog(TAG).e("无网关绑定失败");
            if (mBindMethodCallback != null) {
                mBindMethodCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 3) {
            MyLogger.ddLog(TAG).e("同步密码失败");
            if (mOperatePwdCallback != null) {
                //连接设备失败的错误码要直接返回给app层
                mOperatePwdCallback.onError(errorCode, errMsg);

                //主动同步密码的操作，连接设备失败后回调
                if (mIsGetPasswordFromServer) {
                    mIsGetPasswordFromServer = false;
                    getPasswordsFromServerWithoutUpdate(mContext, mCurUuid, mOperatePwdCallback);
                }
            }
        } else if (mActionMode == 6) {
            MyLogger.ddLog(TAG).e("同步历史记录失败");
            if (mHistoryCallback != null) {
                mHistoryCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 12) {
            MyLogger.ddLog(TAG).e("暗绑失败");
            if (mBindMethodCallback != null) {
                if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT) {
                    final String finalErrMsg = errMsg;
                    // Only a disconnect in mode 12 delays the error by 5000 ms; every other error
                    // code is reported at once.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mBindMethodCallback.onError(errorCode, finalErrMsg);
                        }
                    }, 5000);
                } else {
                    mBindMethodCallback.onError(errorCode, errMsg);
                }
            }
        } else if (mActionMode == 13) {
            MyLogger.ddLog(TAG).e("OTA失败");
            // OTA errors are not reported while mBleOtaDisconnect is set.
            if (mOtaCallback != null && !mBleOtaDisconnect) {
                mOtaCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 1) {
            MyLogger.ddLog(TAG).e("开锁失败");
            MyLogger.ddLog(TAG).e("mIsConnect = "+ mIsConnect + "   mGeneralCallback = "+ (mGeneralCallback != null));
            if (mGeneralCallback != null) {
                mGeneralCallback.onError(errorCode, errMsg);
                // The callback is cleared after reporting, so a later disconnect during the same
                // unlock does not report to it a second time.
                mGeneralCallback = null;
            }
            // The connection log is only sent when the link drops before the unlock succeeded. The
            // counters are reset only when the upload succeeds, so failed uploads keep the counts
            // for the next attempt.
            if (errorCode == Constants.YD_BLE_PROGRESS_CODE_DISCONNETCT && !mOpenLockIsSuccess) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.ddLog(TAG).i("connectionLog - 连接已断开  -  actionMode = 1");
                        mHttpMethod.connectionLog(mContext, mCurUuid, 3, mConnectTimes2, 0, "连接门锁失败", new HttpInterface.GeneralCallback() {
                            @Override
                            public void onSuccess(Object... mArgs) {
                                //清除记录
                                mConnectTimes = 0;
                                mConnectTimes2 = 0;
                                Log.i("connectionLog","连接已断开 -- onSuccess -  actionMode = 1");
                            }

                            @Override
                            public void onError(int mCode, String mResult) {
                                Log.i("connectionLog","连接已断开 -- onError "+mCode +" "+ mResult+" -  actionMode = 1");
                            }

                            @Override
                            public void onWrong(String mMsg) {
                                Log.i("connectionLog","连接已断开 -- onWrong -  actionMode = 1");
                            }
                        });
                    }
                });
            }
        }
        else if (mActionMode == 17) {
            MyLogger.ddLog(TAG).e("连接设备失败");
            if (mConnectCallback != null) {
                mConnectCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 11) {
            MyLogger.ddLog(TAG).e("获取电量失败");
            if (mBatteryCallback != null) {
                mBatteryCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 19) {
            MyLogger.ddLog(TAG).e("同步时间失败");
            if (mSeverTimeCallback != null) {
                mSeverTimeCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 21) {
            if (mOperateFpCallback != null && mIsGettingTemplate) {
                MyLogger.ddLog(TAG).e("添加指纹，下发模板失败");
                mOperateFpCallback.onError(errorCode, errMsg);
                // The template flag is cleared once reported, so the next failure in mode 21 takes
                // the plain "添加指纹失败" branch.
                mIsGettingTemplate = false;
            } else if (mOperateFpCallback != null) {
                MyLogger.ddLog(TAG).e("添加指纹失败");
                mOperateFpCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 26 && mMasterControlOtaStatus != 3) {
            MyLogger.ddLog(TAG).e("升级主控失败");
            if (mMasterControlOtaCallback != null) {
                mMasterControlOtaCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 37) {
            // The new-API OTA worker only gets the error when its pre-DFU check has not passed.
            if (mFirmwareUpdateNewApiWorker != null && !mFirmwareUpdateNewApiWorker.isCheckOKBeforeDfu()) {
                MyLogger.ddLog(TAG).e("新ota失败");
                mFirmwareUpdateNewApiWorker.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 38) {
            if (mQuitOtaModeCallback != null) {
                mQuitOtaModeCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 5 || mActionMode == 4 || mActionMode == 20) {
            MyLogger.ddLog(TAG).e("密码操作失败");
            if (mOperatePwdCallback != null) {
                mOperatePwdCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 24) {
            MyLogger.ddLog(TAG).e("更新指纹失败");
            if (mOperateFpCallback != null) {
                mOperateFpCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 29) {
            MyLogger.ddLog(TAG).e("获取电量失败");
            if (mBatteryCallback != null) {
                mBatteryCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 30) {
            MyLogger.ddLog(TAG).e("更新蓝牙钥匙失败");
            if (mUpdateBleKeysCallback != null) {
                mUpdateBleKeysCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 15) {
            MyLogger.ddLog(TAG).e("ota 获取版本号失败"+ mGetLockVersionCallBackFail);
            // The first failure in mode 15 is not reported. Since the flag below is never reset
            // here, every later failure in this mode is reported to all three OTA listeners that
            // are set.
            if (mGetLockVersionCallBackFail) {
                //升级主控
                if (mMasterControlOtaCallback != null) {
                    mMasterControlOtaCallback.onError(errorCode, errMsg);
                }
                //升级蓝牙
                if (mOtaCallback != null) {
                    mOtaCallback.onError(errorCode, errMsg);
                }
                //新ota
                if (mFirmwareUpdateNewApiWorker != null) {
                    mFirmwareUpdateNewApiWorker.onError(errorCode, errMsg);
                }
            }

            //默认第一次失败，再次重新连接后失败才是真实失败
            mGetLockVersionCallBackFail = true;
        } else if (mActionMode == 31) {
            MyLogger.ddLog(TAG).e("同步版本号失败");
            if (mSyncLockVersionCallback != null) {
                mSyncLockVersionCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 28) {
            MyLogger.ddLog(TAG).e("离线开门失败");
            if (mOfflineUnlockCallback != null) {
                mOfflineUnlockCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 32) {
            MyLogger.ddLog(TAG).e("获取配置失败");
            if (mConfigCallback != null) {
                mConfigCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 33) {
            MyLogger.ddLog(TAG).e("下发配置失败");
            if (mConfigCallback != null) {
                mConfigCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 35) {
            MyLogger.ddLog(TAG).e("同步nfc列表到服务器失败");
            if (mOperateNFCCallback != null) {
                mOperateNFCCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 34) {
            MyLogger.ddLog(TAG).e("下发nfc列表到锁失败");
            if (mOperateNFCCallback != null) {
                mOperateNFCCallback.onError(errorCode, errMsg);
            }
        } else if (mActionMode == 36) {
            if (mPassThroughWorker != null) {
                MyLogger.ddLog(TAG).e("透传指令失败");
                mPassThroughWorker.onError(errorCode, errMsg);
            }
        } else {
            if (mGeneralCallback != null) {
                mGeneralCallback.onError(errorCode, errMsg);
            }
        }
    }

    /**
     * Reconnects to the last device after 50 ms. It does nothing if no device was stored, and
     * mBleAdapter must already be set.
     */
    private void resetConnectBluetoothDevice() {
        if (mBluetoothDevice != null) {
            final BluetoothDevice device = mBleAdapter.getRemoteDevice(mBluetoothDevice.getAddress());
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mCurGatt = connectGatt(device);
                }
            }, 50);
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection. It returns false for a null gatt,
     * a missing method or any exception thrown by the call.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                if (localMethod != null) {
                    return (Boolean) localMethod.invoke(gatt, new Object[0]);
                }
            } catch (Exception localException) {
                MyLogger.ddLog(TAG).i("An exception occured while refreshing device");
            }
        }
        return false;
    }

    /**
     * Only DSL-PB09, DSL-PB10 and DSL-PB11 connect directly by MAC without scanning. Every other
     * model sends message 130, the same as a null device.
     */
    private void connectBluetoothDevice() {
        final BluetoothDevice device = mBleAdapter.getRemoteDevice(mBleMac);
        if (device == null) {
            mHandler.sendEmptyMessage(130);
            } else {
            if (TextUtils.equals(mLockModel, "DSL-PB09") ||
                TextUtils.equals(mLockModel, "DSL-PB10") ||
                TextUtils.equals(mLockModel, "DSL-PB11")) {
                mBluetoothDevice = device;
                    // Marks that this connection skipped scanning.
                    mNotScanConnect = true;
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mCurGatt = connectGatt(device);
                        }
                    }, 50);
            } else {
                mHandler.sendEmptyMessage(130);
                }
            }
    }

    /*添加日志上传接口 beg*/
    public void uploadLogFiles(Context context, String Token, String feedback, final YDBleCallback.ProgressCallback callback) {
        MyLogger.ddLog(TAG).e("call api uploadLogFiles ------------");
        mContext = context;
        List<File> logFiles = getLogFilePaths();
        if (logFiles.size() <= 0) {
            MyLogger.ddLog(TAG).i("没有日志文件");
            callback.onError(5046, "本地没有日志文件");
        } else {
            HttpManager.uploadLogFile(mDeviceId, Token, feedback, MyLogger.getLogger().getLogFolderPath(),
                    new HttpInterface.ProgressCallback<Void>() {
                @Override
                public void onProgress(int progress) {
                    MyLogger.ddLog(TAG).i("日志进度 ：" + progress);
                    callback.onProgress(progress);
                }

                @Override
                public void onSuccess(Void result) {
                    callback.onSuccess();
                }

                @Override
                public void onError(int code, String error) {
                    MyLogger.ddLog(TAG).i("日志错误 code：" + code + "，error：" + error);
                    callback.onError(code, error);
                }

                // onWrong is reported to the caller as a plain onError with the same code.
                @Override
                public void onWrong(int code, String msg) {
                    MyLogger.ddLog(TAG).i("日志错误 code：" + code + "，error：" + msg);
                    callback.onError(code, msg);
                }
            });
        }
    }

    public void setLog(boolean isEnable) {
        MyLogger.ddLog(TAG).enableLog(isEnable);
    }

    /**
     * 设置是否开启logcat日志
     * @param isOpen
     */
    public void setLogCat(boolean isOpen) {
        MyLogger.ddLog(TAG).enableLogcat(isOpen);
    }

    /**
     * 获取所有日志的文件路径
     *
     * @return 日志文件列表
     */
    public List<File> getLogFilePaths() {
        return MyLogger.getLogger().getLogFilePaths();
    }

    /**
     * 清除日志文件
     */
    public void clearLogFile() {
        MyLogger.getLogger().clear();
    }
    /*添加日志上传接口 end*/

    /**
     * @param mContext 上下文
     * @param mBleMac 蓝牙mac
     * @param mCurUuid uuid
     * @param mLockConfig 需要的配置信息
     * @param mConfigCallback 结果回调
     */
    public void setConfig2Lock(Context mContext, String mBleMac, String mCurUuid, LockConfigInfo mLockConfig, YDBleCallback.GeneralCallback mConfigCallback) {
        MyLogger.ddLog(TAG).e("call api setConfig2Lock ------------");
        //不支持新协议直接退出
        if (!mIsUseNewProtocol) {
            mConfigCallback.onError(-1, "该锁不支持下发配置");
            return;
        }

        this.mContext = mContext;
        this.mBleMac = mBleMac;
        this.mCurUuid = mCurUuid;
        this.mConfigCallback = mConfigCallback;
        this.mLockConfig=mLockConfig;

        // Mode 33 makes connection failures go to mConfigCallback as "下发配置失败".
        newProtocolSetActionModeAndJudgeGetChallengeCode(33);
    }

}
