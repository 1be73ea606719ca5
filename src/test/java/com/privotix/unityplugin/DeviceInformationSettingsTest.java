/*
 * Tests how DeviceInformationSettings masks device identifiers: when init turns masking on, and
 * how mask() saves the raw values to a file cache and later finishes from a masked cache. It also
 * tests how the compliance request talks to a local HTTP server. The request tests build a
 * DeviceInformationUSHttpRequest directly and turn its listener callbacks into a
 * CompletableFuture, so each test can wait with a timeout. Statics on the impl, AppInfo and the
 * API outlive a test, so they are reset before and after each one.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.us.DeviceInformationUSHttpRequestListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Masking of device identifiers: when it applies, the on-disk cache, and the compliance request. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationSettingsTest {
    /**
     * Null in tests that start no server; stop() shuts it down when set.
     */
    private HttpServer server;
    /**
     * Holds each request as its Device_ID header plus its body. Access is synchronized because the
     * server handles requests on its own threads.
     */
    private final List<String> bodies = new ArrayList<>();

    private static void set(Class<?> cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void reset() throws Exception {
        set(DeviceInformationSettingsImpl.class, "sInited", false);
        set(DeviceInformationSettingsImpl.class, "mMask", false);
        // Drops any API object an earlier test left installed.
        DeviceInformationSettings.setAPI(null);
    }

    @After
    public void stop() throws Exception {
        set(AppInfo.class, "mChannel", "nil");
        DeviceInformationSettings.setAPI(null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** A compliance server on 127.0.0.1 that answers each request with the given code, masking each raw value as "enc-" + raw. */
    private String serve(int code) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/compliance/encrypt", exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (bodies) {
                    bodies.add(exchange.getRequestHeaders().getFirst("Device_ID") + " " + request);
                }
                // "datas" is a JSON string that holds an array of {data_type, raw} objects, so it
                // is parsed a second time.
                JSONArray raw = new JSONArray(request.getString("datas"));
                JSONArray masked = new JSONArray();
                for (int i = 0; i < raw.length(); i++) {
                    // Masking is "enc-" plus the raw value, so an empty raw value becomes "enc-"
                    // and each result can be predicted.
                    masked.put(new JSONObject().put("enc", "enc-" + raw.getJSONObject(i).getString("raw")));
                }
                // Code 0 comes with an empty message and any other code with "refused". Both are
                // sent with HTTP 200, so a refusal is only visible in the JSON body.
                byte[] body = new JSONObject().put("code", code).put("message", code == 0 ? "" : "refused")
                        .put("data", new JSONObject().put("datas", masked)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // A body that cannot be parsed gets a 500 with no content.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sends three identifiers with their data types, including an empty DRM id of type 0 to cover
     * an empty raw value. The host is tried first and the ip after it.
     */
    private static CompletableFuture<Object> request(String host, String ip) {
        Map<String, String> raw = new HashMap<>();
        raw.put("mask_id_android_id", "a1");
        raw.put("mask_id_mac_address", "02:00:00:00:00:00");
        raw.put("mask_id_drm_id", "");
        Map<String, Integer> types = new HashMap<>();
        types.put("mask_id_android_id", 4);
        types.put("mask_id_mac_address", 12);
        types.put("mask_id_drm_id", 0);
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        new DeviceInformationSettingsImpl.DeviceInformationUSHttpRequest(raw, types, new DeviceInformationUSHttpRequestListener() {
            @Override
            public void onMaskSuccessFromServer(Map<String, String> masked) {
                // The map is copied so the assertion does not depend on the listener's map
                // afterwards.
                outcome.complete(new HashMap<>(masked));
            }

            @Override
            public void onMaskFailedFromServer(int code, String error) {
                // A failure completes the same future as "code message", so one assert can check
                // either outcome.
                outcome.complete(code + " " + error);
            }
        }, host, ip).exec();
        return outcome;
    }

    @Test
    public void theServersMaskedValuesGoBackToTheirKeysAfterRetriesMoveToTheSecondAddress() throws Exception {
        String url = serve(0);
        // Binding port 0 and closing the socket gives a port with no listener, so every try on the
        // first address is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Object outcome = request("http://127.0.0.1:" + closed, url).get(20, TimeUnit.SECONDS);

        Map<String, String> expected = new HashMap<>();
        expected.put("mask_id_android_id", "enc-a1");
        expected.put("mask_id_mac_address", "enc-02:00:00:00:00:00");
        expected.put("mask_id_drm_id", "enc-");
        // Each masked value comes back under the key of the raw value it was made from.
        assertEquals(expected, outcome);
        // Four tries on the first address, then the second answered.
        assertEquals(1, bodies.size());
        // The Device_ID header carries the android id "a1". The body holds each entry JSON-encoded
        // inside the datas string, hence the escaped quotes.
        assertTrue(bodies.get(0), bodies.get(0).startsWith("a1 {"));
        assertTrue(bodies.get(0), bodies.get(0).contains("{\\\"data_type\\\":4,\\\"raw\\\":\\\"a1\\\"}"));
    }

    @Test
    public void aRefusalOnEveryTryReportsTheServersCodeAndMessage() throws Exception {
        String url = serve(1003);
        // Both addresses point at the same refusing server. The failure reports the server's JSON
        // code and message, not an HTTP error.
        assertEquals("1003 refused", request(url, url).get(20, TimeUnit.SECONDS));
        // Six tries reached the server before the failure was reported.
        assertEquals(6, bodies.size());
    }

    @Test
    public void maskingAppliesToListedChannelsUnlessOptedOutAndFinishesFromTheCache() throws Exception {
        // A fully set-up activity is needed because init behaves differently when it is given the
        // application context below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInformationSettingsImpl.init(activity);
        // The default channel needs no masking.
        assertEquals(DeviceInformationSettings.MASK_STATUS_NOT_REQUIRED, DeviceInformationSettings.getMaskStatus());

        set(AppInfo.class, "mChannel", "and_usa_us");
        UnityPlayerPrefs.setInt(activity, "__USComplianceID__", 0);
        DeviceInformationSettingsImpl.init(activity);
        assertFalse(DeviceInformationSettings.shouldMask());
        UnityPlayerPrefs.remove(activity, "__USComplianceID__", true);
        // With the opt-out removed, init from the application context still leaves masking off;
        // only init from the activity turns it on.
        DeviceInformationSettingsImpl.init(activity.getApplicationContext());
        assertFalse(DeviceInformationSettings.shouldMask());
        DeviceInformationSettingsImpl.init(activity);
        assertTrue(DeviceInformationSettings.shouldMask());
        assertEquals(DeviceInformationSettings.MASK_STATUS_NOT_STARTED, DeviceInformationSettings.getMaskStatus());

        // The first run finds no cache: it saves the raw values and asks the compliance servers,
        // which do not answer here.
        DeviceInformationSettings.mask();
        // mask() writes the raw cache on another thread, so the test polls 500 times at 20 ms,
        // about ten seconds.
        File rawCache = new File(activity.getFilesDir(), "mlsdk_deviceinformation_us_raw");
        for (int i = 0; i < 500 && !rawCache.exists(); i++) {
            Thread.sleep(20);
        }
        JSONObject raw = new JSONObject(AppInfo.readFileCache(activity, "mlsdk_deviceinformation_us_raw"));
        // The raw cache holds a 32-character device unique id.
        assertEquals(32, raw.getString(DeviceInformationSettings.mask_id_device_uniqueid).length());
        // The status stays STARTED because the compliance servers never answer here.
        assertEquals(DeviceInformationSettings.MASK_STATUS_STARTED, DeviceInformationSettings.getMaskStatus());

        // With those raw values unchanged and masked values stored, the next run answers from disk.
        JSONObject masked = new JSONObject();
        // Writes masked values for all six keys. The first run's raw cache is left as it is, so
        // the next run sees unchanged raw values.
        for (String key : new String[] {DeviceInformationSettings.mask_id_device_uniqueid, DeviceInformationSettings.mask_id_android_id,
                DeviceInformationSettings.mask_id_advertising_id, DeviceInformationSettings.mask_id_appset_id,
                DeviceInformationSettings.mask_id_drm_id, DeviceInformationSettings.mask_id_mac_address}) {
            masked.put(key, "m-" + key);
        }
        AppInfo.writeFileCache(activity, "mlsdk_deviceinformation_us", masked.toString());
        // Clears the init flag and the mask switch so the next init runs as a new start.
        reset();
        DeviceInformationSettingsImpl.init(activity);
        CompletableFuture<Map<String, String>> result = new CompletableFuture<>();
        DeviceInformationSettings.mask();
        // The listener is set after mask() is called and still receives the masked map.
        DeviceInformationSettings.setMaskCompleteListener(result::complete);
        assertEquals("m-mask_id_android_id", result.get(10, TimeUnit.SECONDS).get("mask_id_android_id"));
        // All six cached entries are delivered.
        assertEquals(6, result.get().size());
        assertEquals(DeviceInformationSettings.MASK_STATUS_FINISH, DeviceInformationSettings.getMaskStatus());
    }
}
