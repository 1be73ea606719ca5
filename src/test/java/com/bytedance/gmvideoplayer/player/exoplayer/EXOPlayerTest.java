/*
 * Plays a bundled asset and an unreadable one through EXOPlayer and catches every event the global
 * EventMonitor receives through reportWithExtras. GlobalConfig is a process singleton, so @Before
 * swaps in a recording monitor and @After puts the saved one back. Each event's three JSON
 * arguments are kept together under category, metric and extra, and names holds the event names in
 * arrival order, so an index in names finds its event. Getters run on a pool thread while the test
 * keeps the main looper moving. The last test sends a failing binder call through BinderCallHelper
 * to the same monitor.
 */
package com.bytedance.gmvideoplayer.player.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.core.common.GlobalConfig;
import com.bytedance.gmvideoplayer.core.common.monitor.EventMonitor;
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The ExoPlayer-backed player: its getters off the main thread and its monitor events as JSON. */
@RunWith(RobolectricTestRunner.class)
public class EXOPlayerTest {
    private final List<String> names = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private EventMonitor saved;

    @Before
    public void recordMonitorEvents() {
        saved = GlobalConfig.getInstance().getMonitor();
        GlobalConfig.getInstance().setMonitor(new EventMonitor() {
            @Override
            public void init(Context ctx) {
            }

            // init and report do nothing, so names holds only the events sent through
            // reportWithExtras.
            @Override
            public void report(String eventName, JSONObject params) {
            }

            @Override
            public void reportWithExtras(String eventName, JSONObject params, JSONObject platParams, JSONObject logTypeParams) {
                names.add(eventName);
                try {
                    // JSONObject.put throws the checked JSONException; wrapping it in
                    // AssertionError lets it escape the interface method and fail the test.
                    events.add(new JSONObject().put("category", params).put("metric", platParams).put("extra", logTypeParams));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    @After
    public void restoreMonitor() {
        GlobalConfig.getInstance().setMonitor(saved);
    }

    /** A getter called off the main thread, as Unity's thread calls it, while the main looper runs. */
    private static <T> T offMain(java.util.function.Supplier<T> getter) throws Exception {
        // supplyAsync runs the getter on the common ForkJoinPool, and idleUntil keeps the main
        // looper running meanwhile, so a getter that needs main-thread work does not block the
        // test.
        CompletableFuture<T> result = CompletableFuture.supplyAsync(getter);
        Players.idleUntil(result::isDone);
        // get() rethrows any exception from the getter wrapped in ExecutionException, which the
        // throws clause passes on.
        return result.get();
    }

    @Test
    public void playingAFileReportsItsEventsAndAnswersItsGetters() throws Exception {
        EXOPlayer player = new EXOPlayer(RuntimeEnvironment.getApplication());
        player.setUrl("asset:///Audio/android/splash.mp4");
        Players.idleUntil(() -> names.contains("gmvideoplayer_player_prepared"));
        JSONObject prepared = events.get(names.indexOf("gmvideoplayer_player_prepared")).getJSONObject("category");
        assertEquals("exoplayer", prepared.getString("player_type"));
        assertEquals("asset:///Audio/android/splash.mp4", prepared.getString("url"));
        assertEquals(1, prepared.getInt("data_type"));
        // getDuration answers 1.0 for this asset once prepared, compared with zero tolerance.
        assertEquals(1.0, offMain(player::getDuration), 0);

        player.play();
        Players.idleUntil(() -> names.contains("gmvideoplayer_player_playing"));
        assertTrue(offMain(player::isPlaying));
        // The play action is reported when play() is called, so it falls between prepared and
        // playing.
        assertEquals(List.of("gmvideoplayer_player_prepared", "gmvideoplayer_player_action_play", "gmvideoplayer_player_playing"), names);
        player.release();
    }

    @Test
    public void theDurationBeforeAnyUrlIsZero() throws Exception {
        EXOPlayer player = new EXOPlayer(RuntimeEnvironment.getApplication());
        // With no url set, getDuration returns 0 instead of failing.
        assertEquals(0.0, offMain(player::getDuration), 0);
        player.release();
    }

    @Test
    public void anErrorIsReportedWithItsCodeAndMessage() throws Exception {
        EXOPlayer player = new EXOPlayer(RuntimeEnvironment.getApplication());
        player.setUrl("asset:///no-such.mp4");
        Players.idleUntil(() -> names.contains("gmvideoplayer_player_error"));
        JSONObject error = events.get(names.indexOf("gmvideoplayer_player_error"));
        // The error code sits in the category object, while the message, which names the absent
        // file, sits in the extra object.
        assertEquals(2000, error.getJSONObject("category").getInt("error_code"));
        assertTrue(error.getJSONObject("extra").getString("error_msg").contains("no-such.mp4"));
    }

    @Test
    public void aFailedBinderCallIsReportedAndGivesTheDefault() throws Exception {
        // An IInterface whose asBinder() returns null is enough for the helper to run the call and
        // handle its failure.
        IInterface dead = () -> (IBinder) null;
        // callOrDefault catches the thrown exception, reports gmvideoplayer_binder_dead and
        // returns the given default of -1.
        int result = BinderCallHelper.INSTANCE.callOrDefault(dead, -1, service -> {
            throw new IllegalStateException("DeadObjectException");
        });
        assertEquals(-1, result);
        assertEquals(List.of("gmvideoplayer_binder_dead"), names);
        // The exception's message becomes error_msg in the extra object of the single recorded
        // event.
        assertEquals("DeadObjectException", events.get(0).getJSONObject("extra").getString("error_msg"));
    }
}
