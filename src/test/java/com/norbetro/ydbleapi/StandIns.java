package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpUrl;
import com.norbetro.ydbleapi.manager.DeviceInfoManager;
import com.norbetro.ydbleapi.manager.YDApartmentSDK;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.SPUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import standin.LockTable;
import standin.doorlock.DoorLock;

/**
 * For runs against the stand-ins: the lock cloud in its own JVM (the SDK pointed at it by
 * {@link HttpUrl#CLOUD_PROPERTY}), the SDK as in a new app process, and the main looper run in
 * step with real time while HTTP and the lock answer.
 */
public final class StandIns {
    private static Process sCloud;
    private static String sAddress;

    private StandIns() {
    }

    /** A new lock cloud and new locks for this run, and the SDK's singletons as in a new app process. */
    public static String startCloud() throws Exception {
        stopCloud();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        sCloud = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.LockCloud", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(sCloud.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.contains("http://")) {
            throw new IllegalStateException("lock cloud did not start: " + line);
        }
        sAddress = line.substring(line.indexOf("http://"));
        Thread drain = new Thread(() -> out.lines().forEach(System.err::println));
        drain.setDaemon(true);
        drain.start();
        System.setProperty(HttpUrl.CLOUD_PROPERTY, sAddress);
        for (String[] singleton : new String[][] {{"YDBleManager", "instance"}, {"YDBleManager", "mDeviceInfoManger"},
                {"DeviceInfoManager", "mManager"}, {"YDApartmentSDK", "sInstance"}}) {
            reset(Class.forName("com.norbetro.ydbleapi.manager." + singleton[0]), singleton[1]);
        }
        reset(SPUtil.class, "sInstance");
        DoorLock.resetAll();
        // the phone has Bluetooth LE
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return sAddress;
    }

    /** Stops the cloud, and closes the connection that the SDK may still hold to a lock. */
    public static void stopCloud() {
        YDBleManager.getInstance().stopConnect();
        if (sCloud != null) {
            sCloud.destroy();
            sCloud = null;
        }
        System.clearProperty(HttpUrl.CLOUD_PROPERTY);
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** What the cloud holds for a lock. */
    public static JsonObject cloudState(String deviceId) throws Exception {
        try (InputStream in = new URL(sAddress + "state/" + deviceId).openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Runs the main looper, its clock in step with real time, until done; false after timeoutMs. */
    public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return true;
    }

    /** What callbacks were handed, in order; each entry the callback's name and its arguments. */
    public static class Calls {
        public final List<String> calls = new ArrayList<>();

        public synchronized void add(String name, Object... args) {
            calls.add(name + Arrays.toString(args));
        }

        public synchronized String last() {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }

        public synchronized boolean any(String prefix) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Awaits a callback whose name starts with one of prefixes; returns the calls' last entry. */
    public static String awaitCall(Calls calls, long timeoutMs, String... prefixes) throws InterruptedException {
        await(() -> {
            for (String prefix : prefixes) {
                if (calls.any(prefix)) {
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return calls.last();
    }

    /** A callback of every kind that records each call; await() waits for the outcome. */
    public static class Recorder extends Calls implements YDBleCallback.GeneralCallback, YDBleCallback.BindLockCallback,
            YDBleCallback.matchLockCallback, YDBleCallback.OperatePwdCallback, YDBleCallback.HistoryCallback,
            YDBleCallback.OtaCallback, YDBleCallback.OperateFpCallback, YDBleCallback.OperateNFCCallback,
            YDBleCallback.ProgressCallback, YDBleCallback.OperatePassThoughtCmdCallback {
        @Override
        public void onSuccess(Object... values) {
            add("onSuccess", values);
        }

        @Override
        public void onError(int code, String message) {
            add("onError", code, message);
        }

        @Override
        public void onProgress(int progress) {
            add("onProgress", progress);
        }

        @Override
        public void onProgress(int code, String message) {
            add("onProgress", code, message);
        }

        @Override
        public void onStage(int code, String message) {
            add("onStage", code, message);
        }

        @Override
        public void onStage(int code, int total, int current) {
            add("onStage", code, total, current);
        }

        public String await() throws InterruptedException {
            return awaitCall(this, 20000, "onSuccess", "onError");
        }
    }

    /** Makes a call and returns the outcome that its callback gets. */
    public static String call(Consumer<Recorder> call) throws InterruptedException {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        return recorder.await();
    }

    /** What an app does before a lock call: the cloud's address, the tenant's token, then initialize for the lock. */
    public static void signIn(LockTable.Lock lock, String deviceId) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        YDApartmentSDK sdk = YDApartmentSDK.getInstance();
        sdk.setYDAppMark("ydapp_opa", sAddress, sAddress);
        assertEquals("onSuccess[" + LockTable.PHONE + ", " + LockTable.PHONE + "]",
                call(callback -> sdk.setAccessToken(context, LockTable.TOKEN, callback)));
        assertEquals(0, sdk.initialize(context, lock.uuid, lock.mac, deviceId, lock.model, lock.bleVersion));
        if (deviceId.equals(lock.deviceId)) {
            // initialize fetches the tenant's BLE key for the lock; the app goes on after that
            await(() -> DeviceInfoManager.getInstance(context).getBleKey(lock.uuid) != null, 10000);
        }
    }
}
