package com.norbetro.ydbleapi.manager;

import android.content.Context;

import com.norbetro.ydbleapi.StandIns;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;

/**
 * The README's example of the lock SDK's facade: the calls with which an app opens a lock (the
 * cloud's address and the tenant's token, initialize with the lock, open it), run under Robolectric
 * against the lock-cloud and door-lock stand-ins; it prints what each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKExample {

    @Test
    public void openLock() throws Exception {
        String cloud = StandIns.startCloud();
        try {
            Context context = RuntimeEnvironment.getApplication();
            LockTable.Lock lock = LockTable.NEW;
            StandIns.Calls calls = new StandIns.Calls();

            YDApartmentSDK sdk = YDApartmentSDK.getInstance();
            sdk.setYDAppMark("ydapp_opa", cloud, cloud);
            sdk.setAccessToken(context, LockTable.TOKEN, print("setAccessToken", calls));
            StandIns.awaitCall(calls, 20000, "setAccessToken");
            System.out.println("initialize: "
                    + sdk.initialize(context, lock.uuid, lock.mac, lock.deviceId, lock.model, lock.bleVersion));
            // the tenant taps "open" once initialize has fetched the BLE key for the lock
            StandIns.await(() -> DeviceInfoManager.getInstance(context).getBleKey(lock.uuid) != null, 10000);
            sdk.openLock(context, lock.mac, lock.uuid, LockTable.PHONE, print("openLock", calls));
            StandIns.awaitCall(calls, 20000, "openLock");

            System.out.println("the lock " + lock.mac + " has opened " + DoorLock.of(lock.mac).unlocks + " time(s)");
        } finally {
            StandIns.stopCloud();
        }
    }

    private static YDBleCallback.GeneralCallback print(String call, StandIns.Calls calls) {
        return new YDBleCallback.GeneralCallback() {
            @Override
            public void onSuccess(Object... values) {
                System.out.println(call + ": onSuccess " + Arrays.toString(values));
                calls.add(call);
            }

            @Override
            public void onError(int code, String message) {
                System.out.println(call + ": onError " + code + " " + message);
                calls.add(call);
            }
        };
    }
}
