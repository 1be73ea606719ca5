/*
 * Drives the game activity under Robolectric with the main looper on its own thread, so every
 * touch of views or static entry points goes through the Game helper. Game builds and focuses the
 * activity on the main thread, onMain runs work there while the app clock moves on, advance and
 * step move the clock in 50 ms steps, and waitFor polls a probe between steps until it yields a
 * value. Tests set shared preferences before constructing Game so onCreate sees them, then observe
 * the content view's children, the started intents and the killed-process list; tearDown closes
 * whatever Game a test made.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.VideoView;

import com.privotix.unityplugin.deeplink.DeeplinkPlugin;
import com.unity3d.player.SDKReporter;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The game activity from the launcher's hand-over: splash logo, splash video, show game, restart
 * and kill, deep links through onNewIntent, and the static calls that C# and native login make.
 */
@RunWith(RobolectricTestRunner.class)
// The app re-enters Looper.loop() from a main-thread message (ExceptionHandler); the main looper
// has to run on its own thread, as on a device.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MobaGameUnityActivityTest {
    /**
     * Each test that launches the game stores it here so tearDown can pause, stop and destroy it;
     * the restart test leaves it null, hence the check in tearDown.
     */
    private Game game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.close();
        }
    }

    @Test
    public void splashLogoFadesWithThePrefDurationsThenGivesWayToTheGameView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before Game is built, so the activity reads 2000, 500 and 300 ms as the logo's
        // start, stay and end durations; 2000 is checked below as the fade-in length.
        Utile.SetSharedPreferences(app, "__SplashLogoStartDuration__", "2000");
        Utile.SetSharedPreferences(app, "__SplashLogoStayDuration__", "500");
        Utile.SetSharedPreferences(app, "__SplashLogoEndDuration__", "300");
        game = new Game();

        View[] logo = new View[1];
        // The one-slot array lets the probe keep the top child it saw; the probe gives null until
        // that child carries an animation, which is then the fade-in.
        Animation fadeIn = game.waitFor(() -> (logo[0] = game.top()) == null ? null : logo[0].getAnimation());
        assertTrue(((ViewGroup) logo[0]).getChildAt(0) instanceof ImageView);
        assertEquals(2000, fadeIn.getDuration());
        // Once read, the start and end durations are reset to "0" in the prefs; the stay duration
        // is not checked.
        assertEquals("0", Utile.GetSharedPreferences(app, "__SplashLogoStartDuration__", ""));
        assertEquals("0", Utile.GetSharedPreferences(app, "__SplashLogoEndDuration__", ""));

        // Fade-out end or the fallback timer (start + stay + end + 100 ms) ends the logo; the game
        // view comes back under the splash video.
        game.waitFor(() -> logo[0].getParent() == null && game.container().getChildAt(0) instanceof UnityPlayer && game.video() != null);
    }

    @Test
    public void splashVideoPlaysTheAssetAndTheGameShowsOnceCSharpStopsTheSplash() throws Exception {
        game = new Game();
        // The splash video view may be added a few steps after launch, and its path only set
        // later, so both are polled.
        VideoView video = game.waitFor(() -> game.video());
        String path = game.waitFor(() -> shadowOf(video).getVideoPath());
        // The asset is copied out to a file ending in Audio/android/splash.mp4, byte for byte the
        // same as the packaged asset, and the splash counts as playing.
        assertTrue(path.endsWith("/Audio/android/splash.mp4"));
        try (InputStream asset = game.activity.getAssets().open("Audio/android/splash.mp4")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(path)));
        }
        assertTrue(MobaGameUnityActivity.IsSplashVedioPlaying());

        game.onMain(() -> {
            // Fires the video's completion listener directly with a null player, as if the clip
            // had ended.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            return null;
        });
        assertTrue(MobaGameUnityActivity.GetIsSplashVideoFinished());
        assertFalse(MobaGameUnityActivity.IsSplashVedioPlaying());
        // With the clip over but C# not having stopped the splash yet, the video view is still
        // attached 100 ms later.
        game.advance(100);
        assertNotNull(video.getParent());

        game.onMain(() -> {
            MobaGameUnityActivity.StopSplashScreenFromCSharp();
            return null;
        });
        // After StopSplashScreenFromCSharp the video is removed and the UnityPlayer is the only
        // child left.
        game.waitFor(() -> game.container().getChildCount() == 1 && game.container().getChildAt(0) instanceof UnityPlayer);
    }

    @Test
    public void cSharpStoppingTheSplashEarlyShowsTheGameWhenTheVideoEnds() throws Exception {
        game = new Game();
        VideoView video = game.waitFor(() -> game.video());
        // Here the order is reversed: C# stops the splash first, and the video view stays until
        // its clip ends.
        game.onMain(() -> {
            MobaGameUnityActivity.StopSplashScreenFromCSharp();
            return null;
        });
        game.advance(100);
        assertNotNull(video.getParent());

        game.onMain(() -> {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            return null;
        });
        // Completion now removes the video, leaving a single child.
        game.waitFor(() -> video.getParent() == null && game.container().getChildCount() == 1);
    }

    @Test
    public void playSplashVideoFromCSharpAnswersUnityAndPlaysTheNamedFileAgain() throws Exception {
        game = new Game();
        VideoView first = game.waitFor(() -> game.video());
        game.onMain(() -> {
            shadowOf(first).getOnCompletionListener().onCompletion(null);
            return null;
        });

        // PlaySplashVideo runs on the main thread with System.out captured; the expected text ends
        // with "OnPlay " and a newline, a space after the method name.
        String printed = game.printed(() -> MobaGameUnityActivity.PlaySplashVideo("Audio/android/", "splash.mp4", "SplashCtrl", "OnPlay"));
        assertTrue(printed.contains("UnitySendMessage SplashCtrl OnPlay \n"));
        assertTrue(MobaGameUnityActivity.IsSplashVedioPlaying());
        // The replay adds a new VideoView on top instead of reusing the first, which the reference
        // check below confirms.
        VideoView second = game.onMain(() -> (VideoView) game.top());
        assertTrue(second != first);
        assertTrue(game.waitFor(() -> shadowOf(second).getVideoPath()).endsWith("/Audio/android/splash.mp4"));
    }

    @Test
    public void nativeLoginHidesTheSplashVideo() throws Exception {
        game = new Game();
        VideoView video = game.waitFor(() -> game.video());
        // Called from the test thread rather than through onMain; the removal is then polled for
        // on the main thread.
        MobaGameUnityActivity.HideSplashVideoFromNativeLogin();
        game.waitFor(() -> video.getParent() == null && game.video() == null);
    }

    @Test
    public void restartActivityHandsOverWithTag400AfterHalfASecondAndEndsItsProcess() throws Exception {
        // Clears the record of killed processes so the wasKilled check below sees only what this
        // restart does.
        ShadowProcess.clearKilledProcesses();
        Application app = RuntimeEnvironment.getApplication();
        // Built with tag 0 through the static onMainNow, since no Game exists in this test.
        Activity restart = Game.onMainNow(() -> Robolectric.buildActivity(MobaGameRestartActivity.class,
                new Intent().putExtra(AndroidUtile.ACTIVITY_TAG, 0)).setup().get());
        // Nothing is started right after setup; the hand-over only comes once the timer fires.
        assertNull(shadowOf(app).getNextStartedActivity());

        Thread.sleep(800); // a java.util.Timer, on the wall clock
        // An empty task run on the main thread and waited for, so main-looper work queued before
        // it has finished before the intent is read.
        Game.onMainNow(() -> null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MobaGameUnityActivity.class.getName(), next.getComponent().getClassName());
        // The hand-over carries MAIN_START_UNITY, the same tag Game launches with.
        assertEquals(MobaGameActivityTags.MAIN_START_UNITY, next.getIntExtra(AndroidUtile.ACTIVITY_TAG, 0));
        assertTrue(restart.isFinishing());
        // Besides finishing, the restart ends this process, seen through the shadow's killed-pid
        // record.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tag6000ThroughOnNewIntentKillsTheGame() throws Exception {
        game = new Game();
        ShadowProcess.clearKilledProcesses();
        // The kill tag reaches the running activity through onNewIntent, not through a fresh
        // launch.
        Intent kill = new Intent(game.activity, MobaGameUnityActivity.class).putExtra(AndroidUtile.ACTIVITY_TAG, MobaGameActivityTags.UNITY_KILL);
        game.onMain(() -> {
            game.activity.onNewIntent(kill);
            return null;
        });
        game.waitFor(() -> game.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The activity's intent reads -1 for the tag afterwards.
        assertEquals(-1, game.activity.getIntent().getIntExtra(AndroidUtile.ACTIVITY_TAG, 0));
    }

    @Test
    public void deepLinkThroughOnNewIntentIsKeptAndItsUriHandedOutOnce() throws Exception {
        game = new Game();
        // The view URI and the percent-encoded deep-link extra both hold room=7.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=7")).putExtra("__DEEP_LINK_TAG_", "room%3D7");
        game.onMain(() -> {
            game.activity.onNewIntent(link);
            return null;
        });
        // onNewIntent makes this exact object the activity's current intent.
        assertSame(link, game.activity.getIntent());
        // GetDeepLinkUrl returns the extra as given, still encoded; GetDeepLinkURI returns room=7
        // on its first call and an empty string on the next, so the URI is handed out once.
        assertEquals("room%3D7", DeeplinkPlugin.GetDeepLinkUrl());
        assertEquals("room=7", DeeplinkPlugin.GetDeepLinkURI());
        assertEquals("", DeeplinkPlugin.GetDeepLinkURI());
        // Unlike the kill tag, a deep link leaves the activity running 100 ms later.
        game.advance(100);
        assertFalse(game.activity.isFinishing());
    }

    @Test
    public void gameInitStepFromCSharpOrFromTheEngineReporterSavesTheColdStartTime() throws Exception {
        game = new Game();
        // Lets at least 500 ms of app time pass since the app began, which the lower bound in the
        // check relies on.
        game.advance(500);
        assertColdStartTimeSaved(() -> MobaGameUnityActivity.ReportColdStartForUnity("C#-LStep_GameInitStart"));
        // onCreate named the activity's ReportColdStartForUnityEngine as the engine's reporter.
        AppInfo.getSharedPrefs(game.activity).edit().remove("__ColdStartAppElapsedTime__").commit();
        // With the key removed, a value saved now can only come from the report through
        // SDKReporter.
        assertColdStartTimeSaved(() -> SDKReporter.Report("C#-LStep_GameInitStart"));
    }

    /**
     * Brackets the report with app-elapsed times read on the main thread; the saved value must lie
     * between them, so readings of 520 before and 521 after allow only 520 or 521.
     */
    private void assertColdStartTimeSaved(Runnable report) throws Exception {
        long[] span = game.onMain(() -> {
            long before = SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime();
            report.run();
            return new long[] {before, SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime()};
        });
        long saved = AppInfo.getSharedPrefs(game.activity).getLong("__ColdStartAppElapsedTime__", -1);
        assertTrue(span[0] >= 500 && span[0] <= saved && saved <= span[1]);
    }

    @Test
    public void gcMaxTimeSliceFromPrefsReachesTheEngineOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch, so onCreate can read 5 from it.
        Utile.SetSharedPreferences(app, "_CHECK_GCMAXTIMESLICE_", "5");
        game = new Game();
        // The engine reads 5, and the pref is back to "0" afterwards.
        assertEquals(5, MobaGameUnityActivity.GetGCMaxTimeSlice());
        assertEquals("0", Utile.GetSharedPreferences(app, "_CHECK_GCMAXTIMESLICE_", ""));
    }

    /** MobaGameUnityActivity created from the launcher's intent (tag 400), run to resumed and focused. */
    private static final class Game {
        final MobaGameUnityActivity activity;
        final ActivityController<MobaGameUnityActivity> controller;
        Game() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // MAIN_START_UNITY is the tag the launcher's hand-over carries.
            Intent intent = new Intent(app, MobaGameUnityActivity.class).putExtra(AndroidUtile.ACTIVITY_TAG, MobaGameActivityTags.MAIN_START_UNITY);
            // Built through onMainNow because the main looper runs on its own thread and activity
            // creation has to happen there.
            controller = onMainNow(() -> Robolectric.buildActivity(MobaGameUnityActivity.class, intent));
            activity = onMainNow(() -> {
                // Window focus is given after setup, still on the main thread.
                controller.setup().get().onWindowFocusChanged(true);
                return controller.get();
            });
        }

        ViewGroup container() {
            return activity.findViewById(android.R.id.content);
        }

        /**
         * The last child is the one drawn on top, such as the splash logo or a video.
         */
        View top() {
            return container().getChildAt(container().getChildCount() - 1);
        }

        /**
         * First VideoView among the content's children, or null when none is attached.
         */
        VideoView video() {
            for (int i = 0; i < container().getChildCount(); i++) {
                if (container().getChildAt(i) instanceof VideoView) {
                    return (VideoView) container().getChildAt(i);
                }
            }
            return null;
        }

        /** What the work prints (UnitySendMessage lines of the Unity stand-in). */
        String printed(Runnable work) throws Exception {
            // System.out is swapped for an auto-flushing buffer and restored in finally even if
            // the work throws.
            PrintStream out = System.out;
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            System.setOut(new PrintStream(captured, true));
            try {
                onMain(() -> {
                    work.run();
                    return null;
                });
            } finally {
                System.setOut(out);
            }
            return captured.toString();
        }

        /** Moves the app's clock on in 50 ms steps; the main looper runs by itself. */
        void advance(long millis) throws Exception {
            // Rounds up to whole steps: 100 ms gives two steps (t = 0 and 50), and 75 ms also
            // gives two.
            for (long t = 0; t < millis; t += 50) {
                step();
            }
        }

        private void step() throws InterruptedException {
            MainThread.step();
        }

        /** Runs the work on the main thread; the clock moves on while the work waits for it. */
        <T> T onMain(Callable<T> work) throws Exception {
            return MainThread.call(work);
        }

        /** Polls the probe on the main thread until it gives a value (or true), for 20 s of app time at most. */
        <T> T waitFor(Callable<T> probe) throws Exception {
            // 400 tries with a 50 ms step after each miss make the 20 s; null and Boolean.FALSE
            // both mean not yet, while any other value, such as an Animation or a path, is
            // returned.
            for (int i = 0; i < 400; i++) {
                T value = onMain(probe);
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                step();
            }
            throw new AssertionError("timed out");
        }

        /**
         * Unlike onMain, the clock does not move while waiting: task.get blocks until the main
         * looper has run the task, and a failure comes back wrapped in an ExecutionException.
         * Static, so it works without a Game.
         */
        static <T> T onMainNow(Callable<T> work) throws Exception {
            FutureTask<T> task = new FutureTask<>(work);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get();
        }

        /**
         * Runs on the main thread and skips the lifecycle calls when the activity is already
         * destroyed.
         */
        void close() throws Exception {
            onMain(() -> {
                if (!activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                }
                return null;
            });
        }
    }
}
