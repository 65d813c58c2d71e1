/*
 * Checks HttpMethod's instance calls against a local MockWebServer. These calls hand their answers
 * to the main looper, so answer() keeps idling the Robolectric main looper until a callback has
 * recorded something. The four enqueued responses are consumed in call order. Afterwards the test
 * checks each callback's outcome, then the request paths and the connection-log body.
 */
package com.norbetro.ydbleapi.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpMethodTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Answers are handed to the main thread, as the manager expects. */
    private String answer() throws InterruptedException {
        // There are up to 500 rounds of 10 ms, about five seconds. poll() returns null if nothing
        // arrived.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.poll();
    }

    /**
     * A success records its values and the class of the last one, which tells a Long time apart
     * from a String time.
     */
    private final HttpInterface.GeneralCallback record = new HttpInterface.GeneralCallback() {
        public void onSuccess(Object... objects) {
            answers.add("success " + Arrays.toString(objects) + " " + objects[objects.length - 1].getClass().getSimpleName());
        }

        public void onError(int code, String msg) {
            answers.add("error " + code + " " + msg);
        }

        public void onWrong(String msg) {
            answers.add("wrong " + msg);
        }
    };

    @Test
    public void answersWithTheValuesTheManagerReads() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Context app = RuntimeEnvironment.getApplication();
        YDBleManager.getInstance().mContext = app;
        // Both addresses are the server root, so request paths start at /v3.
        YDBleManager.getInstance().setYDAppMark("mark", server.url("/").toString(), server.url("/").toString());
        HttpMethod method = new HttpMethod();
        server.enqueue(new MockResponse().setBody("{\"err_code\":0,\"result\":{\"time\":1700000000}}"));
        server.enqueue(new MockResponse().setBody("{\"err_code\":0,\"result\":{\"time\":1700000000}}"));
        server.enqueue(new MockResponse().setBody("{\"err_code\":4001,\"err_msg\":\"no key\"}"));
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>"));

        method.fetchServerTime(app, record);
        // The same JSON answer arrives as a Long from fetchServerTime and as a String from
        // getServerTime.
        assertEquals("success [0, 1700000000] Long", answer());
        method.getServerTime(app, record);
        assertEquals("success [0, 1700000000] String", answer());
        // This call takes the SDK-facing YDBleCallback, not HttpInterface's, so it needs a
        // separate recorder.
        method.getBleKeyListFromServer(app, "dev1", new YDBleCallback.GeneralCallback() {
            public void onSuccess(Object... objects) {
                answers.add("success");
            }

            public void onError(int code, String msg) {
                answers.add("error " + code + " " + msg);
            }
        });
        assertEquals("error 4001 no key", answer());
        method.connectionLog(app, "dev1", 3, 2, 0, "failed", record);
        // Here an HTML 502 reaches onWrong with the parse message rather than onError.
        assertEquals("wrong Json parse error", answer());
        assertEquals("/v3/time", server.takeRequest().getPath());
        // The getServerTime request is skipped without checking its path.
        server.takeRequest();
        assertEquals("/v3/lock/dev1/ble_keys", server.takeRequest().getPath());
        String log = server.takeRequest().getBody().readUtf8();
        // The arguments 3 and 2 appear in the JSON body as status and times. The 0 is not checked.
        assertTrue(log.contains("\"status\":3") && log.contains("\"times\":2") && log.contains("\"msg\":\"failed\""));
    }
}
