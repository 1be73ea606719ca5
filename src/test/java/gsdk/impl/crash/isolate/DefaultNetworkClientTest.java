/*
 * Checks DefaultNetworkClient's get and post against a local HttpServer that starts on a free port
 * before each test and stops after. The server echoes the request method, the X-Game header and
 * the body, separated by spaces, so each assertion shows what the client sent. It answers /missing
 * with 404 but the same kind of body.
 */
package gsdk.impl.crash.isolate;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The crash SDK's default client against a server on 127.0.0.1: what it sends and what it returns. */
@RunWith(RobolectricTestRunner.class)
public class DefaultNetworkClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the "X-Game" header and the body; /missing answers 404 with a body.
        server.createContext("/", exchange -> {
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void requestsCarryHeadersFormFieldsInOrderAndBytes() {
        DefaultNetworkClient client = new DefaultNetworkClient();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Game", "moba");
        // A header with a null value must not stop the request, though the echo does not show
        // whether it was sent.
        headers.put("X-Empty", null);
        // A GET has no body, so the echo ends with a space after the header value.
        assertEquals("GET moba ", client.get(base + "/a", headers, null));
        // Form fields are joined in list order with & and a repeated name is kept, which gives
        // b=2&a=1&b=3.
        assertEquals("POST moba b=2&a=1&b=3",
                client.post(base + "/a", Arrays.asList(new Pair<>("b", "2"), new Pair<>("a", "1"), new Pair<>("b", "3")), headers, null));
        // With null headers the request has no X-Game, and getFirst gives null, which prints as
        // null.
        assertEquals("POST null {}", client.post(base + "/a", "{}".getBytes(StandardCharsets.UTF_8), null, null));
    }

    @Test
    public void aFailedRequestGivesTheBodyOrNothing() {
        DefaultNetworkClient client = new DefaultNetworkClient();
        // On a 404 the client still returns the body sent with it.
        assertEquals("GET null ", client.get(base + "/missing", null, null));
        // A URL that cannot be parsed gives an empty string, not an exception.
        assertEquals("", client.get("not a url", null, null));
        server.stop(0);
        // With the server stopped the connection fails, and post also gives an empty string.
        assertEquals("", client.post(base + "/a", "{}".getBytes(StandardCharsets.UTF_8), null, null));
    }
}
