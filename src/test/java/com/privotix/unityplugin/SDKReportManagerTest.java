/*
 * Checks two report records sent over TCP to a ReportServer that AppInfo's report address is
 * redirected to in setUp. The first test caches basic info, waits for it to show up in the cache
 * and then expects a deep-link step record that starts with that info. The second test turns
 * AppInfo's static US area counter off and then on, and expects a connection-data record only
 * while it is on. The records are compared after being split at '|'.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.privotix.unityplugin.us.USErrorReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** J22 and R9: the deep-link step record with the cached basic info, and the US connection-data record. */
@RunWith(RobolectricTestRunner.class)
public class SDKReportManagerTest {
    private Activity activity;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.Init(activity.getApplication(), true);
        server = new ReportServer().asAppReportServer();
        // Clears the log reporter before each test.
        SDKCommonReport.setLogReporter(null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Writes a private instance field, which the deep-link test uses to reset state on the shared
     * manager singleton.
     */
    private static void set(Object target, Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void aDeeplinkStepCarriesTheBasicInfoCachedForItsProcess() throws Exception {
        SDKReportManager manager = SDKReportManager.getInstance();
        set(manager, SDKReportManager.class, "basicInfo", null);
        set(manager, SDKReportManager.class, "mIsReportDeeplinkStepEnable", -1);
        // Sets the shared preference "_REPORT_DEEPLINK_STEP_LOG_" to "1" before the step is
        // reported.
        Utile.SetSharedPreferences(activity, "_REPORT_DEEPLINK_STEP_LOG_", "1", true);

        manager.cacheBaseInfoIfNeed(activity, "9|8|0");
        // The cache is filled off the calling thread, so this polls for at most 200 × 10 ms = 2 s
        // before going on.
        for (int i = 0; i < 200 && manager.readBaseInfoFromCache(activity) == null; i++) {
            Thread.sleep(10);
        }
        manager.reportDeeplinkStep(activity, 3, "opened", "a", "b", "c");

        String[] f = server.fields();
        // Field 3 is not fixed by the test, so it is blanked before the comparison.
        f[3] = "";
        // The cached "9|8|0" takes the first three fields and the event name sits in field 4,
        // followed by the step number and its three texts.
        assertEquals("9|8|0||client_deeplink_step_log|3|opened|a|b|c", String.join("|", f));
    }

    @Test
    public void connectionDataIsReportedInTheUsOnly() throws Exception {
        Field field = AppInfo.class.getDeclaredField("sUSAreaInfo");
        field.setAccessible(true);
        // The static counter is shared by every test, so the test restores it to 0 at the end.
        AtomicInteger area = (AtomicInteger) field.get(null);
        area.set(0);
        USErrorReport.SendReport(1, 2, 3, "{\"k\":1}");
        // Area 0 must send no record at all within 300 ms.
        server.assertNothing(300);

        // The US area also moves the report address; the server is named again after.
        area.set(2);
        server.asAppReportServer();
        USErrorReport.SendReport(1, 2, 3, "{\"k\":1}");

        String[] f = server.fields();
        assertEquals(AppInfo.getAPKVersionCode() + "|" + AppInfo.getClientVersion() + "|0|client_connectiondata_pseudonymization_us",
                String.join("|", f[0], f[1], f[2], f[4]));
        assertEquals("1|2|3|{\"k\":1}|" + AppInfo.getAppUUID(null), String.join("|", f[7], f[8], f[9], f[10], f[11]));
        area.set(0);
    }
}
