/*
 * Exposes the apartment-lock API by forwarding each call to a YDBleManager. initialize() stores
 * the instance returned by YDBleManager.getInstance() in mYDBleManager and passes the setup values
 * on to it. Most lock, password, fingerprint, history, firmware, cache and config operations first
 * run checkInit(). While that field is still null, they report error 5043 with a fixed message to
 * their callback and return without touching the manager. Token, logging, app-mark, stopConnect
 * and OTA-send-times calls skip the field and call getInstance() each time, so they work before
 * initialize(); every guarded operation needs initialize() to have run first.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;

import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.util.MyLogger;

import java.util.HashMap;

/**
 * 公寓锁SDK
 */

public class YDApartmentSDKImp extends YDApartmentSDK {

    /**
     * Tag passed to MyLogger.ddLog for every marker line in this class. It is the fully qualified
     * class name, so a log filter must match the whole package path, not just the simple name.
     */
    private static final String TAG = YDApartmentSDKImp.class.getName();

    /**
     * Manager used by every guarded operation. It stays null until initialize() runs, and
     * checkInit() treats that null as the only sign of missing setup. No other method writes it,
     * so once set it keeps that reference for the life of this object.
     */
    private YDBleManager mYDBleManager = null;

    /**
     * Protected and empty, so only this package and subclasses can construct it. A new instance
     * starts with a null manager, and every guarded method rejects calls until initialize() is
     * made on this same instance.
     */
    protected YDApartmentSDKImp() {

    }

    /**
     * Goes to getInstance() rather than the field, so a token can be set before initialize(). The
     * callback is handed straight through and this layer never calls it, even on failure.
     */
    @Override
    public void setAccessToken(Context context, String accessToken, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api setAccessToken-------------");
        YDBleManager.getInstance().setAccessToken(context, accessToken, callback);
    }

    /**
     * Also skips the setup guard. It takes no callback and returns nothing, so the caller gets no
     * outcome from this layer.
     */
    @Override
    public void delAccessToken(Context context) {
        MyLogger.ddLog(TAG).i("-------------call api delAccessToken-------------");
        YDBleManager.getInstance().delAccessToken(context);
    }


    /**
     * The field is assigned before the manager's initialize runs, whatever int that call returns.
     * After one call, every guarded method passes checkInit() even if setup reported a failure, so
     * a caller that needs to know must inspect the returned value.
     */
    @Override
    public int initialize(Context context, String apiServer, String channel, String serverAppMark,
                          String appId, String appVersion) {
        MyLogger.ddLog(TAG).i("-------------call api initialize-------------");
        mYDBleManager = YDBleManager.getInstance();
        // The int comes from the manager and is returned unchanged; this layer neither reads nor
        // stores it.
        return mYDBleManager.initialize(context, apiServer, channel, serverAppMark, appId, appVersion);
    }

    /**
     * Applied through getInstance(), so logging can be switched on or off before initialize().
     */
    @Override
    public void setLog(boolean isOpen) {
        MyLogger.ddLog(TAG).i("-------------call api setLog-------------");
        YDBleManager.getInstance().setLog(isOpen);
    }

    @Override
    public void setLogCat(boolean isOpen) {
        MyLogger.ddLog(TAG).i("-------------call api setLogCat-------------");
        YDBleManager.getInstance().setLogCat(isOpen);
    }

    /**
     * Takes the same three app-mark values that initialize() accepts, but needs no prior setup.
     * This allows them to be changed after setup without calling initialize() again.
     */
    @Override
    public void setYDAppMark(String serverAppMark, String appId, String appVersion) {
        MyLogger.ddLog(TAG).i("-------------call api setYDAppMark-------------");
        YDBleManager.getInstance().setYDAppMark(serverAppMark, appId, appVersion);
    }

