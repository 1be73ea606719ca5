/*
 * Drives QiniuShortVideoManager as Unity would and checks what Unity receives through
 * UnityMessages, which collects messages by object and method. The single test covers four steps
 * in order: the screen-capture permission, the capture consent answered with request code 2008,
 * the start of RecordScreenService with the notification set beforehand, and stopping. It then
 * checks that GenerateCompositionVideoWithTimeArray reports error codes for a file it cannot read
 * and for times it cannot use.
 */
package com.weltara.sdk.qiniushortvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.privotix.unityplugin.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Screen recording as Unity drives it, through the system's answers and the foreground service; the time-array rules. */
@RunWith(RobolectricTestRunner.class)
public class QiniuShortVideoManagerTest {

    @Test
    public void aGrantedCaptureRecordsInTheForegroundServiceUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        try (UnityMessages messages = new UnityMessages()) {
            QiniuShortVideoManager.Init(activity, "Video", "{}");
            QiniuShortVideoManager.SetNotificationParams("Recording", "the match");
            QiniuShortVideoManager.ReqeustScreenCapture(activity);
            // The result for request code 8500 is delivered directly, with RESULT_OK and no data.
            // The test later expects one OnScreenRecordScreenPermission message of "true".
            QiniuShortVideo.onActivityResult(8500, Activity.RESULT_OK, null);
            QiniuShortVideoManager.StartRecordScreen(app.getCacheDir() + "/record.mp4",
                    "{\"RecordWidth\":1280,\"RecordHeight\":720,\"RecordFps\":30,\"RecordBitrate\":4000}");
            // Runs the work posted to the main looper. After that, the test expects the activity
            // to have started an activity for result with request code 2008.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2008, shadowOf(activity).getNextStartedActivityForResult().requestCode);

            // Answering 2008 with OK is expected to start RecordScreenService. Robolectric only
            // records started services, so the test builds the service from that intent and runs
            // its create and start command itself.
            QiniuShortVideo.onActivityResult(2008, Activity.RESULT_OK, new Intent());
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(RecordScreenService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(RecordScreenService.class, service).create().startCommand(0, 1);
            QiniuShortVideoManager.StopRecordScreen();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList("true"), messages.of("Video", "OnScreenRecordScreenPermission"));
            assertEquals(1, messages.of("Video", "OnScreenRecordReady").size());
            assertEquals(1, messages.of("Video", "OnScreenRecordStarted").size());
            assertEquals(1, messages.of("Video", "OnScreenRecordStopped").size());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification title is expected to be the first argument given to
            // SetNotificationParams.
            assertEquals("Recording", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

            // times past the end or unreadable leave nothing to compose
            String clip = "src/main/assets/Audio/android/splash.mp4"; // 1 s
            // The test expects exactly two onGenerateVideo messages, in this order: ErrorCode -1
            // for this missing file and ErrorCode -2 for the next call.
            QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray("no-such.mp4", "0,1", "out.mp4", "{}");
            // Against a one-second clip, the pair 5,3, the unreadable x,1, the empty entry and the
            // lone 1 leave no usable span, so -2 is expected.
            QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(clip, "5,3;x,1;;1", "out.mp4", "{}");
            assertEquals(Arrays.asList(
                    "{\"msg\":\"-1\",\"data\":\"{}\",\"errorMsg\":\"ErrorCode: -1\"}",
                    "{\"msg\":\"-1\",\"data\":\"{}\",\"errorMsg\":\"ErrorCode: -2\"}"), messages.of("Video", "onGenerateVideo"));
        }
    }
}
