/*
 * Checks that VKUserCommand asks users.get for the user's id, names and photo fields and returns
 * the API's answer unchanged. A local HttpServer serves the requests, and the test passes its
 * address in the vk.api.url system property. The handler records each request URI. It answers a
 * profile only when the query carries access_token=good and an error object otherwise, both with
 * status 200, so the null case comes from the error in the body.
 */
package com.welteren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.vk.api.sdk.VKApiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The VK profile: users.get with the photo fields, the raw answer, null on an error. */
@RunWith(RobolectricTestRunner.class)
public class VKUserCommandTest {
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("vk.api.url");
        // server is still null if the test failed before creating it.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theProfileComesBackAsTheApiGaveItAndAnErrorGivesNull() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back to build the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] out = (exchange.getRequestURI().getQuery().contains("access_token=good")
                    ? "{\"response\":[{\"id\":7,\"first_name\":\"Ann\"}]}"
                    : "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.setProperty("vk.api.url", "http://127.0.0.1:" + server.getAddress().getPort());

        assertEquals("{\"response\":[{\"id\":7,\"first_name\":\"Ann\"}]}", new VKUserCommand().execute(new VKApiManager("good")));
        // The field list is URL-encoded, with %2C for each comma, and the query also carries the
        // API version and the token.
        assertEquals("/method/users.get?fields=id%2Cfirst_name%2Clast_name%2Cphoto_big%2Cphoto_max%2Cphoto_medium%2Cphoto%2Cphoto_max_orig&v=5.131&access_token=good", asked.get(0));
        // An error answered with HTTP 200 still gives null.
        assertNull(new VKUserCommand().execute(new VKApiManager("expired")));
    }
}
