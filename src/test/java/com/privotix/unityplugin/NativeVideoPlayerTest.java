/*
 * Plays a clip in NativeVideoPlayer's full-screen overlay over a plain activity and checks its
 * controls, pause and resume, and that the callback hears one answer: closed for the close button,
 * finished for the clip's end even if an error follows. The overlay is the content view's last
 * child, with the video at index 0, the skip text at 1 and the close button at 2. The last test
 * runs NativeVideoPlayerActivity with a clip that does not exist and reads what was sent to Unity.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The full-screen video over an activity: its controls, lifecycle and the callback's one answer. */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> heard = new ArrayList<>();
    /**
     * Records each callback in order, so a second answer would show up as a second entry.
     */
    private final NativeVideoPlayer.PlayCallback callback = new NativeVideoPlayer.PlayCallback() {
        @Override
        public void onFinished() {
            heard.add("finished");
        }

        @Override
        public void onClosed() {
            heard.add("closed");
        }
    };

    @After
    public void tearDown() {
        // The player is static; Destroy keeps one test's overlay out of the next.
        NativeVideoPlayer.Destroy();
    }

    private static ViewGroup overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // Null when the top child is not a group holding a VideoView first, which is how removal
        // of the overlay is checked.
        return last instanceof ViewGroup && ((ViewGroup) last).getChildAt(0) instanceof VideoView ? (ViewGroup) last : null;
    }

    @Test
    public void theOverlayPausesResumesAndItsCloseButtonShowsPastTheTimeAndClosesIt() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String clip = folder.newFile("clip.mp4").getPath();
        // With skip time -1000 any position is past it, and the skip text is empty; the close
        // button is expected to be visible by the checks after resume.
        NativeVideoPlayer.Play(activity, clip, -1000, "", callback);
        assertTrue(NativeVideoPlayer.IsPlaying());
        ViewGroup overlay = overlay(activity);
        VideoView video = (VideoView) overlay.getChildAt(0);
        assertTrue(video instanceof FillScreenVideoView);
        assertEquals(clip, shadowOf(video).getVideoURIString());
        ImageView close = (ImageView) overlay.getChildAt(2);
        assertEquals(R.drawable.nextclose, shadowOf(close.getDrawable()).getCreatedFromResId());

        video.seekTo(1500);
        // Pausing stops the shadow video; resuming with 150 ms of looper time plays from the same
        // 1500 ms position.
        NativeVideoPlayer.Pause();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        NativeVideoPlayer.Resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(video.isPlaying());
        assertEquals(1500, video.getCurrentPosition());
        assertEquals(View.VISIBLE, close.getVisibility());

        // Closing reports closed only, ends playing and removes the overlay.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("closed"), heard);
        assertFalse(NativeVideoPlayer.IsPlaying());
        assertNull(overlay(activity));
    }

    @Test
    public void aSkipTextWaitsForItsTimeAndTheClipsEndFinishesThePlayOnce() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NativeVideoPlayer.Play(activity, folder.newFile("clip.mp4").getPath(), 5000, "Skip", callback);
        ViewGroup overlay = overlay(activity);
        VideoView video = (VideoView) overlay.getChildAt(0);
        // At 3000 ms the 5000 ms skip time has not come, so the click on the skip text does
        // nothing and the close button stays gone.
        video.seekTo(3000);
        overlay.getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getChildAt(2).getVisibility());

        // Completion followed by an error still gives a single finished answer.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("finished"), heard);
        assertNull(overlay(activity));
    }

    @Test
    public void theActivityWithAMissingClipFinishesAndTellsUnityTheVideoCompleted() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // The extras name the Unity object and its methods; skipTime is passed as a string,
            // and the path points at a file never created.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeVideoPlayerActivity.class)
                    .putExtra("callbackObjectName", "Movie").putExtra("completeCallbackFunc", "OnDone")
                    .putExtra("closeCallbackFunc", "OnClose").putExtra("videoPath", folder.getRoot() + "/none.mp4")
                    .putExtra("skipTime", "0");
            NativeVideoPlayerActivity activity = Robolectric.buildActivity(NativeVideoPlayerActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // The completion method got one message, an empty string, and the activity finished on
            // its own.
            assertEquals(Collections.singletonList(""), unity.of("Movie", "OnDone"));
        }
    }
}
