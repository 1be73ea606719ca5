/*
 * Uploads a 16-byte file through QiniuManager to a local HTTP server and checks what reaches that
 * server and what Unity is told. Each test's setUp starts the server, points the
 * "qiniu.upload.url" system property at it, clears the manager's static instance and calls Init
 * and RegisterCallback again, so each test starts from fresh state. The handler reads the mutable
 * status and answer fields on every request, so a test sets them before it uploads. Unity's
 * messages are gathered by UnityMessages and awaited with a timeout, because the upload answers on
 * other threads.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Uploads to Qiniu, against an upload host on this machine: progress, completion, refusal, cancel. */
@RunWith(RobolectricTestRunner.class)
public class QiniuManagerTest {
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private int status = 200;
    /**
     * The reply body; the success test expects it back in the completion message, with the key's
     * slash escaped as "\/".
     */
    private String answer = "{\"hash\":\"FhQ1\",\"key\":\"shots/a.png\"}";
    private File file;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the upload URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // Every request body is kept so the tests can check the multipart form fields and
            // count how many requests came.
            bodies.add(body.toString(StandardCharsets.UTF_8));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The request id the completion message is expected to report as reqId.
            exchange.getResponseHeaders().add("X-Reqid", "req-1");
            // The length is sent in advance, so the whole answer goes back as one fixed-length
            // body.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The trailing slash is part of the URL, and the expected completion messages name this
        // exact string as the host.
        System.setProperty("qiniu.upload.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(activity.getCacheDir(), "a.png");
        // Sixteen bytes, so with chunkSize 4 the expected progress rises in quarters: 4/16, 8/16,
        // 12/16, 16/16 gives 0.25, 0.5, 0.75, 1.0.
        Files.write(file.toPath(), "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        java.lang.reflect.Field instance = QiniuManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the singleton, so the Init below builds a manager with this test's config and not
        // one left over from an earlier test.
        instance.set(null, null);
        HashMap<String, String> config = new HashMap<>();
        config.put("chunkSize", "4");
        config.put("connectTimeout", "2");
        QiniuManager.Init(activity, config);
        HashMap<String, String> callbacks = new HashMap<>();
        callbacks.put("complete", "OnComplete");
        callbacks.put("progress", "OnProgress");
        // Completion and progress go to the "Qiniu" object under these method names, which the
        // tests await.
        QiniuManager.RegisterCallback("Qiniu", callbacks);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("qiniu.upload.url");
    }

    /**
     * Builds the map Upload takes; only the token changes between calls.
     */
    private HashMap<String, String> upload(String token) {
        HashMap<String, String> info = new HashMap<>();
        info.put("FilePath", file.getPath());
        info.put("Bucket", "shots");
        info.put("Token", token);
        info.put("Key", "shots/a.png");
        return info;
    }

    @Test
    public void theFileGoesUpInPiecesAndUnityHearsProgressAndTheAnswer() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            QiniuManager.Upload(upload("tok:sig"));
            String done = unity.await("Qiniu", "OnComplete", 1, 5000).get(0);
            assertEquals("complete, , key: shots/a.png, result: ResponseInfo: {status:200, reqId:req-1, host:"
                    + System.getProperty("qiniu.upload.url") + ", error:null}, JSONObject: {\"hash\":\"FhQ1\",\"key\":\"shots\\/a.png\"}", done);
            assertEquals("[0.25, 0.5, 0.75, 1.0]", unity.of("Qiniu", "OnProgress").toString());
        }
        // The first body has the token and key as form fields and the whole 16-byte file as a part
        // named a.png.
        String body = bodies.get(0);
        assertTrue(body, body.contains("name=\"token\"\r\n\r\ntok:sig\r\n") && body.contains("name=\"key\"\r\n\r\nshots/a.png\r\n"));
        assertTrue(body, body.contains("filename=\"a.png\"\r\nContent-Type: application/octet-stream\r\n\r\n0123456789abcdef\r\n"));
    }

    @Test
    public void aRefusedTokenFailsAMissingOneSendsNothingAndACancelEndsTheUpload() throws Exception {
        status = 401;
        answer = "{\"error\":\"expired token\"}";
        try (UnityMessages unity = new UnityMessages()) {
            // An empty token is expected to send nothing; the final body count of 1 shows that
            // only the next call reached the server.
            QiniuManager.Upload(upload(""));
            QiniuManager.Upload(upload("old:sig"));
            // The 401 status and the server's error text both show up in the single "failed"
            // completion.
            assertEquals("[failed, , key: shots/a.png, result: ResponseInfo: {status:401, reqId:req-1, host:"
                    + System.getProperty("qiniu.upload.url") + ", error:expired token}, JSONObject: {\"error\":\"expired token\"}]",
                    unity.await("Qiniu", "OnComplete", 1, 5000).toString());

            // Unity calls from its own thread; the player cancels before the upload starts on the UI thread.
            Thread unityThread = new Thread(() -> QiniuManager.Upload(upload("tok:sig")));
            unityThread.start();
            unityThread.join();
            // Called after the Upload thread has returned, so the cancel is set before the upload
            // gets its turn on the UI thread.
            QiniuManager.SetCancelled(true);
            assertEquals("cancelled", unity.await("Qiniu", "OnComplete", 2, 5000).get(1));
        }
        // Neither the empty-token upload nor the cancelled one put a request on the server.
        assertEquals(1, bodies.size());
    }
}
