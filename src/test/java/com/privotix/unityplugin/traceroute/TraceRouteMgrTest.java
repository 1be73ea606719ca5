package com.privotix.unityplugin.traceroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Traceroute through the system's ping (iputils-ping), as Unity starts it. */
@RunWith(RobolectricTestRunner.class)
public class TraceRouteMgrTest {

    @After
    public void stop() {
        TraceRouteMgr.TraceStop(true);
    }

    @Test
    public void aTraceToThisMachineReportsTheFirstAndTheLastHopThenFinishes() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            TraceRouteMgr.TraceRt("127.0.0.1", 30, "Trace");

            assertEquals("", unity.await("Trace", "OnTraceFinished", 20000));
            List<String> hops = unity.of("Trace", "OnTraceRtInfo");
            assertEquals(2, hops.size());
            // The target answers at ttl 1, so the trace jumps to the last ttl and stops there.
            assertTrue(hops.get(0), hops.get(0).matches("1 \t127\\.0\\.0\\.1 \t[0-9.]+ \t[0-9.]+ \t[0-9.]+"));
            assertTrue(hops.get(1), hops.get(1).startsWith("30 \t127.0.0.1 \t"));
        }
    }

    @Test
    public void aTraceThatReachesMaxTtlWithoutMeetingTheTargetFinishes() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // ping's replies from ::1 ("64 bytes from ::1: ...") carry no address the trace
            // recognizes, so the target is never met and the trace runs up to its maxTtl of 2.
            TraceRouteMgr.TraceRt("::1", 2, "Trace");

            assertEquals("", unity.await("Trace", "OnTraceFinished", 20000));
            assertEquals(2, unity.of("Trace", "OnTraceRtInfo").size());
        }
    }

    @Test
    public void aHostThatPingWouldTakeForAnOptionIsReportedAndEndsTheTrace() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            TraceRouteMgr.TraceRt("-f", 30, "Trace");

            assertEquals("", unity.await("Trace", "OnTraceFinished", 5000));
            assertEquals("Exception: java.lang.IllegalArgumentException: Invalid host: -f", unity.of("Trace", "OnTraceRtInfo").get(0));

            // A finished trace is kept until TraceStop, so a new one is ignored till then.
            TraceRouteMgr.TraceRt("127.0.0.1", 30, "Trace");
            assertEquals(1, unity.await("Trace", "OnTraceRtInfo", 2, 3000).size());
        }
    }
}
