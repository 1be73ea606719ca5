/*
 * Tests ReportManager against one local ReportServer. setUp points Init at the server with no
 * reporter, zero account info and reporting available, and tearDown puts the reporter and the
 * availability back, because both are static. Records are read back as raw frames or as decoded
 * text. The last test also follows the sender thread's lifetime through IsRunning.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.privotix.unityplugin.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** R4: ReportManager queues records and one sender thread frames each onto its own connection. */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private ReportServer server;
    private final List<String> reported = new ArrayList<>();
    private boolean breakOld;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        ReportManager.setLogReporter(null);
        ReportManager.SetAccountInfo(0, 0, 0);
        ReportManager.SetReportAvailable(true);
        ReportManager.Init("127.0.0.1", server.port());
    }

    @After
    public void tearDown() throws Exception {
        ReportManager.setLogReporter(null);
        ReportManager.SetReportAvailable(true);
        server.close();
    }

    @Test
    public void sendFramesZoneAccountLevelStartupPrefixAndTheEscapedContent() throws Exception {
        // The arguments are zone, account, level, start-up time, type and content; CR and LF in
        // the content go out as the escaped text \r and \n.
        ReportManager.Send(7, 8, 3, 1200, "rm_frame", "a\r\nb");

        // frame builds the bytes the sender should write, so the whole frame is compared.
        assertArrayEquals(ReportServer.frame("7|8|3|1200|rm_frame|a\\r\\nb"), server.next(10000));
    }

    @Test
    public void levelZeroCountsThePrefixAndAccountInfoOverridesAtSendTime() throws Exception {
        // Level 0 is replaced by a running count: 1 for x, then 2 for y.
        ReportManager.Send(1, 2, 0, 10, "rm_count", "x");
        ReportManager.Send(1, 2, 0, 10, "rm_count", "y");
        assertEquals("1|2|1|10|rm_count|x", server.record());
        assertEquals("1|2|2|10|rm_count|y", server.record());

        // Non-zero account info replaces the zone, account and level when the record is sent:
        // 1|2|4 becomes 5|6|9.
        ReportManager.SetAccountInfo(5, 6, 9);
        ReportManager.Send(1, 2, 4, 10, "rm_count", "z");
        assertEquals("5|6|9|10|rm_count|z", server.record());
    }

    @Test
    public void aReporterGetsEachRecordFirstAndMayBreakTheOldPath() throws Exception {
        ReportManager.setLogReporter(new ILogReporter() {
            @Override
            public boolean isBreakOldReport() {
                return breakOld;
            }

            @Override
            public void report(String type, String message, boolean isOnlyETL) {
                reported.add(type + " " + isOnlyETL + " " + message);
            }
        });
        // The server record keeps this raw time, while the reporter's line shows the elapsed 250,
        // which is exact because the clock stands still.
        long startup = SystemClock.elapsedRealtime() - 250;
        ReportManager.Send(1, 2, 3, startup, "rm_reporter", "kept");
        assertEquals("1|2|3|" + startup + "|rm_reporter|kept", server.record());

        breakOld = true;
        // With breakOld true, this record goes to the reporter only.
        ReportManager.Send(1, 2, 3, startup, "rm_reporter", "reporter only");
        // Marked content skips the reporter and always goes the old way.
        ReportManager.Send(1, 2, 3, startup, "rm_reporter", "[MLSDKLogReport], marked");
        assertEquals("1|2|3|" + startup + "|rm_reporter|[MLSDKLogReport], marked", server.record());
        // A standard record goes to the reporter only, flagged isOnlyETL, and never to the server.
        ReportManager.StandarReport_Send("rm_standard", "v3 line");
        // Confirms that neither of the two previous records reached the server.
        server.assertNothing(300);

        assertEquals("[rm_reporter false {osslog_datetime}|{osslog_client_ip}|1|2|3|250|rm_reporter|kept, "
                + "rm_reporter false {osslog_datetime}|{osslog_client_ip}|1|2|3|250|rm_reporter|reporter only, "
                + "rm_standard true v3 line]", reported.toString());

        // Without a reporter a standard record has nowhere to go.
        ReportManager.setLogReporter(null);
        ReportManager.StandarReport_Send("rm_standard", "dropped");
        server.assertNothing(300);
    }

    @Test
    public void recordsWaitWhileReportingIsOffAndTheSenderEndsAfterItsPasses() throws Exception {
        // The switch holds a sender only before its passes begin.
        while (ReportManager.IsRunning()) {
            Thread.sleep(20);
        }
        ReportManager.SetReportAvailable(false);
        ReportManager.Send(1, 1, 1, 1, "rm_wait", "held");
        server.assertNothing(300);
        // The sender thread exists but holds the record.
        assertTrue(ReportManager.IsRunning());

        ReportManager.SetReportAvailable(true);
        long begin = System.currentTimeMillis();
        assertEquals("1|1|1|1|rm_wait|held", server.record());
        while (ReportManager.IsRunning()) {
            Thread.sleep(20);
        }
        // 41 passes 50 ms apart, then the thread is gone; the next record starts another one.
        assertTrue(System.currentTimeMillis() - begin >= 1900);
        assertFalse(ReportManager.IsRunning());
        // With the thread gone, this send has to start a new sender for the record to arrive.
        ReportManager.Send(1, 1, 1, 1, "rm_wait", "after");
        assertEquals("1|1|1|1|rm_wait|after", server.record());
    }
}
