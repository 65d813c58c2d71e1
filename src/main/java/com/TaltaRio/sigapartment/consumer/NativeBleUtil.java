/*
 * Exposes Bluetooth lock control to JavaScript as a React Native module. initYD chains
 * asynchronous steps on the YDBleManager singleton: it sets the service endpoints, then the access
 * token. Only when the token call succeeds does it call initialize, and only when initialize
 * returns zero does it call matchLock. Each failing step reports a message to the JavaScript error
 * callback, and a matched lock reports to the success callback. bleOpenLock uses the same
 * singleton and passes the MAC through bleMacFormat first.
 */
package com.TaltaRio.sigapartment.consumer;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;

public class NativeBleUtil extends ReactContextBaseJavaModule {

    /**
     * Kept so the SDK callbacks, which run later, can hand the context to YDBleManager.
     */
    public ReactApplicationContext reactContext;

    public NativeBleUtil(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext=reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "NativeBleUtil";
    }

    /**
     * 初始化
     * @param token 云丁设置token
     * @param lockKey 蓝牙key
     * @param bleMac  蓝牙MAC
     * @param bleImei 硬件IMEI
     * @param lockModel 门锁型号
     * @param lockFd 蓝牙版本
     */
    @ReactMethod
    public void initYD(String token, String lockKey, String bleMac, String bleImei, String lockModel, String lockFd,
                       final Callback successCallback, final Callback errorCallback) {
        //设置接口域名信息
        YDBleManager.getInstance().setYDAppMark("ydapp_opa", "https://saas-sdk.dding.net/",
                "https://passport.dding.net/");
        // initialize is called only inside onSuccess, so a rejected token never reaches initialize
        // or matchLock.
        YDBleManager.getInstance().setAccessToken(reactContext, token, new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                int ret = YDBleManager.getInstance().initialize(reactContext, lockKey, bleMac, bleImei, lockModel, lockFd);
                // Zero is the only return treated as success; any other value ends the chain here
                // without matching the lock.
                if (ret == 0) {
                    matchLock(bleMac, lockKey, successCallback, errorCallback);
                } else {
                    // The numeric return code is not passed on, only this fixed text.
                    errorCallback.invoke("云丁初始化异常");
                }
            }
            @Override
            public void onError(int code, String msg) {
                // The SDK's code and msg are dropped; JavaScript sees only this fixed text.
                errorCallback.invoke("云丁初始化Token异常");
            }
        });
    }

    /**
     * 配置门锁信息
     */
    private void matchLock(final String bleMac, final String lockKey, final Callback successCallback, final Callback errorCallback) {
        // Called only from initYD after a successful initialize; the SDK callbacks below settle
        // the JavaScript callbacks.
        YDBleManager.getInstance().matchLock(reactContext, bleMac, lockKey, new YDBleCallback.matchLockCallback() {
            @Override
            public void onStage(int code, String msg) {
                // Intermediate stages are only logged; JavaScript learns only the final success or
                // error.
                Log.i("配置门锁信息",msg+code);
            }

            @Override
            public void onSuccess(Object... objects) {
                successCallback.invoke("云丁初始化成功");
            }

            @Override
            public void onError(int code, String msg) {
                // The SDK's message is forwarded, but its numeric code is not.
                errorCallback.invoke(msg);
            }
        });
    }

    //mac格式转换：不含冒号时按字节倒序并以冒号分隔
    private String bleMacFormat(String bleMac) {
        // A MAC that already contains a colon is returned unchanged.
        if (bleMac.contains(":")){
            return bleMac;
        }
        StringBuilder sbMac = new StringBuilder();
        // Walks two-character pairs from the end, so "A1B2C3" gives i=4 "C3", i=2 "B2", i=0 "A1",
        // building "C3:B2:A1:". With an odd length the first character is never read.
        for (int i = bleMac.length() -2; i >= 0 ; i = i -2){
            sbMac.append(bleMac.substring(i,i+2) + ":");
        }
        String newMac = sbMac.toString();
        // Drops the trailing colon, giving "C3:B2:A1"; an empty input leaves newMac empty and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        newMac = newMac.substring(0,newMac.length()-1);
        return newMac;
    }

    /**
     * 蓝牙开锁
     */
    @ReactMethod
    public void bleOpenLock(String bleMac,String lockKey, String bleImei, final Callback successCallback, final Callback errorCallback) {
        // The MAC is normalised here before the SDK sees it.
        YDBleManager.getInstance().openLock(reactContext, bleMacFormat(bleMac), lockKey, bleImei,
                new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... objects) {
                // The result objects from the SDK are ignored; JavaScript gets a fixed success
                // text.
                successCallback.invoke("开锁成功！");
            }
            @Override
            public void onError(int code, String msg) {
                errorCallback.invoke(msg);
            }
        });
    }
}
