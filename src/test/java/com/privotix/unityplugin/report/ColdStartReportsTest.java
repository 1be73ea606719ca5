/*
 * Drives the launch log and both cold-start senders under Robolectric against a local
 * ReportServer, which splits each received record into its pipe-separated fields. The senders keep
 * static state that outlives a test, so setUp resets it: both cold-start switches go back to -1,
 * the pending and waiting lists are emptied, the ad-id check flag is cleared, and the ad id is
 * blanked in AppInfo and in DeviceInformation's gathered parameters. tearDown blanks the ad id
 * again and closes the server. Each test idles the main looper so that posted checks run, then
 * reads what reached the server.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrevo.sdk.DeviceInformation;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.ReportServer;
import com.privotix.unityplugin.SDKCommonReport;
import com.privotix.unityplugin.SDKReportManager;
import com.privotix.unityplugin.Utile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/** R5, R6, J22: the launch log with its ad-id placeholder, and the cold-start records of both senders. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartReportsTest {
    private Activity activity;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        // setup() runs the activity through its start-up lifecycle, so the Init calls below get a
        // live application and activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.Init(activity.getApplication(), true);
        AppInfo.InitActivity(activity, true);
        DeviceInformation.Init(activity, true);
        // The server is opened before Init so that its port can be handed to ReportManager.
        server = new ReportServer().asAppReportServer();
        // All zeros, as in ReportManagerTest, lets each record keep the zone, account and level it
        // is sent with.
        ReportManager.SetAccountInfo(0, 0, 0);
        ReportManager.Init("127.0.0.1", server.port());
        // With no reporter installed, records take the old path to the server and do not go to a
        // reporter left behind by another test.
        ReportManager.setLogReporter(null);
        sdk_coldstartapp_elapsedtime_log.setLogReporter(null);
        SDKCommonReport.setLogReporter(null);
        // The sender's switch, and the same field on the SDKReportManager instance, are set back
        // to -1 so that the switch is decided again on the next report; the last test depends on
        // this after it writes its preference.
        ReportServer.setStatic(sdk_coldstartapp_elapsedtime_log.class, "mIsReportColdStartEnable", -1);
        Field enable = SDKReportManager.class.getDeclaredField("mIsReportColdStartEnable");
        enable.setAccessible(true);
        enable.set(SDKReportManager.getInstance(), -1);
        unity2017_launch_log.setActivity(activity);
        // Clearing the flag lets the launch log schedule a fresh ad-id check on this test's own
        // main looper.
        unity2017_launch_log.sAdvertisingIdCheckScheduled.set(false);
        ((List<?>) field(unity2017_launch_log.class, "sPendingReports")).clear();
        // Records that earlier tests queued while no server listened are not this test's.
        ((List<?>) field(SDKCommonReport.class, "mWaitSendList")).clear();
        ((List<?>) field(SDKCommonReport.class, "mNewSendList")).clear();
        // Both sources are blanked: AppInfo's own value and the map that DeviceInformation's
        // gathering fills.
        AppInfo.setGPSAdId("");
        gpsAdId("");
    }

    @After
    public void tearDown() throws Exception {
        AppInfo.setGPSAdId("");
        gpsAdId("");
        server.close();
    }

    /**
     * Reads a static field whatever its access, because get(null) only works for static members.
     */
    private static Object field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The ad id that DeviceInformation's gathering found. */
    @SuppressWarnings("unchecked")
    private static void gpsAdId(String id) throws Exception {
        // Takes DeviceInformation's own lock so that this put cannot interleave with its gathering
        // thread writing the same map.
        ReentrantLock lock = (ReentrantLock) field(DeviceInformation.class, "mThreadLock");
        lock.lock();
        try {
            ((Map<String, String>) field(DeviceInformation.class, "mAllParameters")).put("gps_adid", id);
        } finally {
            lock.unlock();
        }
    }

    @Test
    public void aLaunchLogWaitsForTheAdIdAndGoesOutWithIt() throws Exception {
        // While the device information is still being gathered.
        AtomicBoolean wifiInfoFinished = (AtomicBoolean) field(DeviceInformation.class, "mIsWifiInfoFinished");
        // Marks the gathering as unfinished, and restores the real state in finally so that later
        // tests are not affected.
        boolean wasFinished = wifiInfoFinished.getAndSet(false);
        try {
            unity2017_launch_log.report("Calls", "line\none");
            // Idling 600 ms runs the posted ad-id checks; with no ad id and the gathering
            // unfinished, the record is held, and assertNothing waits 300 ms to confirm that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            server.assertNothing(300);

            // Once an ad id appears, the next posted check sends the held record carrying it.
            gpsAdId("gaid-later");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        } finally {
            wifiInfoFinished.set(wasFinished);
        }

        String[] f = server.fields();
        // The launch record has 38 fields: f[4] holds the type and f[5] the ad id, and f[11] and
        // f[12] hold the tag and the message, whose newline arrives as a backslash and n.
        assertEquals(38, f.length);
        assertEquals(AppInfo.getAPKVersionCode() + "|" + AppInfo.getClientVersion() + "|unity2017_launch_log|gaid-later",
                String.join("|", f[0], f[1], f[4], f[5]));
        assertEquals("Calls|line\\none", f[11] + "|" + f[12]);
    }

    @Test
    public void withoutAnAdIdTheRecordsGoOutOnceTheDeviceInformationIsComplete() throws Exception {
        DeviceInformation.FatchWifiStateInfo(activity);
        // Polls up to 200 times 50 ms, about 10 s, for the gathering to finish.
        for (int i = 0; i < 200 && !DeviceInformation.IsFinished(); i++) {
            Thread.sleep(50);
        }
        // Blanked after the gathering, which may itself have put an id in the map.
        gpsAdId("");

        unity2017_launch_log.report("Calls", "no id");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String[] f = server.fields();
        // f[5] is empty: with the gathering complete, the record goes out without waiting for an
        // id.
        assertEquals("|Calls|no id", String.join("|", f[5], f[11], f[12]));
        sdk_coldstartapp_elapsedtime_log.Report(activity, "SDKOverride");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The cold-start record's ad-id field, index 9, is empty for the same reason.
        assertEquals("", server.fields()[9]);
    }

    @Test
    public void bothColdStartSendersWriteTheSameFieldsAndTheSwitchStopsThem() throws Exception {
        AppInfo.setGPSAdId("gaid-now");
        sdk_coldstartapp_elapsedtime_log.Report(activity, "SDKOverride", "acct", "zone", "", "preSetup");
        String[] direct = server.fields();
        SDKReportManager.getInstance().reportColdStartApp(activity, "SDKOverride", "acct", "zone", "", "preSetup");
        String[] common = server.fields();

        // The cold-start record has 30 fields, and the ad id sits at index 9, unlike the launch
        // log's index 5.
        assertEquals(30, direct.length);
        assertEquals(AppInfo.getAPKVersionCode() + "|" + AppInfo.getClientVersion() + "|0|sdk_coldstartapp_elapsedtime_log|SDKOverride",
                String.join("|", direct[0], direct[1], direct[2], direct[4], direct[5]));
        assertEquals("gaid-now|acct|zone||preSetup||0|0", String.join("|", direct[9], direct[20], direct[21], direct[22], direct[23],
                direct[27], direct[28], direct[29]));
        // All but the send time, the disk sizes, which each sender asks for on its own, and the
        // Android id (none here), where each tries its two sources in the other order.
        for (int i : new int[] {3, 11, 24, 25}) {
            // Blanks the same four indices in both arrays, so the join below compares everything
            // else.
            direct[i] = common[i] = "";
        }
        assertEquals(String.join("|", direct), String.join("|", common));

        // A stored "0", read again because the field is reset to -1 below, keeps the sender from
        // sending anything.
        Utile.SetSharedPreferences(activity, "_REPORT_COLDSTART_", "0", true);
        ReportServer.setStatic(sdk_coldstartapp_elapsedtime_log.class, "mIsReportColdStartEnable", -1);
        sdk_coldstartapp_elapsedtime_log.Report(activity, "SDKOverride");
        server.assertNothing(300);
    }
}
