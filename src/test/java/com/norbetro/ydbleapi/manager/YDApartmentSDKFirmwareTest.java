/*
 * Checks the facade's firmware paths against the cloud from StandIns.startCloud and each lock's
 * DoorLock. Two paths send firmware over the lock's own protocol in chunks:
 * firmwareUpgradeByYdProto and upgradeMasterControl. Two restart the lock into its bootloader and
 * start DfuService: firmwareUpgradeByDfu and updateFirmware. Robolectric only records the
 * DfuService intent, so those tests inspect the intent and do not run the service. otaInfo asks
 * the cloud over HTTP which firmware to use, download saves it as an app would, and the Ota
 * recorder collects percentages to compare with the chunks the lock logged.
 */
package com.norbetro.ydbleapi.manager;

import static com.norbetro.ydbleapi.StandIns.call;
import static com.norbetro.ydbleapi.StandIns.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbetro.ydbleapi.StandIns;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudFirmwareRoutes;
import standin.LockTable;
import standin.doorlock.DoorLock;
import standin.doorlock.LockFirmwareActions;

/**
 * Firmware upgrades through the facade, as an app calls them, against the lock-cloud and door-lock
 * stand-ins. The facade hands its arguments on by position: firmwareUpgradeByYdProto/ByDfu's
 * (lockMac, customerId, lockModel, hardwareVersionCode, hardwareVersionName, firmwareVersion,
 * lockType) are read as (mac, uuid, version, otaType, binUrl, digest, signature); updateFirmware's
 * (apiServer, lockMac, downloadUrl, md5) as (mac, uuid, file path, version); upgradeMasterControl's
 * (apiServer, lockMac, updateVersion, versionName, lockTypeVersion) as (mac, uuid, version, type,
 * file path); quitFirmwareUpgradeMode's (lockMac, customerId) as (mac, uuid).
 */
@RunWith(RobolectricTestRunner.class)
public class YDApartmentSDKFirmwareTest {
    /** An OTA type that the lock takes over its own protocol. */
    private static final int OTA_TYPE_CHUNKS = 1;
    /**
     * An Application, so shadowOf gives access to the services the SDK started.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private YDApartmentSDK sdk;
    /**
     * The cloud's base URL. Paths are appended to it directly, so it must end with '/'.
     */
    private String cloud;

    @Before
    public void setUp() throws Exception {
        cloud = StandIns.startCloud();
        sdk = YDApartmentSDK.getInstance();
    }

    @After
    public void tearDown() {
        StandIns.stopCloud();
    }

