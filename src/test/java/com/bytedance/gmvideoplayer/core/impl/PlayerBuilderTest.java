/*
 * Exercises PlayerBuilder from configuration to a DemandPlayerWrapper, and then the wrapper's
 * behaviour. It checks the state sequence of an ExoPlayer-backed player, the error for an
 * unreadable asset, argument validation, and how a player follows its activity's pause and resume.
 * The playback tests drive the main looper with Players.idleUntil and record events as strings in
 * Players.States, so order is asserted by list equality. The lifecycle tests use Players.Recorder;
 * its last instance and call list show what the wrapper did.
 */
package com.bytedance.gmvideoplayer.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions;
import com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** The on-demand player that PlayerBuilder puts together, its states and its lifecycle rules. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBuilderTest {

    @Test
    public void anOnDemandPlayerGoesThroughItsStates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Vulkan read-back path: ReadDrawMediator around the Vulkan renderer's stand-in.
        DemandPlayerWrapper player = new PlayerBuilder(activity).setPlayerClass(EXOPlayer.class)
                .setGraphicsApi(PlayerBuilder.GRAPHICS_API_VULKAN).buildDemandWrapper();
        Players.States states = new Players.States();
        player.addPlayerStateListener(states);
        boolean[] ready = new boolean[1];
        // The callback writes through a one-element array because a lambda cannot assign a local,
        // and returns Unit.INSTANCE to satisfy the Kotlin function type.
        player.init(activity, 640, 360, false, false, false, () -> {
            ready[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        player.setUrlWithOptions("asset:///Audio/android/splash.mp4", new PlaybackOptions(0));
        Players.idleUntil(() -> states.seen.contains("state/1"));
        assertTrue(ready[0]);
        // The exact list is checked as soon as state/1 appears, so load/1 and the 160x90 size were
        // recorded along with it; load/2 comes first, when the url is set.
        assertEquals(Arrays.asList("load/2", "state/1", "load/1", "size/160x90"), states.seen);

        player.play();
        Players.idleUntil(() -> states.seen.contains("state/2"));
        // One more simulated second on the main looper lets playback move on from state 2 to
        // states 4 and 3; subList(4, 7) skips the four events recorded while loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("state/2", "state/4", "state/3"), states.seen.subList(4, 7));
        player.release();
    }

    @Test
    public void anUnreadableUrlIsAnErrorWithItsCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DemandPlayerWrapper player = new PlayerBuilder(activity).setPlayerClass(EXOPlayer.class)
                .setRenderer(new Players.Renderer()).buildDemandWrapper();
        Players.States states = new Players.States();
        player.addPlayerStateListener(states);
        player.setUrl("asset:///no-such.mp4");
        Players.idleUntil(() -> states.seen.size() > 1);
        // Only load/2 comes before the error: state 5 carries code 2000 for the unreadable asset,
        // and no ready state is ever reported.
        assertEquals(Arrays.asList("load/2", "state/5/2000"), states.seen);
    }

    @Test
    public void theGraphicsApiAndRenderModeMustFit() {
        PlayerBuilder builder = new PlayerBuilder(Robolectric.buildActivity(Activity.class).get());
        // 2 is no accepted graphics API and 3 no render mode, and each setter rejects the value at
        // once rather than at build time.
        assertThrows(IllegalArgumentException.class, () -> builder.setGraphicsApi(2));
        assertThrows(IllegalArgumentException.class, () -> builder.setRenderMode(3));
        // OpenGL has no read-back renderer, and a player class is required.
        builder.setRenderMode(PlayerBuilder.RENDER_MODE_READ_DRAW);
        assertThrows(IllegalArgumentException.class, builder::buildDemandWrapper);
        // Going back to auto with a renderer removes the mode conflict, so the remaining failure
        // is the absent player class.
        builder.setRenderMode(PlayerBuilder.RENDER_MODE_AUTO).setRenderer(new Players.Renderer());
        assertThrows(IllegalArgumentException.class, builder::buildDemandWrapper);
    }

    @Test
    public void theActivityPausesAPlayingPlayerAndResumesOnlyWhatItPaused() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DemandPlayerWrapper player = new PlayerBuilder(controller.get()).setPlayerClass(Players.Recorder.class)
                .setRenderer(new Players.Renderer()).setActivity(controller.get()).buildDemandWrapper();
        Players.Recorder recorder = Players.Recorder.last;
        // Idling first lets pending main-looper work from building finish, so the activity's pause
        // below reaches the player.
        shadowOf(Looper.getMainLooper()).idle();

        player.play();
        controller.pause();
        // The activity's pause paused the playing player, and resume plays it again because the
        // wrapper was the one that paused it.
        assertFalse(recorder.isPlaying());
        controller.resume();
        assertTrue(recorder.isPlaying());

        // A player the user paused stays paused when the activity comes back.
        player.pause();
        controller.pause().resume();
        // The activity's pause finds the player already paused and adds no call, so resume has
        // nothing to undo and the calls end at play, pause, play, pause.
        assertFalse(recorder.isPlaying());
        assertEquals(Arrays.asList("play", "pause", "play", "pause"), recorder.calls);
    }

    @Test
    public void aReleasedPlayerNoLongerFollowsTheActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Players.Renderer renderer = new Players.Renderer();
        DemandPlayerWrapper player = new PlayerBuilder(controller.get()).setPlayerClass(Players.Recorder.class)
                .setRenderer(renderer).setActivity(controller.get()).buildDemandWrapper();
        Players.Recorder recorder = Players.Recorder.last;
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        player.release();
        controller.pause();
        // After release the activity's pause no longer reaches the recorder, which still reports
        // playing, and the renderer was released together with the player.
        assertTrue(recorder.isPlaying());
        assertTrue(renderer.released);

        // A new player on the same activity gets its own lifecycle fragment.
        DemandPlayerWrapper next = new PlayerBuilder(controller.get()).setPlayerClass(Players.Recorder.class)
                .setRenderer(new Players.Renderer()).setActivity(controller.get()).buildDemandWrapper();
        // The idle lets the second wrapper attach to the activity; its player then pauses with the
        // activity, so the earlier release did not stop lifecycle tracking for later players.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        next.play();
        controller.pause();
        assertFalse(Players.Recorder.last.isPlaying());
        // Recorder.last now belongs to the second wrapper, whose player it is.
        assertSame(Players.Recorder.last, next.getPlayer());
    }
}
