/*
 * Tests SDKReportClient's launch-log records and DeviceInformation's parameters. setUp initialises
 * AppInfo, DeviceInformation and the report client in that order, then points reports at a local
 * ReportServer. Each record is read back as split fields, and a final wait checks that nothing
 * more was sent.
 */
package com.lanrevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.ReportServer;
import com.privotix.unityplugin.SDKCommonReport;
import com.privotix.unityplugin.SDKReportClientBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** R10, R11: the SDK's launch-log records through SDKCommonReport, and the device parameters. */
@RunWith(RobolectricTestRunner.class)
public class SDKReportClientTest {
    private Activity activity;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.Init(activity.getApplication(), true);
        AppInfo.InitActivity(activity, true);
        DeviceInformation.Init(activity, true);
        DeviceInformation.FatchWifiStateInfo(activity);
        // The client is set up last, after the app and device information it reports are in place.
        SDKReportClient.Init(activity, true);
        server = new ReportServer().asAppReportServer();
        // Clears any log reporter left set on SDKCommonReport.
        SDKCommonReport.setLogReporter(null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void aLiteLogGoesOutOnceAndErrorsAndLogsEachTime() throws Exception {
        SDKReportClient.SendLogLite("first start");
        // A second identical lite log; only one lite record is expected.
        SDKReportClient.SendLogLite("first start");
        // The newline reaches the record escaped as the two characters \n.
        SDKReportClientBridge.SendError("load\nfailed");
        SDKReportClientBridge.LogExtraInfo info = new SDKReportClientBridge.LogExtraInfo();
        // The unzip time is sent as field 13, 1500 here.
        info.mUnzipTotalTimeMS = 1500;
        SDKReportClientBridge.SendLog("extracted", info);

        // The first record sent: the lite log, with 38 fields.
        String[] lite = server.fields();
        assertEquals(38, lite.length);
        assertEquals(AppInfo.getAPKVersionCode() + "|" + AppInfo.getClientVersion() + "|0|unity2017_launch_log",
                String.join("|", lite[0], lite[1], lite[2], lite[4]));
        assertEquals(AppInfo.getChannel() + "&" + AppInfo.getInstallUUID(activity) + "|" + AndroidUtile.getCPUType(activity) + "|"
                + AndroidUtile.getTelModel() + "&" + AndroidUtile.getManufacturer() + "|first start|nil", String.join("|", lite[8], lite[9], lite[10], lite[11], lite[12]));
        String[] error = server.fields();
        assertEquals("nil|load\\nfailed|0", String.join("|", error[11], error[12], error[13]));
        String[] log = server.fields();
        assertEquals("nil|extracted|1500", String.join("|", log[11], log[12], log[13]));
        // No fourth record arrives within the wait, so the repeated lite log was not sent again.
        server.assertNothing(300);
    }

    @Test
    public void deviceParametersAreGatheredOnceForAll() throws Exception {
        // Gathering runs on its own; polls up to 500 × 20 ms = 10 s for it to finish.
        for (int i = 0; i < 500 && !DeviceInformation.IsFinished(); i++) {
            Thread.sleep(20);
        }
        assertTrue(DeviceInformation.IsFinished());

        assertEquals(AndroidUtile.getManufacturer(), DeviceInformation.GetParams("device_manufacturer"));
        // An unknown key gives an empty string.
        assertEquals("", DeviceInformation.GetParams("no_such_key"));
        // Wrapping in & lets any pair, including the first or last, be matched with & on both
        // sides.
        String all = "&" + DeviceInformation.LazyGetAll() + "&";
        assertTrue(all, all.contains("&device_name=" + AndroidUtile.getTelModel() + "&"));
    }
}
