/*
 * Checks the login step records, the start-of-loading record and the start-up timing nodes. Each
 * record is caught twice: the old v2 record at a local ReportServer, and, through a reporter
 * installed in setUp that keeps only calls flagged isOnlyETL, the v3 line. setUp places the
 * start-up time 1234 ms before now and sets the step, mini-step and loading switches back to
 * undecided, so that each test's preferences are read again. tearDown removes the reporter and
 * closes the server.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.ReportServer;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.report.client_loginv2_data.mainstep;
import com.privotix.unityplugin.report.client_loginv2_data.ministep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** R1-R3: the login steps, the start-of-loading record and the start-up timing nodes. */
@RunWith(RobolectricTestRunner.class)
public class LoginReportsTest {
    private ReportServer server;
    private Activity activity;
    /** The standard (v3) lines handed to the reporter. */
    private final List<String> v3 = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.Init(activity.getApplication(), true);
        AppInfo.InitActivity(activity, true);
        server = new ReportServer();
        ReportManager.SetAccountInfo(0, 0, 0);
        ReportManager.Init("127.0.0.1", server.port());
        // isBreakOldReport returns false, so records still reach the server as well as the
        // reporter.
        ReportManager.setLogReporter(new ILogReporter() {
            @Override
            public boolean isBreakOldReport() {
                return false;
            }

            @Override
            public void report(String type, String message, boolean isOnlyETL) {
                if (isOnlyETL) {
                    v3.add(type + " " + message);
                }
            }
        });
        // Robolectric's clock stands still until a test moves it, so every elapsed time in the
        // records below comes out as exactly 1234.
        client_report_init.SetStartupTime(SystemClock.elapsedRealtime() - 1234);
        // -1 and false make the switches and the mini-step mask be read again from preferences.
        ReportServer.setStatic(client_loginv2_data.class, "mMainStepOn", -1);
        ReportServer.setStatic(client_loginv2_data.class, "mMiniStepConfDecoded", false);
        ReportServer.setStatic(client_loginv2_start.class, "mReportOn", -1);
    }

    @After
    public void tearDown() throws Exception {
        ReportManager.setLogReporter(null);
        server.close();
    }

    @Test
    public void aMainStepSendsTheV2RecordAndAV3LineToTheReporter() throws Exception {
        client_loginv2_data.ReportMainStep(activity, mainstep.kNativeLogin);

        String[] f = server.fields();
        String ids = AppInfo.getCClass() + "|" + AppInfo.getAppUUID(activity) + "|" + AppInfo.getAppClickId();
        // Field 2 is skipped. In "count;6;0;1234", 6 is kNativeLogin's step number, the same 6
        // that the mask comment below uses, and 1234 is the time since start-up.
        assertEquals(AppInfo.getNativeZoneId() + "|" + AppInfo.getNativeAccountId() + "|1234|client_loginv2_data|2|"
                        + AppInfo.getClientGameVersion() + "|" + AppInfo.getLaunchCount() + ";6;0;1234||" + ids + "|"
                        + AppInfo.getChannel() + "|" + AppInfo.getIfCClass(),
                String.join("|", f[0], f[1], f[3], String.join("|", Arrays.copyOfRange(f, 4, f.length))));
        // The v3 line carries the same values under the type client_loginv3_data, joined by pipes.
        assertEquals("[client_loginv3_data 1234|" + AppInfo.getLaunchCount() + "|6|0|" + AppInfo.getAppUUID(activity) + "|"
                + AppInfo.getAppClickId() + "|" + AppInfo.getIfCClass() + "]", v3.toString());
    }

    @Test
    public void miniStepsFollowTheStepMask() throws Exception {
        // Off by default outside the test channel.
        client_loginv2_data.ReportMiniStep(activity, mainstep.kNativeLogin, ministep.kNativeLoginStart);
        server.assertNothing(300);

        // 1 << (6 - 1): only kNativeLogin's steps.
        UnityPlayerPrefs.setInt(activity, "NLReportMiniStep", 32, true);
        // Without resetting the decoded flag, the mask read earlier would still apply.
        ReportServer.setStatic(client_loginv2_data.class, "mMiniStepConfDecoded", false);
        // kOnCreate is outside the mask, so only the second call sends, and fields() therefore
        // sees kNativeLogin's record.
        client_loginv2_data.ReportMiniStep(activity, mainstep.kOnCreate, ministep.kOnCreate);
        client_loginv2_data.ReportMiniStep(activity, mainstep.kNativeLogin, ministep.kNativeLoginEnd);
        String[] f = server.fields();
        // "6|27" is main step 6 and mini step 27 (kNativeLoginEnd), at fields 7 and 8.
        assertEquals("client_loginv2_data_min|" + AppInfo.getLaunchCount() + "|" + AppInfo.getClientGameVersion() + "|6|27||"
                        + AppInfo.getCClass() + "|" + AppInfo.getAppUUID(activity) + "|" + AppInfo.getAppClickId() + "|2|" + AppInfo.getChannel(),
                String.join("|", Arrays.copyOfRange(f, 4, f.length)));
        // Confirms that the kOnCreate call did not just arrive late.
        server.assertNothing(300);

        // 999: every step.
        UnityPlayerPrefs.setInt(activity, "NLReportMiniStep", 999, true);
        ReportServer.setStatic(client_loginv2_data.class, "mMiniStepConfDecoded", false);
        client_loginv2_data.ReportMiniStep(activity, mainstep.kOnCreate, ministep.kCheckUnityPlayer);
        // Fields 7 and 8 are main step 1 (kOnCreate) and mini step 2 (kCheckUnityPlayer).
        assertEquals("1|2", String.join("|", Arrays.copyOfRange(server.fields(), 7, 9)));
    }

    @Test
    public void theLoadingStartRecordCarriesTheDllSettingUnlessSwitchedOff() throws Exception {
        client_loginv2_start.Report(activity, "dll-setting");

        String[] f = server.fields();
        assertEquals("client_loginv2_start|2|" + AppInfo.getRealVersion() + "|" + AppInfo.getClientGameVersion() + "|dll-setting|"
                        + AppInfo.getLaunchCount() + "||" + AndroidUtile.getCPUType(activity) + "|"
                        + AndroidUtile.getTelModel() + "&" + AndroidUtile.getManufacturer() + "|" + AppInfo.getChannel() + "||"
                        + AppInfo.getAppUUID(activity) + "|" + AppInfo.getAppClickId() + "|" + AppInfo.getCClass() + "|" + AppInfo.getIfCClass(),
                String.join("|", Arrays.copyOfRange(f, 4, f.length)));
        // Besides the v2 record, the loading start hands exactly one v3 line to the reporter.
        assertEquals(1, v3.size());

        // A stored "0", read again because mReportOn goes back to -1, stops both the server record
        // and the v3 line.
        UnityPlayerPrefs.setString(activity, "__client_loginv2_start_Report__", "0", true);
        ReportServer.setStatic(client_loginv2_start.class, "mReportOn", -1);
        client_loginv2_start.Report(activity, "dll-setting");
        server.assertNothing(300);
        assertEquals(1, v3.size());
    }

    @Test
    public void timingNodesAreListedWithTheirCodeStartAndEnd() {
        // Clears nodes left by earlier tests, since the detail string lists every node recorded.
        client_report_init.CleanAnalysisAllNodeDetail();
        client_report_init.analysisStart(NLNodeTypeJ.kJavaUI);
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        // A second start while the node is open keeps the first.
        client_report_init.analysisStart(NLNodeTypeJ.kJavaUI);
        ShadowSystemClock.advanceBy(Duration.ofMillis(60));
        client_report_init.analysisEnd(NLNodeTypeJ.kJavaUI);
        // An end without a start adds nothing.
        client_report_init.analysisEnd(NLNodeTypeJ.kShowGame);

        // 13 is kJavaUI's code. The start stays at 1234, because the second start is ignored, and
        // the end is 1234 + 40 + 60 = 1334.
        assertEquals("kJavaUI :13, 1234, 1334", client_report_init.GetAnalysisAllNodeDetail());
    }
}
