/*
 * Drives SDKImageHelper through a photo, a crop and a cancelled album pick, with the game activity
 * receiving each result the way Android would deliver it. answerNext runs the main looper so that
 * the helper's startActivity call happens, takes the started intent, has SystemApps produce a
 * result for it and feeds that result back to the activity. Because the helper handles some
 * results on a worker thread, the tests alternate between idling the looper and sleeping before
 * they check what Unity was sent.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.android.apps.SystemApps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** A photo taken, cropped and handed to Unity, through the game activity's results. */
@RunWith(RobolectricTestRunner.class)
public class SDKImageHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built but not set up; the tests only need it to start activities and receive results.
     */
    private final MobaGameUnityActivity activity = Robolectric.buildActivity(MobaGameUnityActivity.class).get();

    /** The phone's app answers the next request of the activity, as a user going along would. */
    private Intent answerNext() throws Exception {
        // Runs whatever the helper posted to the main thread, so the request it started can be
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        Instrumentation.ActivityResult result = SystemApps.answer(app, request);
        shadowOf(activity).receiveResult(request, result.getResultCode(), result.getResultData());
        return request;
    }

    @Test
    public void aPhotoIsTakenThenCroppedToItsSizeAndItsPathSentToUnity() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            SDKImageHelper.Init(activity, "Photo");
            // The folder ends in "/", and the expected image path below still has a single
            // separator.
            SDKImageHelper.TakePhoto(folder.getRoot() + "/", false, 150, false, 1.0f);
            answerNext();
            // The result is taken 60 ms later on a worker thread, which asks for the crop.
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for the crop request, advancing the looper's clock each pass so that
            // the delayed work can post back.
            while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // The started intent wraps the crop request in EXTRA_INTENT, and the crop request is
            // read from there.
            Intent crop = answerNext().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            // The crop's output width is the 150 passed to TakePhoto.
            assertEquals(150, crop.getIntExtra("outputX", 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            String path = folder.getRoot() + File.separator + "sdk_image.jpg";
            // The crop is saved as sdk_image.jpg in the target folder, and that path is the one
            // message Unity gets.
            assertEquals(Collections.singletonList(path), unity.await("Photo", "OnGetImage", 1, 5000));
            assertTrue(new File(path).length() > 0);
        }
    }

    @Test
    public void aCancelledPickSendsNothingAndAsksForNoCrop() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            SDKImageHelper.Init(activity, "Photo");
            SDKImageHelper.OpenAlbum(folder.getRoot().getPath(), false, 150, false, 1.0f);
            shadowOf(Looper.getMainLooper()).idle();
            Intent request = shadowOf(activity).getNextStartedActivity();
            // A cancel carries no data, just as a user backing out of the picker would.
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            // Gives delayed and worker-thread work time to run and post back before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(unity.of("Photo", "OnGetImage").isEmpty());
        }
    }
}