    /**
     * Has no guard and uses getInstance() directly, so it always reaches the manager.
     * disconnectBle(), which ends in the same manager call, does nothing before setup.
     */
    @Override
    public void stopConnect() {
        MyLogger.ddLog(TAG).i("-------------call api stopConnect-------------");
        YDBleManager.getInstance().stopConnect();
    }

    /**
     * Guard pattern repeated by nearly every operation below. When checkInit() is true the
     * callback gets onError(5043, fixed message) and the method returns before any manager call.
     * The callback must therefore be non-null, because the rejection calls it directly.
     */
    @Override
    public void connectLock(Context context, String macAddress, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api connectLock-------------");
        if (checkInit()) {
            // 5043 is the code this class passes on every rejection for missing setup. The message
            // is the same fixed string in every method.
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        // Reached only after initialize(); the context, address and callback pass through
        // unchanged and unchecked.
        mYDBleManager.connectLock(context, macAddress, callback);
    }

    /**
     * adminPassword, lockMac and keyId are forwarded in the same order they arrive. This layer
     * neither validates nor transforms them, so empty or null values reach the manager as given.
     */
    @Override
    public void openLock(Context context, String adminPassword, String lockMac, String keyId, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api openLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.openLock(context, adminPassword, lockMac, keyId, callback);
    }

    /**
     * Uses BindLockCallback instead of GeneralCallback; on the rejection path only its onError is
     * called here.
     */
    @Override
    public void bindLock2User(Context context, String lockMac, YDBleCallback.BindLockCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api bindLock2User-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.bindLock2User(context, lockMac, callback);
    }

    /**
     * bearId and the YDPermission object are passed to the manager as the same references, with no
     * check or copy in this layer.
     */
    @Override
    public void sendBleKey2User(Context context, String adminPassword, String lockMac, String bearId, YDPermission permission, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api sendBleKey2User-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.sendBleKey2User(context, adminPassword, lockMac, bearId, permission, callback);
    }

    /**
     * Unlike openLock, no adminPassword is taken; only the lock address and keyId go to the
     * manager.
     */
    @Override
    public void delBleKeyOfServer(Context context, String lockMac, String keyId, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api delBleKeyOfServer-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.delBleKeyOfServer(context, lockMac, keyId, callback);
    }

    /**
     * Needs only the lock address and is guarded the same way as the online openLock, so offline
     * opening also requires initialize() first.
     */
    @Override
    public void openLockOffline(Context context, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api openLockOffline-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.openLockOffline(context, lockMac, callback);
    }

    /**
     * Forwards the admin password and address; the rejection path is the same as for the other
     * guarded calls.
     */
    @Override
    public void setLongLinkModel(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api setLongLinkModel-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.setLongLinkModel(context, adminPassword, lockMac, callback);
    }

    /**
     * Takes no time value from the caller; only the password and address are forwarded to the
     * manager.
     */
    @Override
    public void syncServerTimeToLock(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api syncServerTimeToLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.syncServerTimeToLock(context, adminPassword, lockMac, callback);
    }


    /**
     * Password operations report through OperatePwdCallback; the LockPasswordInfo object is
     * forwarded as the same reference.
     */
    @Override
    public void writePassword2Lock(Context context, String adminPassword, String lockMac, LockPasswordInfo passwordInfo, YDBleCallback.OperatePwdCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api writePassword2Lock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.writePassword2Lock(context, adminPassword, lockMac, passwordInfo, callback);
    }

    /**
     * This parameter is named password rather than adminPassword, but it sits in the same position
     * and is forwarded unchanged.
     */
    @Override
    public void getBatteryInfo(Context context, String password, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api getBatteryInfo-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.getBatteryInfo(context, password, lockMac, callback);
    }

    /**
     * keyData takes the place where the online variant takes a password; both are forwarded in
     * that second position.
     */
    @Override
    public void getBatteryOffline(Context context, String keyData, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api getBatteryOffline-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.getBatteryOffline(context, keyData, lockMac, callback);
    }

    /**
     * The callback type is matchLockCallback; only onError is called on it here, during rejection.
     */
    @Override
    public void matchLock(Context context, String adminPassword, String lockMac, YDBleCallback.matchLockCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api matchLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.matchLock(context, adminPassword, lockMac, callback);
    }

    /**
     * passwordId and isDelAll are both forwarded. This layer does not choose between deleting one
     * password and deleting all of them.
     */
    @Override
    public void delPasswordOfLock(Context context, String lockMac, int passwordId, boolean isDelAll, YDBleCallback.OperatePwdCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api delPasswordOfLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.delPasswordOfLock(context, lockMac, passwordId, isDelAll, callback);
    }

    /**
     * lockCount is forwarded after passwordInfo, in the same order as received; no range check is
     * made here.
     */
    @Override
    public void updatePassword2Lock(Context context, String lockMac, LockPasswordInfo passwordInfo, int lockCount, YDBleCallback.OperatePwdCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api updatePassword2Lock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.updatePassword2Lock(context, lockMac, passwordInfo, lockCount, callback);
    }

    /**
     * Takes only the lock address, with no password, and uses the same password callback type as
     * the lock-side operations.
     */
    @Override
    public void updatePasswords2Server(Context context, String lockMac, YDBleCallback.OperatePwdCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api updatePasswords2Server-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.updatePasswords2Server(context, lockMac, callback);
    }

    /**
     * Counterpart of updatePasswords2Server, with the same arguments and callback type, and the
     * same guard.
     */
    @Override
    public void getPasswordsFromServer(Context context, String lockMac, YDBleCallback.OperatePwdCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api getPasswordsFromServer-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.getPasswordsFromServer(context, lockMac, callback);
    }

    /**
     * versionCode is forwarded as-is; the history results come back through HistoryCallback.
     */
    @Override
    public void uploadOpenDoorHistory2Server(Context context, String adminPassword, String lockMac, int versionCode, YDBleCallback.HistoryCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api uploadOpenDoorHistory2Server-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.uploadOpenDoorHistory2Server(context, adminPassword, lockMac, versionCode, callback);
    }

    /**
     * startTime, page and count pass through without range checks, so any limits on paging are
     * applied by the manager.
     */
    @Override
    public void getOpenDoorHistoryFromServer(Context context, String adminPassword, String lockMac, long startTime, int page, int count, YDBleCallback.HistoryCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api getOpenDoorHistoryFromServer-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.getOpenDoorHistoryFromServer(context, adminPassword, lockMac, startTime, page, count, callback);
    }

    /**
     * Forwards all eight arguments in order, including fpType and requestId, and applies no check
     * to any of them in this layer.
     */
    @Override
    public void addFingerprintToLock(Context context, String adminPassword, String lockMac, String fpId, int fpType,
                                     FingerPrintInfo fingerPrintInfo, String requestId, YDBleCallback.OperateFpCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api addFingerprintToLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.addFingerprintToLock(context, adminPassword, lockMac, fpId, fpType, fingerPrintInfo, requestId, callback);
    }

    /**
     * Unlike add and update, this call takes no fpType; the FingerPrintInfo is still passed along.
     */
    @Override
    public void deleteFingerprintFromLock(Context context, String adminPassword, String lockMac, String fpId, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api deleteFingerprintFromLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.deleteFingerprintFromLock(context, adminPassword, lockMac, fpId, fingerPrintInfo, callback);
    }

    /**
     * Same arguments as addFingerprintToLock except requestId, forwarded in the same order.
     */
    @Override
    public void updateFingerprintToLock(Context context, String adminPassword, String lockMac, String fpId, int fpType, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api updateFingerprintToLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.updateFingerprintToLock(context, adminPassword, lockMac, fpId, fpType, fingerPrintInfo, callback);
    }

    /**
     * Template download takes the same argument shape as deletion and is guarded the same way.
     */
    @Override
    public void downloadFingerprintTemplateToLock(Context context, String adminPassword, String lockMac, String fpId, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api downloadFingerprintTemplateToLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.downloadFingerprintTemplateToLock(context, adminPassword, lockMac, fpId, fingerPrintInfo, callback);
    }

    /**
     * Takes a single fpId and no FingerPrintInfo, and forwards both strings unchanged.
     */
    @Override
    public void syncFingerprintList(Context context, String adminPassword, String lockMac, String fpId, YDBleCallback.OperateFpCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api syncFingerprintList-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.syncFingerprintList(context, adminPassword, lockMac, fpId, callback);
    }

    /**
     * downloadUrl and md5 are forwarded unchecked; apiServer is taken per call here rather than
     * from initialize().
     */
    @Override
    public void updateFirmware(Context context, String apiServer, String lockMac, String downloadUrl, String md5, final YDBleCallback.OtaCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api updateFirmware-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.updateFirmware(context, apiServer, lockMac, downloadUrl, md5, callback);
    }

    /**
     * versionName is an int while updateVersion and lockTypeVersion are strings; all are forwarded
     * in this order.
     */
    @Override
    public void upgradeMasterControl(Context context, String apiServer, String lockMac, String updateVersion, int versionName, String lockTypeVersion, final YDBleCallback.OtaCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api upgradeMasterControl-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.upgradeMasterControl(context, apiServer, lockMac, updateVersion, versionName, lockTypeVersion, callback);
    }

    /**
     * Guarded the same as the other password-plus-address calls, so the sync is not attempted
     * before setup.
     */
    @Override
    public void syncLockVersionToServer(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api syncLockVersionToServer-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.syncLockVersionToServer(context, adminPassword, lockMac, callback);
    }

    /**
     * Progress arrives through ProgressCallback; on rejection only its onError is called.
     */
    @Override
    public void uploadLogFiles(Context context, String adminPassword, String lockMac, YDBleCallback.ProgressCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api uploadLogFiles-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.uploadLogFiles(context, adminPassword, lockMac, callback);
    }

    /**
     * The only key call here that takes no lock address. relocationKeyIndex, keyNumber and the
     * permission are forwarded unchanged.
     */
    @Override
    public void updateBleKeys(Context context, String adminPassword, int relocationKeyIndex, int keyNumber, YDPermission permission, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api updateBleKeys-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.updateBleKeys(context, adminPassword, relocationKeyIndex, keyNumber, permission, callback);
    }

    /**
     * The params map is passed as the same reference, not a copy. Changes the caller makes to it
     * afterwards are visible to the manager if the manager keeps it.
     */
    @Override
    public void cacheDeviceInfo(Context context, String lockMac, HashMap<String, Long> params, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api cacheDeviceInfo-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.cacheDeviceInfo(context, lockMac, params, callback);
    }

    /**
     * The lockMacs array is passed as-is; a null or empty array is not checked in this layer.
     */
    @Override
    public void getCacheExpireTime(Context context, String[] lockMacs, final YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api getCacheExpireTime-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.getCacheExpireTime(context, lockMacs, callback);
    }

    /**
     * Same argument shape as getCacheExpireTime, and it also passes the array reference through
     * unchanged.
     */
    @Override
    public void hasValidCache(Context context, String[] lockMacs, final YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api hasValidCache-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.hasValidCache(context, lockMacs, callback);
    }

    /**
     * Like the other cache calls, it forwards the array without looking at its contents.
     */
    @Override
    public void clearDeviceCacheInfo(Context context, String[] lockMacs, final YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api clearDeviceCacheInfo-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.clearDeviceCacheInfo(context, lockMacs, callback);
    }

    /**
     * Uses the singleton directly, so the wait can be set before initialize().
     */
    @Override
    public void setOtaSendTimes(int times) {
        MyLogger.ddLog(TAG).i("-------------call api setOtaSendTimes-------------");
        // times is forwarded without any range check.
        YDBleManager.getInstance().setOtaSendTimes(times);
    }

    /**
     * Takes no callback, so when setup is missing it returns silently instead of reporting 5043.
     */
    @Override
    public void disconnectBle() {
        MyLogger.ddLog(TAG).i("-------------call api disconnectBle-------------");
        if (checkInit()) {
            return;
        }
        // Ends in the same manager call as stopConnect(), but through the stored field instead of
        // getInstance().
        mYDBleManager.stopConnect();
    }

    /**
     * The LockConfigInfo object is forwarded as the same reference.
     */
    @Override
    public void setConfig2Lock(Context context, String adminPassword, String lockMac, LockConfigInfo lockConfigInfo, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api setConfig2Lock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.setConfig2Lock(context, adminPassword, lockMac, lockConfigInfo, callback);
    }

    /**
     * Reading the config needs the same admin password and address as writing it.
     */
    @Override
    public void getConfigFromLock(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api getConfigFromLock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.getConfigFromLock(context, adminPassword, lockMac, callback);
    }

    /**
     * Reports through OperateNFCCallback and forwards the password and address unchanged.
     */
    @Override
    public void updateNFCs2Server(final Context context, String adminPassword, String lockMac, YDBleCallback.OperateNFCCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api updateNFCs2Server-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.updateNFCs2Server(context, adminPassword, lockMac, callback);
    }

    /**
     * Delegates to the manager's firmwareUpgradeNewApi with every argument in order. Nothing in
     * this layer changes the call based on the method's name.
     */
    @Override
    public void firmwareUpgradeByDfu(Context context, String lockMac, String customerId, String lockModel, int hardwareVersionCode, String hardwareVersionName, String firmwareVersion, String lockType, YDBleCallback.OtaCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api firmwareUpgradeByDfu-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.firmwareUpgradeNewApi(context,lockMac,customerId, lockModel, hardwareVersionCode, hardwareVersionName, firmwareVersion, lockType, callback);
    }

    /**
     * Same manager target and argument list as firmwareUpgradeByDfu, so with equal arguments the
     * two methods make the same manager call.
     */
    @Override
    public void firmwareUpgradeByYdProto(Context context, String lockMac, String customerId, String lockModel, int hardwareVersionCode, String hardwareVersionName, String firmwareVersion, String lockType, YDBleCallback.OtaCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api firmwareUpgradeByYdProto-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.firmwareUpgradeNewApi(context,lockMac,customerId, lockModel, hardwareVersionCode, hardwareVersionName, firmwareVersion, lockType, callback);
    }

    /**
     * customerId is forwarded after the lock address; no password is taken.
     */
    @Override
    public void quitFirmwareUpgradeMode(Context context, String lockMac,  String customerId, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api quitFirmwareUpgradeMode-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.quitFirmwareUpgradeMode(context, lockMac, customerId, callback);
    }

    /**
     * The data string is passed to the manager as-is, with no encoding, parsing or length check
     * here.
     */
    @Override
    public void downloadPassThroughCommand2Lock(Context context, String lockMac, String data, YDBleCallback.OperatePassThoughtCmdCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api downloadPassThroughCommand2Lock-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.downloadPassThroughCommand2Lock(context, lockMac, data, callback);
    }

    /**
     * Guarded like the other lock commands and forwards the admin password and address unchanged.
     */
    @Override
    public void setNBActive(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback) {
        MyLogger.ddLog(TAG).i("-------------call api setNBActive-------------");
        if (checkInit()) {
            callback.onError(5043, "\u8bf7\u8c03\u7528initialize\u65b9\u6cd5");
            return;
        }
        mYDBleManager.setNBActive(context, adminPassword, lockMac, callback);
    }

    // true when initialize() has not been called yet
    private boolean checkInit() {
        // Only initialize() assigns the field, so this is the single test of setup for all guarded
        // methods. It does not consult the manager's own state or the value initialize() returned.
        boolean flag = false;
        if (mYDBleManager == null) flag = true;
        return flag;
    }
}
