/*
 * Runs a PassThroughWorker against a MockWebServer on loopback and checks its loop: fetch the next
 * command from the cloud, have the manager queue its raw bytes for the lock, upload the lock's
 * reply, and forward the command that the upload's answer carries. Three queued responses script
 * the server: a command, an upload answer holding a second command, and error 5313, which ends the
 * loop in onSuccess. The callback turns each event into a string in a blocking queue that the test
 * polls. The manager's mSendData field is read by reflection.
 */
package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetro.ydbleapi.blecallback.YDBleCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassThroughWorkerTest {
    /**
     * Shut down in tearDown, so the port is released even when an assertion fails.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Callbacks arrive on the worker's threads, so the test waits on a timed poll instead of
     * racing them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** What the manager last queued for the lock, once the main looper has run it. */
    private static byte[] sentToLock(YDBleManager manager, byte[] expected) throws Exception {
        Field field = YDBleManager.class.getDeclaredField("mSendData");
        field.setAccessible(true);
        // Up to 200 rounds of a 20 ms real sleep plus 60 ms of main-looper time, stopping once the
        // field equals expected. The sleep lets the worker post its message and idleFor runs it.
        // On timeout the last value is returned, so assertArrayEquals shows the bytes actually
        // queued.
        for (int i = 0; i < 200 && !java.util.Arrays.equals(expected, (byte[]) field.get(manager)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
        return (byte[]) field.get(manager);
    }

    @Test
    public void sendsServerCommandsToLockAndUploadsLockReplyUntilServerHasNoMore() throws Exception {
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        YDBleManager manager = YDBleManager.getInstance();
        manager.mContext = RuntimeEnvironment.getApplication();
        // Both base URLs point at the mock server, so every request the worker makes lands in its
        // queue in order.
        manager.setYDAppMark("mark", server.url("/").toString(), server.url("/").toString());
        // "AQID" is Base64 for {1, 2, 3}, the bytes expected at the lock below; id 7 comes back as
        // the upload's status.
        server.enqueue(new MockResponse().setBody("{\"err_code\":0,\"result\":{\"id\":7,\"raw\":\"AQID\",\"op\":\"unlock\"}}"));
        // "BAU=" is Base64 for {4, 5}, the second command forwarded to the lock.
        server.enqueue(new MockResponse().setBody("{\"err_code\":0,\"result\":{\"result\":[{\"raw\":\"BAU=\"}]}}"));
        server.enqueue(new MockResponse().setBody("{\"err_code\":5313,\"err_msg\":\"no command\"}"));

        PassThroughWorker worker = new PassThroughWorker(manager, "dev1", "session", "challenge",
                new YDBleCallback.OperatePassThoughtCmdCallback() {
                    public void onProgress(int count, String result) {
                        events.add("progress " + count + " " + result);
                    }

                    public void onSuccess(Object... objects) {
                        events.add("success " + objects[0]);
                    }

                    public void onError(int code, String msg) {
                        events.add("error " + code);
                    }
                });
        // The worker clears this field itself when it finishes, which the end of the test waits
        // for.
        manager.mPassThroughWorker = worker;
        worker.start();
        RecordedRequest fetch = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/v3/lock/dev1/pass_through/next", fetch.getPath());
        assertEquals("{\"mac\":\"challenge\"}", fetch.getBody().readUtf8());
        assertArrayEquals(new byte[]{1, 2, 3}, sentToLock(manager, new byte[]{1, 2, 3}));

        assertTrue(worker.handleLockRsp(new byte[]{9}));
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("{\"status\":7,\"mac\":\"challenge\",\"cmd_id\":\"CQ\\u003d\\u003d\"}", upload.getBody().readUtf8());
        // Count 1 is the first upload, and the text is the upload answer's result object written
        // back out as JSON.
        assertEquals("progress 1 {\"result\":[{\"raw\":\"BAU\\u003d\"}]}", events.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{4, 5}, sentToLock(manager, new byte[]{4, 5}));

        // the next fetch comes 50 ms after the forwarded command; the server has none left
        assertEquals("/v3/lock/dev1/pass_through/next", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals("success 下发透传指令成功", events.poll(10, TimeUnit.SECONDS));
        // Waits at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && manager.mPassThroughWorker != null; i++) {
            Thread.sleep(10); // the worker leaves the manager right after its callback
        }
        assertNull(manager.mPassThroughWorker);
    }
}
