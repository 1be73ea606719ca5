/*
 * Runs screen capture from Init through the user's consent to the foreground service and its
 * screenshots. consent calls Init, answers the consent request the activity started, passing the
 * granted data only for RESULT_OK, and returns the service start intent, or null when none was
 * started. The granted test builds the service from that intent itself and checks the Unity
 * messages on the "Capture" object. tearDown calls Exit so that a capture left running by one test
 * does not carry into the next.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.apps.ShadowVirtualDisplay;
import com.android.apps.SystemApps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Screen capture through the consent, the foreground service and the projection's virtual display. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MobaGameUnityActivity activity = Robolectric.buildActivity(MobaGameUnityActivity.class).get();

    @After
    public void tearDown() {
        ScreenCaptureService.API.Exit();
    }

    /** Init asks for consent; the consent's result is handed to the game activity as Android does. */
    private Intent consent(int resultCode) throws Exception {
        ScreenCaptureService.API.Init(activity, "Capture", "Recording", "The game is captured", "shots");
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        Instrumentation.ActivityResult granted = SystemApps.answer(app, request);
        // A refusal carries no data, as when the user declines the system prompt.
        shadowOf(activity).receiveResult(request, resultCode, resultCode == Activity.RESULT_OK ? granted.getResultData() : null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void aGrantedCaptureRunsInTheForegroundAndAnswersEachScreenshotOnceAFrameCame() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            Intent start = consent(Activity.RESULT_OK);
            assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
            // Robolectric does not run started services by itself, so the service is created and
            // sent one start command from the captured intent.
            ServiceController<ScreenCaptureService> service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1);
            assertEquals(Collections.singletonList("1"), unity.of("Capture", "onInit"));
            // The notification title is the third argument given to Init.
            assertEquals("Recording", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));

            // No frame yet: the request is dropped without a reply.
            ScreenCaptureService.API.Screenshot("early.jpg");
            // Gives an asynchronous reply time to arrive before the test checks that none came.
            Thread.sleep(300);
            assertTrue(unity.of("Capture", "onScreenshot").isEmpty());

            View screen = new View(activity);
            // A laid-out 480×800 view gives the virtual display something to mirror as a frame.
            screen.layout(0, 0, 480, 800);
            // mirror is expected to return 1 while the capture runs, and 0 after Exit below.
            assertEquals(1, ShadowVirtualDisplay.mirror(screen));
            ScreenCaptureService.API.Screenshot("one.jpg");
            // Shots are written under the cache directory, in the "shots" folder named by Init's
            // last argument.
            File shot = new File(activity.getCacheDir(), "shots/one.jpg");
            assertEquals("one.jpg|" + shot.getAbsolutePath(), unity.await("Capture", "onScreenshot", 1, 5000).get(0));
            byte[] jpeg = Files.readAllBytes(shot.toPath());
            // The file must begin with the JPEG start-of-image marker 0xFFD8.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);

            ScreenCaptureService.API.Exit();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(0, ShadowVirtualDisplay.mirror(screen));
        }
    }

    @Test
    public void aRefusedConsentTellsUnityAndStartsNoService() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            assertEquals(null, consent(Activity.RESULT_CANCELED));
            // A refusal reports "0|permission_error" to Unity instead of the "1" sent on success.
            assertEquals(Collections.singletonList("0|permission_error"), unity.of("Capture", "onInit"));
        }
    }
}
