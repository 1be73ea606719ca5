/*
 * Checks SDKByteBench end to end against a local HTTP server that answers the device_feature path
 * with fixed scores. Init parses its JSON config, posts the app and device details with a
 * signature header, and sends the scores to the Unity object named by gameObject 4 s of
 * main-looper time after Init. The server thread hands each request to a queue, so the test thread
 * can wait for the request and then check its method, signature and body.
 */
package com.weltara.sdk.bytebench;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evnoza.tools.BXUtils;
import com.privotix.unityplugin.UnityMessages;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The device's scores as Unity asks for them: fetched from a server on 127.0.0.1, sent 4 s after Init. */
@RunWith(RobolectricTestRunner.class)
public class SDKByteBenchTest {

    @Test
    public void theServersScoresReachUnity() throws Exception {
        // Capacity 4; add throws if more requests arrive than the queue can hold.
        BlockingQueue<String[]> requests = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose a free port, which getAddress later reads back to build
        // baseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bytebench/api/v1/device_feature", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-BB-Sign"), body});
            byte[] reply = "{\"scores\":{\"cpu_score\":7.5,\"gpu_score\":6}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try (UnityMessages messages = new UnityMessages()) {
            SDKByteBench.Init(RuntimeEnvironment.getApplication(), "{\"appId\":1001,\"appName\":\"Game\",\"appVersion\":\"1.0\",\"did\":\"73\","
                    + "\"baseUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\",\"accessKey\":\"ak\",\"secretKey\":\"sk\","
                    + "\"features\":\"cpu_score;gpu_score;io_score;bogus\",\"gameObject\":\"Bench\"}");
            String[] request = requests.poll(10, TimeUnit.SECONDS);
            assertEquals("POST", request[0]);
            // The signature is the SHA-256 of the body with the secretKey appended, here
            // sha256Encrypt(body + "sk").
            assertEquals(BXUtils.sha256Encrypt(request[2] + "sk"), request[1]);
            // appId is sent as aid and accessKey as access_key, uid goes empty, and neither
            // secretKey nor features appear in the body.
            assertEquals("{\"access_key\":\"ak\",\"aid\":1001,\"app_name\":\"Game\",\"app_version\":\"1.0\",\"device_model\":\""
                    + android.os.Build.MODEL + "\",\"did\":\"73\",\"uid\":\"\"}", request[2]);
            // Gives the SDK's thread time to read the reply before main-looper time is advanced.
            Thread.sleep(200); // the answer is read on the SDK's thread

            // After 3 s nothing has been sent; one more second passes the 4 s mark and exactly one
            // OnGetScore arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(0, messages.of("Bench", "OnGetScore").size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            JSONObject scores = new JSONObject(messages.of("Bench", "OnGetScore").get(0));
            assertEquals(7.5, scores.getDouble("cpu_score"), 0);
            assertEquals(6, scores.getDouble("gpu_score"), 0);
            // io_score, which is missing from the reply, and the unknown bogus both come back as
            // 0, so each requested feature gets a value.
            assertEquals(0, scores.getDouble("io_score"), 0);
            assertEquals(0, scores.getDouble("bogus"), 0);
        } finally {
            // stop(0) closes at once; it sits in finally so the port is released even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
