/*
 * Starts MLSDKLogReportInit under Robolectric with two local servers. logServer, whose address is
 * written to the cached ip:port preference, receives the JSON log lines, and reportServer, behind
 * ReportManager, shows whether anything still took the old path. setUp resets the static start
 * state (flags false, sStarting true, device id and queue null, the poll flag cleared) and the
 * reporters of all three senders. tearDown restores the game plugin and the native-login device
 * id. Each test calls start, waits for sStarting to clear through awaitStarted, then reads and
 * parses the lines from logServer.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.lanrevo.sdk.DeviceInformation;
import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.GamePluginLoader;
import com.privotix.unityplugin.IGamePlugin;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.OverseaPlugin;
import com.privotix.unityplugin.ReportServer;
import com.privotix.unityplugin.SDKCommonReport;
import com.privotix.unityplugin.UnityPlayerPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * R7/R8: the log-report start (switch, environment from the string resources, the wrapper that
 * queues lines until a device id exists) and delivery through the MLSDKLogReport stand-in to a log
 * server named by the cached ip:port pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class MLSDKLogReportInitTest {
    private static final String SWITCH = "mlsdk_logreport_Key_Switch_j";
    private Activity activity;
    private ReportServer logServer;
    private ReportServer reportServer;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.Init(activity.getApplication(), true);
        AppInfo.InitActivity(activity, true);
        DeviceInformation.Init(activity, true);
        DeviceInformation.FatchWifiStateInfo(activity);
        logServer = new ReportServer();
        reportServer = new ReportServer().asAppReportServer();
        ReportManager.Init("127.0.0.1", reportServer.port());
        // The start reads this cached pair, so lines go to logServer's port.
        UnityPlayerPrefs.setString(activity, "mlsdk_logreport_CacheKey_IPPortPairs1", "127.0.0.1:" + logServer.port(), true);
        for (String name : new String[] {"mIsStarted", "sEnable", "mCanUse", "sIsBreakOldReport"}) {
            ReportServer.setStatic(MLSDKLogReportInit.class, name, false);
        }
        // sStarting begins true, as it is while a start runs; awaitStarted polls until the start
        // clears it.
        ReportServer.setStatic(MLSDKLogReportInit.class, "sStarting", true);
        ReportServer.setStatic(MLSDKLogReportInit.class, "sDeviceId", null);
        ReportServer.setStatic(MLSDKLogReportInit.class, "queueItems", null);
        // A poll posted in an earlier test went with that test's main looper.
        MLSDKLogReportInit.sDeviceIdCheckScheduled.set(false);
        clearReporters();
    }

    @After
    public void tearDown() throws Exception {
        // The plugin and device id are static, so they are put back for later tests.
        ReportServer.setStatic(GamePluginLoader.class, "mPlugin", null);
        ReportServer.setStatic(NativeLogin.class, "mDeviceID", "");
        clearReporters();
        logServer.close();
        reportServer.close();
    }

    private static void clearReporters() {
        ReportManager.setLogReporter(null);
        sdk_coldstartapp_elapsedtime_log.setLogReporter(null);
        SDKCommonReport.setLogReporter(null);
    }

    private JSONObject logLine() throws Exception {
        // Waits up to 10 s for the next line; null means none arrived.
        byte[] line = logServer.next(10000);
        assertNotNull("no log line came", line);
        return new JSONObject(new String(line, StandardCharsets.UTF_8));
    }

    private void awaitStarted() throws InterruptedException {
        // Polls every 20 ms for up to 10 s, and the assert fails if the start is still running
        // after that.
        long end = System.currentTimeMillis() + 10000;
        while (MLSDKLogReportInit.sStarting && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(MLSDKLogReportInit.sStarting);
    }

    @Test
    public void linesWaitForTheDeviceIdThenReachTheLogServerWithIt() throws Exception {
        // The game plugin has no device id until the test gives one.
        AtomicReference<String> id = new AtomicReference<>("");
        IGamePlugin real = new OverseaPlugin();
        // The proxy answers buildDeviceId from id and forwards every other call to the real
        // plugin, so the device id stays empty until the test sets it.
        ReportServer.setStatic(GamePluginLoader.class, "mPlugin", Proxy.newProxyInstance(IGamePlugin.class.getClassLoader(),
                new Class<?>[] {IGamePlugin.class}, (p, m, a) -> m.getName().equals("buildDeviceId") ? id.get() : m.invoke(real, a)));
        ReportServer.setStatic(NativeLogin.class, "mDeviceID", "");

        MLSDKLogReportInit.start(activity);
        // Sent while no device id exists, so the wrapper queues it.
        ReportManager.StandarReport_Send("client_test_v3", "first");
        // Set before waiting, so the running start can pick the id up.
        id.set("and_test_device");
        awaitStarted();
        ReportManager.StandarReport_Send("client_test_v3", "second");
        // Runs any device-id polls posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // Built from the same getters as the sender; the {osslog_datetime} and {osslog_client_ip}
        // tokens stay literal in logData.
        String header = "{osslog_datetime}|" + AppInfo.getMLSDKAccountId() + "|" + AppInfo.getMLSDKZoneId() + "|" + AppInfo.getMLSDKLevel()
                + "|" + AppInfo.getMLSDKUserCreateTime() + "|{osslog_client_ip}|2|" + AndroidUtile.getOsVersion() + "|" + AppInfo.getChannel()
                + "|and_test_device|" + AndroidUtile.GetNetworkType(activity) + "|" + (AndroidUtile.CheckEmulator() ? "1" : "0")
                + "|" + AppInfo.getRealVersion() + "|" + AppInfo.getClientGameVersion() + "||";
        // The queued line goes out when the start ends, the later one at once: either may be first.
        Set<String> texts = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject line = logLine();
            assertEquals(1, line.getInt("appId"));
            assertEquals("and_test_device", line.getString("deviceId"));
            assertEquals("reportserver_client_test_v3", line.getString("logName"));
            texts.add(line.getString("logData"));
        }
        assertEquals("[" + header + "first, " + header + "second]", texts.toString());
        // One of the ten starts that the switch resource gives is used up.
        assertEquals("9", UnityPlayerPrefs.getString(activity, SWITCH, ""));
    }

    @Test
    public void breakingTheOldReportSendsEveryConsumerToTheLogServerOnly() throws Exception {
        // The leading 3 is the count of starts left, and the test name ties the last field to
        // breaking the old report.
        UnityPlayerPrefs.setString(activity, SWITCH, "3|0|0|0|1", true);
        MLSDKLogReportInit.start(activity);
        awaitStarted();
        // The start uses up one: 3 becomes 2, and the other fields are kept.
        assertEquals("2|0|0|0|1", UnityPlayerPrefs.getString(activity, SWITCH, ""));
        // Both senders now share one reporter object.
        assertSame(ReportManager.logReporter, SDKCommonReport.logReporter);

        // Taken before sending; with the clock standing still, the line holds this same value.
        long since = SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime();
        SDKCommonReport.SendReport("1|100|0", "client_common", "content");
        JSONObject line = logLine();
        assertEquals("reportserver_client_common", line.getString("logName"));
        // The given prefix "1|100|0" comes after the two tokens, followed by the elapsed time, the
        // type and the content.
        assertEquals("{osslog_datetime}|{osslog_client_ip}|1|100|0|" + since + "|client_common|content", line.getString("logData"));
        // With the old path broken, nothing reaches ReportManager's server.
        reportServer.assertNothing(500);
    }

    @Test
    public void aSwitchOfMinusOneTurnsReportingOff() throws Exception {
        UnityPlayerPrefs.setString(activity, SWITCH, "-1", true);
        // Queued before any start, to show that an off switch does not send it.
        MLSDKLogReportInit.queueReport("client_test", "queued before the start");

        MLSDKLogReportInit.start(activity);

        assertFalse(MLSDKLogReportInit.sEnable);
        assertNull(ReportManager.logReporter);
        assertNull(SDKCommonReport.logReporter);
        // -1 is left as is, not counted down.
        assertEquals("-1", UnityPlayerPrefs.getString(activity, SWITCH, ""));
        // The queue is dropped, not sent.
        MLSDKLogReportInit.flushQueue(false);
        logServer.assertNothing(300);
    }
}
