/*
 * Declares the SDK's public operations and hands out one shared implementation, created lazily by
 * getInstance(). Apart from that instance, the class keeps no state. Only initialize returns a
 * value; every other abstract method is void, and most take a Context, a lock MAC and a callback
 * interface from YDBleCallback.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;

import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;

import java.util.HashMap;

/**
 * The lock SDK's public calls; {@link #getInstance()} gives the one implementation.
 */
public abstract class YDApartmentSDK {

    /**
     * Null until the first getInstance() call; nothing here resets it, so the instance lives as
     * long as the class does.
     */
    private static YDApartmentSDK sInstance;

    /**
     * Because the method is synchronized on the class, the null check and the assignment run as
     * one step, so threads racing on the first call still get the same instance.
     */
    public static synchronized YDApartmentSDK getInstance() {
        if (sInstance == null) {
            // The concrete type is chosen only here; callers see just the abstract type.
            sInstance = new YDApartmentSDKImp();
        }
        return sInstance;
    }

    public abstract void setAccessToken(Context context, String accessToken, YDBleCallback.GeneralCallback callback);

    public abstract void delAccessToken(Context context);

    /**
     * The one call with a result value, an int; its last three parameters match those of
     * setYDAppMark.
     */
    public abstract int initialize(Context context, String apiServer, String channel, String serverAppMark, String appId, String appVersion);

    /**
     * setLog and setLogCat each take a single flag and no Context or callback; nothing comes back
     * from them.
     */
    public abstract void setLog(boolean isOpen);

    public abstract void setLogCat(boolean isOpen);

    public abstract void setYDAppMark(String serverAppMark, String appId, String appVersion);

    /**
     * stopConnect and disconnectBle take no arguments at all, unlike the lock operations.
     */
    public abstract void stopConnect();

    /**
     * Names its MAC parameter macAddress, while the lock operations below call it lockMac.
     */
    public abstract void connectLock(Context context, String macAddress, YDBleCallback.GeneralCallback callback);

    public abstract void openLock(Context context, String adminPassword, String lockMac, String keyId, YDBleCallback.GeneralCallback callback);

    public abstract void bindLock2User(Context context, String lockMac, YDBleCallback.BindLockCallback callback);

    public abstract void sendBleKey2User(Context context, String adminPassword, String lockMac, String bearId, YDPermission permission, YDBleCallback.GeneralCallback callback);

    public abstract void delBleKeyOfServer(Context context, String lockMac, String keyId, YDBleCallback.GeneralCallback callback);

