/*
 * Exercises HttpManager's static calls against a MockWebServer on a free local port. Each setUp
 * writes that server's /saas and /passport URLs into the YDBleManager singleton. Responses are
 * consumed in the order enqueued, and every callback outcome is pushed onto a blocking queue. The
 * tests check how err_code, the HTTP status and unparsable bodies map onto onSuccess, onError and
 * onWrong, and how log files are zipped and uploaded with progress reports.
 */
package com.norbetro.ydbleapi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpManager against a local server on 127.0.0.1 (the SDK's server address setting points there). */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A queue is used because callbacks may arrive on another thread. answer() waits on it.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The singleton outlives each test, so its context and addresses are rewritten every time
        // to point at this test's port.
        YDBleManager.getInstance().mContext = RuntimeEnvironment.getApplication();
        YDBleManager.getInstance().setYDAppMark("mark", server.url("/saas").toString(), server.url("/passport").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A null success is recorded as "success" because LinkedBlockingQueue rejects null. onWrong
     * records only its code, and progress values are recorded as Integers.
     */
    private <T> HttpInterface.ProgressCallback<T> record() {
        return new HttpInterface.ProgressCallback<T>() {
            public void onSuccess(T result) {
                answers.add(result == null ? "success" : result);
            }

            public void onError(int code, String msg) {
                answers.add("error " + code + " " + msg);
            }

            public void onWrong(int code, String msg) {
                answers.add("wrong " + code);
            }

            public void onProgress(int progress) {
                answers.add(progress);
            }
        };
    }

    private Object answer() throws InterruptedException {
        // This returns null after 10 seconds, so a missing callback fails the following assertion
        // instead of hanging the test.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void answersByErrCodeHttpStatusAndMissingResponse() throws Exception {
        // These five responses are consumed by the five calls below, in order.
        server.enqueue(new MockResponse().setBody("{\"err_code\":0,\"result\":{\"token\":\"t1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"err_code\":4001,\"err_msg\":\"bad token\"}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"err_code\":5,\"err_msg\":\"down\"}"));
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>"));
        server.enqueue(new MockResponse().setBody("{\"err_code\":0,\"phone\":\"13800000000\"}"));

        HttpManager.fetchBleToken("dev1", record());
        assertEquals("t1", ((BleKeyInfo) answer()).getToken());
        RecordedRequest request = server.takeRequest();
        assertEquals("/saas/v3/lock/dev1/ble_token", request.getPath());
        assertEquals("mark", request.getHeader(NetWork.HEADER_APP_MARK));

        HttpManager.fetchBleToken("dev1", record());
        // With HTTP 200 and a non-zero err_code, onError gets err_code and err_msg.
        assertEquals("error 4001 bad token", answer());
        HttpManager.fetchBleToken("dev1", record());
        // With HTTP 500, the code still comes from err_code, but the message is the whole response
        // body.
        assertEquals("error 5 {\"err_code\":5,\"err_msg\":\"down\"}", answer());
        HttpManager.fetchBleToken("dev1", record());
        // A body that is not JSON gives onError with code -1.
        assertEquals("error -1 Json parse error", answer());

        // the token check goes to the passport address and hands on only the phone number
        HttpManager.checkAccessToken("tok", HttpManagerTest.this.<String>record());
        // The phone number is read from a top-level field, not from result.
        assertEquals("13800000000", answer());
        // takeRequest returns requests in arrival order. The first was already taken, so three are
        // skipped to reach the fifth.
        server.takeRequest();
        server.takeRequest();
        server.takeRequest();
        assertEquals("/passport/v1/access_token/check?access_token=tok", server.takeRequest().getPath());

        // With the server gone the connection fails, which ends in onWrong rather than onError.
        server.shutdown();
        HttpManager.fetchBleToken("dev1", record());
        assertEquals("wrong -1", answer());
    }

    @Test
    public void logFilesAreListedUploadedWithProgressAndCleared() throws Exception {
        MyLogger.getLogger().start();
        MyLogger.ddLog("HttpManagerTest").e("line for the log file");
        // The first file the logger reports is the one that was just written.
        File log = MyLogger.getLogger().getLogFilePaths().get(0);
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("line for the log file"));

        server.enqueue(new MockResponse().setBody("{\"err_code\":0}"));
        HttpManager.uploadLogFile("dev1", "title", "text", MyLogger.getLogger().getLogFolderPath(), record());
        Object last = answer();
        // Drains the progress Integers and checks that the last one before the final outcome is
        // 100. For example, with 37, 100, "success": last=37 and next=100 continues, then last=100
        // and next="success" asserts 100.
        while (last instanceof Integer) {
            Object next = answer();
            if (!(next instanceof Integer)) {
                assertEquals(100, last);
            }
            last = next;
        }
        assertEquals("success", last);
        // The upload is multipart, with a zip part named logFile. The log's file name appears in
        // the body because zip entry headers store names uncompressed.
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"logFile\"; filename=\"YDBleLog.zip\""));
        assertTrue(body.contains(log.getName()));

        // Clearing deletes the files, so the list comes back empty.
        MyLogger.getLogger().clear();
        assertTrue(MyLogger.getLogger().getLogFilePaths().isEmpty());
    }
}
