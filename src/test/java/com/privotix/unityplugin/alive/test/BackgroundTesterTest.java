/*
 * Tests that BackgroundTester sends Unity a JSON report, through the SendReport message to
 * SDKBackgroundWorkerTest, built from the start and current stamps kept in the player prefs. The
 * first test plants both stamps as a previous run might have left them and expects a report as
 * soon as the tester starts. The second test pauses a live activity so the worker writes the
 * stamps itself, then resumes it and expects the report only then. Each test stops the tester in a
 * finally block so its worker cannot run on into the next test.
 */
package com.privotix.unityplugin.alive.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.UnityMessages;
import com.privotix.unityplugin.UnityPlayerPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** How long the app keeps running in the background, reported to SDKBackgroundWorkerTest.SendReport. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTesterTest {

    @Test
    public void stampsLeftByAnEarlierProcessAreReportedAtStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        // The start stamp is two minutes old and the current stamp one minute old, so the 60000 ms
        // between them gives the app figure of 60 asserted below.
        UnityPlayerPrefs.setLong(activity, "sdk_alive_start", now - 120000);
        UnityPlayerPrefs.setLong(activity, "sdk_alive_curr", now - 60000);
        try (UnityMessages unity = new UnityMessages()) {
            BackgroundTester.start(activity, 50, 1000);
            // Blocks until the message arrives or 3000 ms pass, and yields its payload, which is
            // parsed as JSON.
            JSONObject report = new JSONObject(unity.await("SDKBackgroundWorkerTest", "SendReport", 3000));
            assertEquals(60, report.getLong("app"));
            // The sys figure must be at least 120, the age in seconds of the planted start stamp.
            assertTrue(report.getLong("sys") >= 120);
        } finally {
            BackgroundTester.stop(activity);
        }
    }

    @Test
    public void aStretchInTheBackgroundIsStampedAndReportedOnReturn() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        try (UnityMessages unity = new UnityMessages()) {
            BackgroundTester.start(activity, 50, 60000);
            // The worker waits for the pause once it has started.
            Thread.sleep(200);
            controller.pause();
            // Polls at most 100 times, 20 ms apart, so about two seconds, for the worker to write
            // its current stamp after the pause.
            for (int i = 0; i < 100 && !UnityPlayerPrefs.contains(activity, "sdk_alive_curr"); i++) {
                Thread.sleep(20);
            }
            assertTrue(UnityPlayerPrefs.contains(activity, "sdk_alive_start"));
            // While the app is still paused nothing has been sent, because the report waits for
            // the return.
            assertEquals(0, unity.of("SDKBackgroundWorkerTest", "SendReport").size());

            controller.resume();
            JSONObject report = new JSONObject(unity.await("SDKBackgroundWorkerTest", "SendReport", 3000));
            // Both stamps were written moments before the resume, so the stretch is well under a
            // second and both figures come out 0.
            assertEquals(0, report.getLong("app"));
            assertEquals(0, report.getLong("sys"));
        } finally {
            BackgroundTester.stop(activity);
        }
    }
}