    public abstract void openLockOffline(Context context, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void setLongLinkModel(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void syncServerTimeToLock(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void writePassword2Lock(Context context, String adminPassword, String lockMac, LockPasswordInfo passwordInfo, YDBleCallback.OperatePwdCallback callback);

    /**
     * Takes password where its neighbours take adminPassword; getBatteryOffline below takes
     * keyData instead.
     */
    public abstract void getBatteryInfo(Context context, String password, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void getBatteryOffline(Context context, String keyData, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void matchLock(Context context, String adminPassword, String lockMac, YDBleCallback.matchLockCallback callback);

    /**
     * Takes both a single passwordId and an isDelAll flag in one call.
     */
    public abstract void delPasswordOfLock(Context context, String lockMac, int passwordId, boolean isDelAll, YDBleCallback.OperatePwdCallback callback);

    public abstract void updatePassword2Lock(Context context, String lockMac, LockPasswordInfo passwordInfo, int lockCount, YDBleCallback.OperatePwdCallback callback);

    public abstract void updatePasswords2Server(Context context, String lockMac, YDBleCallback.OperatePwdCallback callback);

    public abstract void getPasswordsFromServer(Context context, String lockMac, YDBleCallback.OperatePwdCallback callback);

    public abstract void uploadOpenDoorHistory2Server(Context context, String adminPassword, String lockMac, int versionCode, YDBleCallback.HistoryCallback callback);

    /**
     * The only call with paging inputs: a start time as a long, then page and count.
     */
    public abstract void getOpenDoorHistoryFromServer(Context context, String adminPassword, String lockMac, long startTime, int page, int count, YDBleCallback.HistoryCallback callback);

    public abstract void addFingerprintToLock(Context context, String adminPassword, String lockMac, String fpId, int fpType, FingerPrintInfo fingerPrintInfo, String requestId, YDBleCallback.OperateFpCallback callback);

    public abstract void deleteFingerprintFromLock(Context context, String adminPassword, String lockMac, String fpId, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback);

    public abstract void updateFingerprintToLock(Context context, String adminPassword, String lockMac, String fpId, int fpType, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback);

    public abstract void downloadFingerprintTemplateToLock(Context context, String adminPassword, String lockMac, String fpId, FingerPrintInfo fingerPrintInfo, YDBleCallback.OperateFpCallback callback);

    public abstract void syncFingerprintList(Context context, String adminPassword, String lockMac, String fpId, YDBleCallback.OperateFpCallback callback);

    /**
     * Takes a download URL and an md5 string, whereas upgradeMasterControl takes a version string
     * and an int named versionName.
     */
    public abstract void updateFirmware(Context context, String apiServer, String lockMac, String downloadUrl, String md5, YDBleCallback.OtaCallback callback);

    public abstract void upgradeMasterControl(Context context, String apiServer, String lockMac, String updateVersion, int versionName, String lockTypeVersion, YDBleCallback.OtaCallback callback);

    public abstract void syncLockVersionToServer(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void uploadLogFiles(Context context, String adminPassword, String lockMac, YDBleCallback.ProgressCallback callback);

    /**
     * Takes no lock MAC, only a key index, a key count and a YDPermission.
     */
    public abstract void updateBleKeys(Context context, String adminPassword, int relocationKeyIndex, int keyNumber, YDPermission permission, YDBleCallback.GeneralCallback callback);

    /**
     * The parameters go in as a map from String keys to Long values.
     */
    public abstract void cacheDeviceInfo(Context context, String lockMac, HashMap<String, Long> params, YDBleCallback.GeneralCallback callback);

    /**
     * This call and the two below take an array of MACs rather than a single one.
     */
    public abstract void getCacheExpireTime(Context context, String[] lockMacs, YDBleCallback.GeneralCallback callback);

    public abstract void hasValidCache(Context context, String[] lockMacs, YDBleCallback.GeneralCallback callback);

    public abstract void clearDeviceCacheInfo(Context context, String[] lockMacs, YDBleCallback.GeneralCallback callback);

    /**
     * A plain int setter with no Context, lock or callback.
     */
    public abstract void setOtaSendTimes(int times);

    public abstract void disconnectBle();

    public abstract void setConfig2Lock(Context context, String adminPassword, String lockMac, LockConfigInfo lockConfigInfo, YDBleCallback.GeneralCallback callback);

    public abstract void getConfigFromLock(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback);

    public abstract void updateNFCs2Server(Context context, String adminPassword, String lockMac, YDBleCallback.OperateNFCCallback callback);

    /**
     * firmwareUpgradeByDfu and firmwareUpgradeByYdProto have the same parameter list and callback
     * type; only the method chosen differs.
     */
    public abstract void firmwareUpgradeByDfu(Context context, String lockMac, String customerId, String lockModel, int hardwareVersionCode, String hardwareVersionName, String firmwareVersion, String lockType, YDBleCallback.OtaCallback callback);

    public abstract void firmwareUpgradeByYdProto(Context context, String lockMac, String customerId, String lockModel, int hardwareVersionCode, String hardwareVersionName, String firmwareVersion, String lockType, YDBleCallback.OtaCallback callback);

    /**
     * Takes a customerId but no firmware details, and reports through a GeneralCallback rather
     * than an OtaCallback.
     */
    public abstract void quitFirmwareUpgradeMode(Context context, String lockMac, String customerId, YDBleCallback.GeneralCallback callback);

    public abstract void downloadPassThroughCommand2Lock(Context context, String lockMac, String data, YDBleCallback.OperatePassThoughtCmdCallback callback);

    public abstract void setNBActive(Context context, String adminPassword, String lockMac, YDBleCallback.GeneralCallback callback);
}
