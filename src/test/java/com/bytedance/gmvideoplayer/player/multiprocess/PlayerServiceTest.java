/*
 * Drives the classes that talk to PlayerService, each with a Players.Recorder as the underlying
 * player. From the main side these are LocalDemandPlayer and LocalCommonPlayer, and from the
 * service side ProcessPlayer and RemotePlayer. Every test sets the property that makes Robolectric
 * bind services for real, so binding finishes on the main looper and the tests wait for it with
 * Players.idleUntil. Recorder logs each call as text, so assertions compare the exact order in
 * which calls reached it. Teardown turns process-ending on release back off and forgets recorded
 * kills, so one test's kill does not show in another.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions;
import com.bytedance.gmvideoplayer.player.base.api.Player;
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalCommonPlayer;
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer;
import com.bytedance.gmvideoplayer.player.multiprocess.main.MainPlayerStateForwarder;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.ProcessPlayer;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.RemotePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

/**
 * Players used through the player service, bound as Android binds it (here in one process), and
 * the two player contracts carried through Parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
        // Clearing Recorder.last makes each wait for a non-null last see only this test's player.
        Players.Recorder.last = null;
    }

    @After
    public void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
        LocalDemandPlayer.Companion.setEnableCloseProcessOnRelease(false);
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void anOnDemandPlayerIsUsedThroughTheService() throws Exception {
        // The constructor starts binding, and no call reaches the Recorder until the looper runs
        // inside idleUntil.
        LocalDemandPlayer player = new LocalDemandPlayer(app, Players.Recorder.class);
        Players.States states = new Players.States();
        // Calls made before the service is connected wait and then go in order.
        player.addPlayerStateListener(states);
        player.setUrl("asset:///a.mp4");
        player.setLoop(true);
        player.seekTo(1.5);
        player.setSpeed(2.0);
        player.setVolume(0.5f);
        player.setAspectRatio(Player.AspectRatio.FitOutside);
        player.play();
        // Waiting for play is enough because the calls queued before the connection arrive in the
        // order they were made.
        Players.idleUntil(() -> Players.Recorder.last != null && Players.Recorder.last.calls.contains("play"));

        Players.Recorder remote = Players.Recorder.last;
        assertEquals(Arrays.asList("setUrl asset:///a.mp4", "setLoop true", "seekTo 1.5", "setSpeed 2.0", "setVolume 0.5", "play"), remote.calls);
        assertTrue(player.isPlaying());
        assertEquals(Player.AspectRatio.FitOutside, player.getAspectRatio());
        assertEquals(9.0, player.getDuration(), 0);
        assertEquals(2.5, player.getTime(), 0);
        // Volume reads 0.25 after setVolume(0.5), so this getter answers with the Recorder's value
        // rather than the one last set.
        assertEquals(0.25f, player.getCurrentVolume(), 0);

        // Calling the Recorder's first registered listener directly shows events travelling back
        // through the service to the local States.
        remote.listeners.get(0).onPlayerStateChanged(4, 0, null);
        remote.listeners.get(0).onVideoSizeChanged(160, 90);
        assertEquals(Arrays.asList("state/4", "size/160x90"), states.seen);
    }

    @Test
    public void aCommonPlayerIsUsedThroughTheService() throws Exception {
        LocalCommonPlayer player = new LocalCommonPlayer(app, Players.Recorder.class);
        Players.States states = new Players.States();
        player.addPlayerStateListener(states);
        player.setUrlWithOptions("asset:///b.mp4", new PlaybackOptions(8));
        player.setVolume(0.75f);
        player.setAspectRatio(Player.AspectRatio.Stretch);
        player.play();
        Players.idleUntil(() -> Players.Recorder.last != null && Players.Recorder.last.calls.contains("play"));

        Players.Recorder remote = Players.Recorder.last;
        // PlaybackOptions(8) shows up as the trailing 8 of the recorded setUrlWithOptions call.
        assertEquals(Arrays.asList("setUrlWithOptions asset:///b.mp4 8", "setVolume 0.75", "play"), remote.calls);
        assertTrue(player.isPlaying());
        assertEquals(Player.AspectRatio.Stretch, player.getAspectRatio());
        // The error state carries its code, so States records state/5/2000; the message is not
        // part of the recorded string.
        remote.listeners.get(0).onPlayerStateChanged(5, 2000, "bad");
        assertEquals(Arrays.asList("state/5/2000"), states.seen);

        // Released, the remote player goes, and its listeners no longer reach this side.
        player.release();
        // Release reaches the service asynchronously, and the wait makes sure the Recorder got it
        // before its old listener is tried.
        Players.idleUntil(() -> remote.calls.contains("release"));
        assertTrue(remote.calls.contains("release"));
        remote.listeners.get(0).onPlayerStateChanged(3, 0, null);
        assertEquals(1, states.seen.size());
    }

    @Test
    public void releasingAnOnDemandPlayerEndsThePlayerProcessOnlyWhenAskedTo() throws Exception {
        LocalDemandPlayer kept = new LocalDemandPlayer(app, Players.Recorder.class);
        kept.play();
        Players.idleUntil(() -> Players.Recorder.last != null && Players.Recorder.last.calls.contains("play"));
        kept.release();
        Players.idleUntil(() -> Players.Recorder.last.calls.contains("release"));
        assertEquals(Arrays.asList("play", "release"), Players.Recorder.last.calls);
        // By default release leaves the process running, and ShadowProcess recorded no kill for
        // this pid.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The flag is static on the companion object, so @After turns it back off.
        LocalDemandPlayer.Companion.setEnableCloseProcessOnRelease(true);
        LocalDemandPlayer ended = new LocalDemandPlayer(app, Players.Recorder.class);
        // Once the flag is on, even a player released without any other call ends the process; in
        // this single JVM the kill is only recorded against this pid.
        ended.release();
        Players.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theCommonPlayerContractCrossesParcels() throws Exception {
        // ProcessPlayer creates its Recorder on construction; the binder from getCallback serves
        // the common-player contract used below.
        ProcessPlayer process = new ProcessPlayer(app, Players.Recorder.class.getName());
        Players.idleUntil(() -> Players.Recorder.last != null);
        CommonPlayerBehaviourWrapper player = CommonPlayerBehaviourWrapper.Stub.asInterface(
                Players.remote(process.getCallback().asBinder()));
        Players.States states = new Players.States();
        // MainPlayerStateForwarder adapts the local listener to the contract's listener type, so
        // remote events reach States.
        player.addStateListener(new MainPlayerStateForwarder(states));
        player.setDataSource("asset:///c.mp4", new PlaybackOptions(3));
        // The two setDataSource overloads arrive as setUrlWithOptions and setUrl.
        player.setDataSource("asset:///d.mp4");
        player.start();
        player.setVolume(0.5f);
        player.setAspectRatio(Player.AspectRatio.FitInside.ordinal());
        // The aspect ratio crosses as its ordinal and adds no recorded call, so four calls mean
        // every recorded call has arrived.
        Players.idleUntil(() -> Players.Recorder.last.calls.size() == 4);

        Players.Recorder remote = Players.Recorder.last;
        assertEquals(Arrays.asList("setUrlWithOptions asset:///c.mp4 3", "setUrl asset:///d.mp4", "play", "setVolume 0.5"), remote.calls);
        assertTrue(player.isPlaying());
        // getVolume returns 0.25 after setVolume(0.5), which is the Recorder's answer and not the
        // value set.
        assertEquals(0.25f, player.getVolume(), 0);
        assertEquals(Player.AspectRatio.FitInside.ordinal(), player.getAspectRatio());
        remote.listeners.get(0).onLoadStateChanged(2);
        assertEquals(Arrays.asList("load/2"), states.seen);
    }

    @Test
    public void theOnDemandPlayerContractCrossesParcels() throws Exception {
        RemotePlayer process = new RemotePlayer(app, Players.Recorder.class.getName());
        Players.idleUntil(() -> Players.Recorder.last != null);
        // RemotePlayer itself is the binder behind DemandPlayerWrapper, and its getPlayer() gives
        // the nested player contract.
        DemandPlayerWrapper wrapper = DemandPlayerWrapper.Stub.asInterface(Players.remote(process));
        IDemandPlayerBehaviourWrapper player = IDemandPlayerBehaviourWrapper.Stub.asInterface(
                Players.remote(wrapper.getPlayer().asBinder()));
        player.setSourceWithConfig("asset:///e.mp4", new PlaybackOptions(4));
        player.setLooping(false);
        // In this contract setSpeed seeks, setRate sets the speed, and seekTo(int) the aspect ratio.
        player.setSpeed(3.0);
        player.setRate(0.5);
        player.seekTo(Player.AspectRatio.FitVertically.ordinal());
        player.start();
        Players.idleUntil(() -> Players.Recorder.last.calls.contains("play"));

        // The recorded names show the mapping: setLooping became setLoop, setSpeed(3.0) became
        // seekTo 3.0, setRate(0.5) became setSpeed 0.5, and seekTo with an ordinal added no
        // recorded call.
        assertEquals(Arrays.asList("setUrlWithOptions asset:///e.mp4 4", "setLoop false", "seekTo 3.0", "setSpeed 0.5", "play"),
                Players.Recorder.last.calls);
        // getCurrentPosition answers with the ordinal that seekTo(int) set.
        assertEquals(Player.AspectRatio.FitVertically.ordinal(), player.getCurrentPosition());
        assertEquals(9.0, player.getDuration(), 0);
        assertEquals(2.5, player.getBufferedPosition(), 0);

        // pause() on the wrapper releases the player in the player process.
        wrapper.pause();
        Players.idleUntil(() -> Players.Recorder.last.calls.contains("release"));
        assertTrue(Players.Recorder.last.calls.contains("release"));
        // Once the release has reached the player, isPlaying reads false.
        assertFalse(player.isPlaying());
    }
}
