/*
 * Drives SDKValneria as Unity would and reads its answers from standard output. Each message to
 * Unity is printed as a line starting with "UnitySendMessage", followed by object, method and
 * payload, so setUp redirects System.out into out for await to scan. setUp also fixes the
 * battery's voltage and current and moves the clock on. restart then resets, through reflection,
 * the monitor's process-wide state: its initialized flag, caches and last thermal event would
 * otherwise carry one test's scene into the next. config builds each configuration from a minimum
 * SDK version, the thermal plugin preference, a top-level agent section and a scene map.
 */
package com.weltara.sdk.gsdk.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.bytedance.ttgame.valneria.ConfigGetImpl;
import com.bytedance.ttgame.valneria.ValneRia;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import valneria.app.SampleManager;
import valneria.app.ValneRiaImpl;

/** The performance monitor as Unity drives it: Init, Start and Stop a scene, GetLastAgentData. */
@RunWith(RobolectricTestRunner.class)
public class SDKValneriaTest {
    /**
     * Battery sampling every 1000 ms; used both at the top level of each config and inside scene
     * items.
     */
    private static final String AGENT = "\"agent\":{\"battery\":{\"interval\":1000}}";
    /**
     * Sits under preference.plugin.thermal in every config, with a threshold of 1200 that the
     * sampled current is compared with.
     */
    private static final String PLUGIN = "\"preference\":{\"plugin\":{\"thermal\":{\"over_heat_threhold\":1200}}}";

    /**
     * Collects everything printed, including the UnitySendMessage lines that await looks for.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sticky, so a later battery receiver gets it at once. A voltage of 3850 reads back as
        // 3.85, and the current of -450000 set below reads back as 450.0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
        shadowOf(app.getSystemService(BatteryManager.class)).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450000);
        // The thermal plugin reports once its event interval has passed since the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // Runs before System.out is redirected, so anything the old monitor prints while quitting
        // stays out of out.
        restart();
        saved = System.out;
        // autoflush makes each println reach out as soon as it is written.
        System.setOut(new PrintStream(out, true));
    }

    /** The monitor is one per process: quit the last one, so that Init starts a new one. */
    private static void restart() throws Exception {
        // Quitting ends the old loop thread. Clearing initialized lets Init start a new monitor,
        // emptying both SampleManager caches drops old samples, and lastThermalEvent goes back to
        // -1.
        ValneRia.instance().quit();
        ((AtomicBoolean) field(ValneRiaImpl.class, "initialized").get(ValneRia.instance())).set(false);
        ((Map<?, ?>) field(SampleManager.class, "dataCache").get(SampleManager.INSTANCE)).clear();
        ((Map<?, ?>) field(SampleManager.class, "timestampCache").get(SampleManager.INSTANCE)).clear();
        field(SDKValneria.class, "lastThermalEvent").setInt(null, -1);
    }

    @After
    public void tearDown() {
        // Restores the real standard output saved in setUp.
        System.setOut(saved);
    }