    /** The firmware that the cloud names for the lock: version, bin_url, digest, signature. */
    private JsonObject otaInfo(LockTable.Lock lock) throws Exception {
        // Sends the tenant token as Access-Token; the cloud wraps the firmware fields in "result".
        URLConnection connection = new URL(cloud + "v3/lock/" + lock.deviceId + "/ota").openConnection();
        connection.setRequestProperty("Access-Token", LockTable.TOKEN);
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("result");
        }
    }

    /** The firmware downloaded from the cloud to a file, as an app does before updateFirmware/upgradeMasterControl. */
    private String download(JsonObject info) throws Exception {
        // The same file name each time, so each download overwrites the last.
        File file = new File(context.getFilesDir(), "app-firmware.zip");
        try (InputStream in = new URL(info.get("bin_url").getAsString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file.getAbsolutePath();
    }

    private static class Ota extends StandIns.Recorder {
        final List<Integer> progress = new ArrayList<>();

        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public String await() throws InterruptedException {
            // Waits up to 30 s for onSuccess or onError, whichever comes first.
            return StandIns.awaitCall(this, 30000, "onSuccess", "onError");
        }
    }

    private Ota upgradeByYdProto(LockTable.Lock lock, String version, String binUrl, String signature) throws Exception {
        JsonObject info = otaInfo(lock);
        Ota ota = new Ota();
        sdk.firmwareUpgradeByYdProto(context, lock.mac, lock.uuid, version, OTA_TYPE_CHUNKS, binUrl,
                info.get("digest").getAsString(), signature, ota);
        return ota;
    }

    /** The service that the SDK started, once it has. */
    private Intent startedService() throws InterruptedException {
        // Peeks until an intent exists, then takes it, so the next call in a loop sees the next
        // service start.
        StandIns.await(() -> shadowOf(context).peekNextStartedService() != null, 30000);
        return shadowOf(context).getNextStartedService();
    }

    /** DfuService was started for the lock's address with the firmware that the cloud named. */
    private void assertDfuServiceStartedWith(LockTable.Lock lock, JsonObject info) throws Exception {
        Intent intent = startedService();
        // The lock's model is the failure message, naming the lock when this runs in a loop.
        assertNotNull(lock.model, intent);
        assertEquals(DfuService.class.getName(), intent.getComponent().getClassName());
        assertEquals(lock.mac, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        byte[] file = Files.readAllBytes(new File(intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath());
        // The file the intent names hashes to the cloud's digest, so the SDK handed on the same
        // firmware.
        assertEquals(info.get("digest").getAsString(), CloudFirmwareRoutes.digest(file));
        // The lock was already in its bootloader when the service was started.
        assertTrue(DoorLock.of(lock.mac).bootloader);
    }

    @Test
    public void firmwareUpgradeByYdProtoSendsTheCloudsFirmwareInChunksAndTheLockRunsIt() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        JsonObject info = otaInfo(lock);
        Ota ota = upgradeByYdProto(lock, info.get("version").getAsString(), info.get("bin_url").getAsString(),
                info.get("signature").getAsString());
        assertEquals("onSuccess[0, 升级成功]", ota.await());
        DoorLock door = DoorLock.of(lock.mac);
        assertEquals(CloudFirmwareRoutes.TARGET_VERSION, door.appVersion);
        assertFalse(door.ota.active);
        // One percentage per chunk the lock received, ending at 100.
        assertEquals(door.ota.chunkTimes.size(), ota.progress.size());
        assertEquals(100, (int) ota.progress.get(ota.progress.size() - 1));
    }

    @Test
    public void firmwareUpgradeByDfuRestartsTheLockIntoItsBootloaderAndStartsDfuServiceWithTheFile() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        JsonObject info = otaInfo(lock);
        Ota ota = new Ota();
        sdk.firmwareUpgradeByDfu(context, lock.mac, lock.uuid, info.get("version").getAsString(),
                LockFirmwareActions.OTA_TYPE_DFU, info.get("bin_url").getAsString(), info.get("digest").getAsString(),
                info.get("signature").getAsString(), ota);
        assertDfuServiceStartedWith(lock, info);
        // On this path nothing reaches the callback.
        assertEquals("[]", ota.calls.toString());
    }

    @Test
    public void updateFirmwareRestartsEachLockIntoItsBootloaderAndStartsDfuServiceWithTheFile() throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            JsonObject info = otaInfo(lock);
            Ota ota = new Ota();
            sdk.updateFirmware(context, lock.mac, lock.uuid, download(info), info.get("version").getAsString(), ota);
            assertDfuServiceStartedWith(lock, info);
            // no DFU runs here, so the lock would stay in its bootloader, which the next scan for "YD" takes
            DoorLock.resetAll();
        }
    }

    @Test
    public void upgradeMasterControlSendsTheFileInChunksAndTheLockRunsIt() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        JsonObject info = otaInfo(lock);
        Ota ota = new Ota();
        sdk.upgradeMasterControl(context, lock.mac, lock.uuid, info.get("version").getAsString(), OTA_TYPE_CHUNKS,
                download(info), ota);
        assertEquals("onSuccess[0, 升级成功啦]", ota.await());
        assertEquals(CloudFirmwareRoutes.TARGET_VERSION, DoorLock.of(lock.mac).appVersion);
        assertEquals(DoorLock.of(lock.mac).ota.chunkTimes.size(), ota.progress.size());
    }

    @Test
    public void setOtaSendTimesIsTheWaitBeforeEachMasterControlChunk() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        // set on a facade that initialize has not yet run through, as an app may
        new YDApartmentSDKImp().setOtaSendTimes(300);
        signIn(lock, lock.deviceId);
        JsonObject info = otaInfo(lock);
        Ota ota = new Ota();
        sdk.upgradeMasterControl(context, lock.mac, lock.uuid, info.get("version").getAsString(), OTA_TYPE_CHUNKS,
                download(info), ota);
        assertEquals("onSuccess[0, 升级成功啦]", ota.await());
        List<Long> times = DoorLock.of(lock.mac).ota.chunkTimes;
        for (int i = 1; i < times.size(); i++) {
            // Each gap between consecutive chunks is at least 300 ms; the full list is the failure
            // message.
            assertTrue(times.toString(), times.get(i) - times.get(i - 1) >= 300);
        }
    }

    @Test
    public void quitFirmwareUpgradeModeTakesTheLockOutOfOtaMode() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        JsonObject info = otaInfo(lock);
        Ota ota = upgradeByYdProto(lock, info.get("version").getAsString(), info.get("bin_url").getAsString(),
                info.get("signature").getAsString());
        DoorLock door = DoorLock.of(lock.mac);
        // Waits for more than one chunk, so the quit interrupts an upgrade that is running.
        assertTrue(StandIns.await(() -> door.ota != null && door.ota.chunkTimes.size() > 1, 30000));
        assertEquals("onSuccess[取消ota成功]", call(callback -> sdk.quitFirmwareUpgradeMode(context, lock.mac, lock.uuid, callback)));
        assertFalse(door.ota.active);
        // The version is unchanged because the quit upgrade never finished.
        assertEquals(lock.appVersion, door.appVersion);
        // the quit upgrade does not take the next one's answers
        Ota masterControl = new Ota();
        sdk.upgradeMasterControl(context, lock.mac, lock.uuid, info.get("version").getAsString(), OTA_TYPE_CHUNKS,
                download(info), masterControl);
        assertEquals("onSuccess[0, 升级成功啦]", masterControl.await());
        assertEquals(CloudFirmwareRoutes.TARGET_VERSION, door.appVersion);
    }

    @Test
    public void upgradesAfterANewApiUpgradeThatEndedAtOnceStillRun() throws Exception {
        LockTable.Lock lock = LockTable.NEW;
        signIn(lock, lock.deviceId);
        JsonObject info = otaInfo(lock);
        assertEquals("onSuccess[0, 门锁已是目标版本]",
                upgradeByYdProto(lock, lock.appVersion, cloud + "firmware/none.zip", "").await());
        Ota ota = new Ota();
        sdk.upgradeMasterControl(context, lock.mac, lock.uuid, info.get("version").getAsString(), OTA_TYPE_CHUNKS,
                download(info), ota);
        assertEquals("onSuccess[0, 升级成功啦]", ota.await());
        // Progress still matches the chunks one to one, so the upgrade that ended early left
        // nothing behind to take the later progress.
        assertEquals(DoorLock.of(lock.mac).ota.chunkTimes.size(), ota.progress.size());
        signIn(LockTable.OLD, LockTable.OLD.deviceId);
        JsonObject oldInfo = otaInfo(LockTable.OLD);
        sdk.updateFirmware(context, LockTable.OLD.mac, LockTable.OLD.uuid, download(oldInfo),
                oldInfo.get("version").getAsString(), new Ota());
        assertDfuServiceStartedWith(LockTable.OLD, oldInfo);
    }

    @Test
    public void firmwareUpgradeEndsAtOnceOnTheTargetVersionAndFailsOnAFirmwareTheCloudCannotServeOrALockRefuses()
            throws Exception {
        for (LockTable.Lock lock : LockTable.LOCKS) {
            signIn(lock, lock.deviceId);
            // Each lock, old or new, ends at once when asked for the version it already runs.
            assertEquals(lock.model, "onSuccess[0, 门锁已是目标版本]",
                    upgradeByYdProto(lock, lock.appVersion, cloud + "firmware/none.zip", "").await());
        }
        LockTable.Lock lock = LockTable.NEW;
        JsonObject info = otaInfo(lock);
        String version = info.get("version").getAsString();
        // A firmware URL the cloud cannot serve fails with -1 before the lock is touched.
        assertEquals("onError[-1, 固件下载失败]", upgradeByYdProto(lock, version, cloud + "firmware/none.zip",
                info.get("signature").getAsString()).await());
        // A signature made over other content fails verification with 1001.
        assertEquals("onError[1001, 固件校验失败]", upgradeByYdProto(lock, version, info.get("bin_url").getAsString(),
                CloudFirmwareRoutes.sign("another firmware")).await());
        // After both failures the lock keeps its old version.
        assertEquals(lock.appVersion, DoorLock.of(lock.mac).appVersion);
    }
}
