/*
 * Drives GPM through its Unity entry points and follows a Java crash to the report that gets
 * posted. Servers extends k and is installed through setDefault. Posts to a device_register URL
 * get fixed device and install ids, and every byte-body post is recorded. Order matters:
 * InitConfig and InitJava start the crash SDK, its handler is captured at once, Servers is
 * installed before an activity resume triggers registration, and custom params and tags are added
 * before the crash so that they appear in the report.
 */
package com.weltara.sdk.gsdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.bytedance.common.utility.k;
import com.privotix.unityplugin.Utile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** GPM as Unity drives it: the config, the crash SDK's start, the device's ids and a Java crash's report. */
@RunWith(RobolectricTestRunner.class)
public class GPMTest {

    /** The servers: device registration answers ids, the crash server takes each report. */
    static class Servers extends k {
        /**
         * Copy-on-write because registration posts can be added from other threads while the test
         * thread iterates over the list.
         */
        final List<String[]> posts = new CopyOnWriteArrayList<>();

        @Override
        public String get(String url, Map<String, String> headers, a context) {
            // Gets and form posts answer empty; only byte-body posts matter in this test.
            return "";
        }

        @Override
        public String post(String url, List<Pair<String, String>> params, Map<String, String> headers, a context) {
            return "";
        }

        @Override
        public String post(String url, byte[] data, Map<String, String> headers, a context) {
            posts.add(new String[]{url, new String(data, StandardCharsets.UTF_8)});
            // Registration posts get fixed ids that GetDeviceId and GetInstallId must then return;
            // every other post answers success.
            return url.contains("device_register") ? "{\"device_id\":\"7300012345\",\"install_id\":\"6900011111\"}" : "{\"message\":\"success\"}";
        }
    }

    @Test
    public void aJavaCrashIsReportedWithTheGamesParamsTagsAndDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The appId, channel and appVersion given here reappear in the report's header.
        GPM.InitConfig(activity, "{\"appId\":\"1001\",\"channel\":\"test\",\"serverRegion\":\"10\",\"appVersion\":\"1.2.3\",\"appVersionCode\":\"123\"}");
        GPM.InitJava(app, Activity.class.getCanonicalName(), true);
        // The crash SDK's handler, taken at once: an earlier test's ExceptionHandler puts its own back
        // as the default every 500 ms.
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Servers servers = new Servers();
        k.setDefault(servers);
        Robolectric.buildActivity(Activity.class).setup(); // an unregistered device registers on resume
        // Polls for up to 100 × 50 ms = 5 s and leaves as soon as a device id arrives.
        for (int i = 0; i < 100 && GPM.GetDeviceId().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("7300012345", GPM.GetDeviceId());
        assertEquals("6900011111", GPM.GetInstallId());

        GPM.AddCustomParams("{\"level\":3}");
        GPM.AddTags("{\"scene\":\"battle\"}");
        // Calling the captured handler directly, rather than throwing, reports the crash while the
        // test thread keeps running.
        crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // The last post other than a registration: the device may register again meanwhile.
        String[] report = null;
        for (String[] post : servers.posts) {
            if (!post[0].contains("device_register")) {
                report = post;
            }
        }
        assertEquals("https://singapore.reporting.example/monitor/collect/c/crash", report[0]);
        JSONObject body = new JSONObject(report[1]);
        assertTrue(body.getString("data").startsWith("java.lang.IllegalStateException: boom"));
        // The custom params appear under custom and the tags under filter.
        assertEquals("3", body.getJSONObject("custom").getString("level"));
        assertEquals("battle", body.getJSONObject("filter").getString("scene"));
        JSONObject header = body.getJSONObject("header");
        assertEquals("1001", header.getString("aid"));
        assertEquals("test", header.getString("channel"));
        assertEquals("1.2.3", header.getString("app_version"));
        assertEquals("7300012345", header.getString("device_id"));
        // The crash also leaves a marker file in the MLSDK cache dir, which may appear after the
        // handler returns, so it is polled for up to 100 × 20 ms = 2 s.
        File marker = new File(Utile.GetCacheDir(app, "MLSDK"), "ML-UncaughtException.temp");
        for (int i = 0; i < 100 && !marker.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(marker.exists());
        // Runs any main-looper tasks the crash queued before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