    @Test
    public void aSceneSamplesTheBatteryAndReportsItToUnity() throws Exception {
        // A battle scene with one item that samples every device ("*") and runs the battery agent.
        init(config(1, "{\"battle\":[{\"sample\":\"*\"," + AGENT + "}]}"), "");
        SDKValneria.Start("battle");

        // The prefix ends in "battery|", so only an answer for the battery agent counts; the call
        // repeats until a sample exists.
        JSONObject last = new JSONObject(await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData battery|"));
        assertEquals(450.0, last.getDouble("current"), 0);
        assertEquals(3.85, last.getDouble("voltage"), 0);
        // 1732.5 is 450 × 3.85, the current times the voltage.
        assertEquals(1732.5, last.getDouble("energy"), 0);
        // 450 mA stays under the plugin's 1200 mA threshold.
        assertEquals("0", await(() -> { }, "Perf OnThermalEvent "));

        // Stop uploads the scene's report; with the constant current, the average is 450 and the
        // data is not marked invalid.
        JSONObject report = new JSONObject(await(() -> SDKValneria.Stop("battle"), "Perf OnUpload "));
        assertEquals("battle", report.getString("scene"));
        JSONObject battery = report.getJSONObject("battery");
        assertEquals(450.0, battery.getJSONObject("current").getDouble("avg"), 0);
        assertFalse(battery.getBoolean("invalid"));
    }

    @Test
    public void aNullHeaderLeavesTheLoopRunningForTheNextScene() throws Exception {
        init(config(1, "{\"raid\":[{\"sample\":\"*\"," + AGENT + "}]}"), "");
        // A null header must not stop the loop: the raid scene still samples and uploads.
        ValneRia.instance().updateHeader(null);
        SDKValneria.Start("raid");
        await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData ");
        assertEquals("raid", new JSONObject(await(() -> SDKValneria.Stop("raid"), "Perf OnUpload ")).getString("scene"));
    }

    @Test
    public void theFirstSceneItemWhoseFilterAndSampleMatchRunsWithItsTagAndTheModifiedAgentConfig() throws Exception {
        // The device id ends in 45: "50-99&100" misses, "0-49&100" hits.
        init(config(1, "{\"menu\":["
                + "{\"filter\":{\"os_p\":[\"ios\"]},\"sample\":\"*\",\"tag\":{\"item\":\"ios\"}," + AGENT + "},"
                + "{\"filter\":{\"os_p\":[\"android\"]},\"sample\":\"50-99&100\",\"tag\":{\"item\":\"high\"}," + AGENT + "},"
                + "{\"filter\":{\"os_p\":[\"android\"]},\"sample\":\"0-49&100\",\"tag\":{\"item\":\"low\"}," + AGENT + "}]}"),
                "menu|battery|interval|2000,menu|battery|absent|1");
        // modifyAgentConfig holds comma-separated scene|agent|key|value entries. The interval
        // entry makes the menu scene's battery interval 2000, and the ios item is passed over by
        // its os filter.
        SDKValneria.Start("menu");
        await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData ");

        JSONObject report = new JSONObject(await(() -> SDKValneria.Stop("menu"), "Perf OnUpload "));
        // sample and params.item name the item that ran, the third one.
        assertEquals("0-49&100", report.getString("sample"));
        assertEquals("low", report.getJSONObject("params").getString("item"));
        assertEquals(2000, report.getJSONObject("battery").getInt("interval"));
    }

    @Test
    public void anAgentConfigWithoutIntervalSamplesAtTheDefaultPeriod() throws Exception {
        // The replace also strips the top-level battery interval, so neither level sets one and
        // the report shows the default 1000.
        init(config(1, "{\"lobby\":[{\"sample\":\"*\",\"agent\":{\"battery\":{}}}]}").replace(AGENT, "\"agent\":{\"battery\":{}}"), "");
        SDKValneria.Start("lobby");

        JSONObject last = new JSONObject(await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData battery|"));
        assertEquals(450.0, last.getDouble("current"), 0);
        JSONObject report = new JSONObject(await(() -> SDKValneria.Stop("lobby"), "Perf OnUpload "));
        assertEquals(1000, report.getJSONObject("battery").getInt("interval"));
    }

    @Test
    public void withDelayUploadAReportWaitsForFlush() throws Exception {
        // Like init, but with delayUpload set and only the battery agent.
        SDKValneria.Init(app, new JSONObject().put("agents", "battery").put("gameObject", "Perf").put("did", "1").put("appId", "1001")
                .put("activityConfig", true).put("configData", config(1, "{\"duel\":[{\"sample\":\"*\"," + AGENT + "}]}"))
                .put("delayUpload", true).toString());
        SDKValneria.Start("duel");
        await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData ");
        SDKValneria.Stop("duel");
        // The loop handles its messages in order: once this one runs, the stop has been handled.
        CountDownLatch stopped = new CountDownLatch(1);
        ValneRiaImpl.Companion.getInstance().getLoopThread().getHandler().post(stopped::countDown);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Stop alone uploads nothing; the output is passed as the message so that a failure shows
        // what was printed.
        assertFalse(out.toString(), out.toString().contains("OnUpload"));

        // Flush releases the held report for the duel scene.
        assertEquals("duel", new JSONObject(await(SDKValneria::Flush, "Perf OnUpload ")).getString("scene"));
    }

    @Test
    public void aConfigForANewerSdkOrWithoutAKeyEndsTheMonitor() throws Exception {
        // min_version 2 asks for a newer SDK, so the monitor ends its loop thread.
        init(config(2, "{}"), "");
        assertLoopEnds();

        // The first Init left the monitor marked initialised, so it is reset before the second
        // Init.
        restart();
        // Removing the scene key from an otherwise valid config also ends the loop.
        init(config(1, "{}").replace(",\"scene\":{}", ""), "");
        assertLoopEnds();
    }

    @Test
    public void theCachedConfigServesWhenTheFetchFails() throws Exception {
        // Without a fetched config, Init falls back to this cached content; the last update time
        // of 1 is simply a stored value.
        app.getSharedPreferences("valneRia_config", 0).edit()
                .putString("key_config_content", config(1, "{\"shop\":[{\"sample\":\"*\"," + AGENT + "}]}"))
                .putLong("key_config_last_update_time", 1).commit();
        // Without activityConfig the config is fetched from the region's server; region 0 has none.
        SDKValneria.Init(app, new JSONObject().put("agents", "battery").put("gameObject", "Perf").put("did", "1").put("appId", "1001").toString());
        // The shop scene exists only in the cached config, so reaching OnUpload shows the cache
        // was used.
        SDKValneria.Start("shop");
        await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData ");
        assertEquals("shop", new JSONObject(await(() -> SDKValneria.Stop("shop"), "Perf OnUpload ")).getString("scene"));
    }

    @Test
    public void theConfigComesFromTheSettingsServerAndReportsGoToAppLog() throws Exception {
        // The settings server's answer, with the config as a string under
        // data.settings.valneria_config; it is swapped for an error further down.
        AtomicReference<String> answer = new AtomicReference<>(new JSONObject().put("message", "success")
                .put("data", new JSONObject().put("settings", new JSONObject()
                        .put("valneria_config", config(1, "{\"arena\":[{\"sample\":\"*\"," + AGENT + "}]}")))).toString());
        AtomicReference<String> asked = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the request URI and serves whatever answer holds at that moment.
        server.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points config fetches at the local server; finally resets the property to empty.
        ShadowSystemProperties.override("debug.valneria.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            SDKValneria.Init(app, new JSONObject().put("agents", "battery").put("gameObject", "Perf").put("did", "42").put("appId", "1001").toString());
            SDKValneria.Start("arena");
            await(() -> SDKValneria.GetLastAgentData("battery"), "Perf OnGetLastAgentData ");
            await(() -> SDKValneria.Stop("arena"), "Perf OnUpload ");
            // The fetch sends appId as aid and did as device_id.
            assertEquals("/service/settings/v3/?aid=1001&device_id=42", asked.get());

            String event = null;
            // Keeps the last AppLog message, which is the upload event.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
                event = item.msg;
            }
            assertTrue(event, event.startsWith("onEventV3 mgame_valneria "));
            // The event's parameters follow the fixed "onEventV3 mgame_valneria " prefix as one
            // JSON object.
            JSONObject params = new JSONObject(event.substring("onEventV3 mgame_valneria ".length()));
            assertEquals("arena", params.getString("scene"));
            assertEquals("1001", params.getJSONObject("header").getString("app_id"));
            assertEquals("xuanwu_overseas", params.getString("params_for_special"));

            answer.set("{\"message\":\"error\"}");
            // With an error message from the server, the request gives null.
            assertNull(new ConfigGetImpl().request());
        } finally {
            ShadowSystemProperties.override("debug.valneria.config.url", "");
            server.stop(0);
        }
    }

    /**
     * The scene map is inserted as raw JSON; the replace calls elsewhere depend on the exact AGENT
     * and ,"scene":{} text this produces.
     */
    private static String config(int minVersion, String scene) {
        return "{\"min_version\":" + minVersion + "," + PLUGIN + "," + AGENT + ",\"scene\":" + scene + "}";
    }

    /** Init as Unity calls it, with the config handed in (activityConfig). */
    private void init(String config, String modifyAgentConfig) throws Exception {
        // Two agents, separated by ';', with the config handed in directly through configData.
        SDKValneria.Init(app, new JSONObject().put("agents", "game;battery").put("gameObject", "Perf").put("did", "7300012345")
                .put("appId", "1001").put("activityConfig", true).put("configData", config)
                .put("modifyAgentConfig", modifyAgentConfig).toString());
    }

    /** Repeats the call until Unity is sent a message that starts so, and returns the rest of it. */
    private String await(Runnable call, String prefix) throws InterruptedException {
        // Makes up to 100 rounds with a 100 ms sleep each, about 10 s in all. The whole output is
        // rescanned every round, so the first matching line ever printed wins, even one printed by
        // an earlier call.
        String line = "UnitySendMessage " + prefix;
        for (int i = 0; i < 100; i++) {
            call.run();
            Thread.sleep(100);
            for (String printed : out.toString().split("\n")) {
                if (printed.startsWith(line)) {
                    return printed.substring(line.length()).trim();
                }
            }
        }
        // fail throws, so the null below is never returned.
        fail("no " + line + " in\n" + out);
        return null;
    }

    private static void assertLoopEnds() throws InterruptedException {
        // join waits at most 10 s; a thread that is no longer alive afterwards shows the loop
        // ended by itself.
        Thread loop = ValneRiaImpl.Companion.getInstance().getLoopThread();
        loop.join(10000);
        assertFalse(loop.isAlive());
    }

    /**
     * Opens private fields for restart's reflective resets.
     */
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
