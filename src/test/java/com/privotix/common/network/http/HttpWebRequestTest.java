/*
 * Starts a JDK HttpServer on a free loopback port. The server records each request's method,
 * Content-Type, X-Zone header and body, and answers "answer to <method>" with 200, or with 404 for
 * /missing. Each test begins an HttpWebRequest with a Result callback, blocks on the callback's
 * latch, and compares a string built from the code, the message and the bytes written to the
 * callback's output stream. The failure cases use a port with no server, a raw socket that sends a
 * short body, a cancel, and an empty URL.
 */
package com.privotix.common.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HttpWebRequest against a server on 127.0.0.1: the body the callback gives goes out, the answer's
 * body comes into the callback's stream, then the result; a failed transport gives code -1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpWebRequestTest {
    private HttpServer server;
    private String url;
    /**
     * Written on the server's handler thread and read on the test thread, so additions are
     * synchronized. Tests read it only after the result latch has released.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + " " + exchange.getRequestHeaders().getFirst("X-Zone") + " " + body);
            }
            // Only the path /missing gets 404. Every other path gets 200 with the same kind of
            // body, which lets a test check that an error body arrives as well.
            int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            byte[] bytes = ("answer to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // Content-Length is set to the exact byte count so the client reads the whole body.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL ends in a slash so a test can append a path such as "missing".
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void getWritesTheAnswerIntoTheCallbackThenReportsIt() throws Exception {
        HttpWebRequest request = new HttpWebRequest(url);
        request.addHeader("X-Zone", "7");
        Result result = new Result(null);
        request.begin(result);

        assertEquals("200 OK answer to GET", result.await());
        // A GET sends no Content-Type and an empty body, so the record is GET, null, the zone 7
        // and an empty body.
        assertEquals("[GET null 7 ]", requests.toString());
        assertEquals("MyOkHttpWebRequest", result.response.getTag());
        assertEquals(url, result.response.getUrl());
    }

    @Test
    public void postJsonSendsTheCallbackStreamFromItsMark() throws Exception {
        HttpWebRequest request = new HttpWebRequest(url);
        request.setMethod("post");
        request.setContentType("application/json; charset=utf-8");
        ByteArrayInputStream body = new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // Consumes one byte so the stream's position moves past the opening brace. The server
        // still receives the whole JSON, so the JSON path sends from the mark, which is still
        // position 0.
        body.read();
        Result result = new Result(body);
        request.begin(result);

        assertEquals("200 OK answer to POST", result.await());
        assertEquals("[POST application/json; charset=utf-8 null {\"a\":1}]", requests.toString());
    }

    @Test
    public void postOfAnotherTypeStreamsTheBody() throws Exception {
        HttpWebRequest request = new HttpWebRequest(url);
        request.setMethod("POST");
        request.setContentType("application/octet-stream");
        // Nothing is consumed here, and an octet-stream body is expected to arrive whole.
        Result result = new Result(new ByteArrayInputStream("raw bytes".getBytes(StandardCharsets.UTF_8)));
        request.begin(result);

        assertEquals("200 OK answer to POST", result.await());
        assertEquals("[POST application/octet-stream null raw bytes]", requests.toString());
    }

    @Test
    public void httpErrorCodeComesWithItsBody() throws Exception {
        Result result = new Result(null);
        new HttpWebRequest(url + "missing").begin(result);

        // A 404 is reported with its code and message, and its body is still written to the output
        // stream.
        assertEquals("404 Not Found answer to GET", result.await());
    }

    @Test
    public void serverDownGivesCodeMinusOne() throws Exception {
        int port;
        // Binds a free port and closes the socket at once, so nothing is expected to be listening
        // when the request connects.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Result result = new Result(null);
        new HttpWebRequest("http://127.0.0.1:" + port + "/").begin(result);

        // Only the code is compared here. The message carries the exception text and is checked
        // next.
        assertEquals("-1", result.await().split(" ")[0]);
        assertTrue(result.response.getMessage(), result.response.getMessage().contains("ConnectException"));
    }

    @Test
    public void aBodyCutShortGivesCodeMinusOne() throws Exception {
        try (ServerSocket cutting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cutting.accept()) {
                    // Reads part of the request, then declares Content-Length 100 but sends only
                    // four bytes and closes. The client therefore sees the body end early.
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nonly".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }).start();
            Result result = new Result(null);
            new HttpWebRequest("http://127.0.0.1:" + cutting.getLocalPort() + "/").begin(result);

            // A truncated body counts as a transport failure with code -1, not as a 200.
            assertEquals("-1", result.await().split(" ")[0]);
        }
    }

    @Test
    public void aCanceledRequestCanBeBegunAgain() throws Exception {
        HttpWebRequest request = new HttpWebRequest(url);
        Result canceled = new Result(null);
        request.begin(canceled);
        // Cancels right after begin, and the first result must report -1.
        request.cancel();
        assertEquals("-1", canceled.await().split(" ")[0]);
        // end() runs on OkHttp's thread right after the failure is reported.
        Thread.sleep(200);

        Result again = new Result(null);
        // The same request object is begun again and must reach the server normally.
        request.begin(again);
        assertEquals("200 OK answer to GET", again.await());
    }

    @Test
    public void badUrlGivesCodeMinusOneAtOnce() {
        Result result = new Result(null);
        // An empty URL fails before any network use. onResult has therefore run by the time begin
        // returns, and no await is needed.
        new HttpWebRequest("").begin(result);

        assertEquals(-1, result.response.getCode());
        // In this case the URL field carries the error text.
        assertEquals("url null or empty", result.response.getUrl());
    }

    /** The caller's side: a body to send, a stream for the answer, and the result. */
    private static final class Result implements IAsyncCallback {
        /**
         * Returned as the request body. It is null for requests that send none.
         */
        private final InputStream body;
        /**
         * Collects the answer body that the request writes.
         */
        private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
        /**
         * Released once by onResult, and await waits up to 10 seconds on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * The code passed to getOutputStream, which await compares with the response code.
         */
        private int outputCode;
        IWebResponse response;

        Result(InputStream body) {
            this.body = body;
        }

        @Override
        public InputStream getInputStream() {
            return body;
        }

        @Override
        public OutputStream getOutputStream(int code) {
            outputCode = code;
            return answer;
        }

        @Override
        public void onResult(IWebResponse response) {
            this.response = response;
            done.countDown();
        }

        String await() throws Exception {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Codes of 0 or below skip this check. For a positive code, the stream must have been
            // requested with that same code.
            if (response.getCode() > 0) {
                assertEquals(response.getCode(), outputCode);
            }
            // Joins code, message and body, for example "200 OK answer to GET", with the body
            // decoded as UTF-8.
            return response.getCode() + " " + response.getMessage() + " " + answer.toString(StandardCharsets.UTF_8.name());
        }
    }
}
