package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.core.common.GlobalConfig;
import com.bytedance.gmvideoplayer.core.common.monitor.EventMonitor;
import com.bytedance.gmvideoplayer.core.impl_native.floating.FullscreenPlayerView;
import com.bytedance.gmvideoplayer.core.impl_native.floating.WindowPlayerView;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer;
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer;
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService;
import com.privotix.unityplugin.UnityInitProvider;
import com.privotix.unityplugin.UnityMessages;
import com.unity3d.player.UnityPlayer;

import gsdk.impl.gamevideoplayer.glue.GlueRegistry;
import gsdk.impl.gamevideoplayer.nativeplayer.EventTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUiAutomation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating video player as Unity drives it through NativeVideoPlayerManager, and as a module
 * makes it through INativePlayerService: windows over the activity, drags kept on screen, the
 * overlay's hide timer and the close reasons. The player is EXOPlayer (IEXOPlayerService), run
 * through the player service, bound as Android binds it (here in one process).
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {
    private static final String CLIP = "asset:///Audio/android/splash.mp4";
    private static final NativeVideoPlayerManager MANAGER = NativeVideoPlayerManager.INSTANCE;
    private final List<String> logs = new ArrayList<>();
    private final List<String> monitored = new ArrayList<>();
    private EventMonitor savedMonitor;
    private Activity activity;
    private long eventTime;

    @Before
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Robolectric.setupContentProvider(UnityInitProvider.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The manager keeps the activity it found for the process; each test has its own.
        Field cached = NativeVideoPlayerManager.class.getDeclaredField("unityActivity");
        cached.setAccessible(true);
        cached.set(null, null);
        savedMonitor = GlobalConfig.getInstance().getMonitor();
        GlobalConfig.getInstance().setMonitor(new EventMonitor() {
            @Override
            public void init(Context ctx) {
            }

            @Override
            public void report(String eventName, JSONObject params) {
            }

            @Override
            public void reportWithExtras(String eventName, JSONObject category, JSONObject metric, JSONObject extra) {
                monitored.add(eventName.substring("gmvideoplayer_".length()) + " " + category.optString("form_type") + " " + category.opt("reason"));
            }
        });
    }

    @After
    public void stop() {
        MANAGER.release();
        ShadowLooper.idleMainLooper();
        GlueRegistry.setPlayerInjectContainer(null);
        EventTracker.INSTANCE.setInjectContainer(null);
        GlobalConfig.getInstance().setMonitor(savedMonitor);
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void unityOpensTheFloatingPlayerChangesItsTypeAndClosesIt() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            MANAGER.init("Video", "OnVideo", CLIP, 40, 60, 240, 135);
            awaitSent(unity, state(1));

            MANAGER.showFloating();
            awaitSent(unity, json("onTypeChange", "type", 0));
            WindowPlayerView window = (WindowPlayerView) topWindow();
            assertEquals(40, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
            assertEquals(60, ((WindowManager.LayoutParams) window.getLayoutParams()).y);

            MANAGER.play();
            awaitSent(unity, state(2));
            // Read on the main thread, where Unity's calls arrive, from the player process.
            assertEquals(1.0, MANAGER.getDuration(), 0);

            drag(100, 100, 30, 20);
            List<String> sent = awaitSent(unity, json("onDrag", "action", 3));
            assertEquals(sent.size() - 2, sent.indexOf(json("onDrag", "action", 1)));
            assertArrayEquals(new int[] {70, 80, 310, 215}, MANAGER.getLocationArray());

            MANAGER.showFullscreen();
            awaitSent(unity, json("onTypeChange", "type", 1));
            assertTrue(topWindow() instanceof FullscreenPlayerView);

            MANAGER.close();
            awaitSent(unity, json("onClose", "close_reason", 0));
            assertEquals(activity.getWindow().getDecorView(), topWindow());
        }
    }

    /**
     * Closing through Unity (reason 0) keeps the player for a later show; a switch of type is no
     * page dismiss; the close button (reason 1) releases it. Each close is logged with the game's
     * info to the host's container.
     */
    @Test
    public void closeReasonsReachUnityAndTheHostLog() throws Exception {
        ModuleManager.INSTANCE.getService(IPlayerGlueService.class).setInjectContainer(new Container());
        MANAGER.setGameInfo("1001", "42");
        try (UnityMessages unity = new UnityMessages()) {
            MANAGER.init("Video", "OnVideo", CLIP, 0, 0, 240, 135);
            awaitSent(unity, state(1));
            // Unity's calls come frames apart.
            MANAGER.showFullscreen();
            ShadowLooper.idleMainLooper();
            MANAGER.showFloating();
            ShadowLooper.idleMainLooper();
            MANAGER.close();
            ShadowLooper.idleMainLooper();
            MANAGER.showFloating();
            ShadowLooper.idleMainLooper();
            topWindow().findViewById(R.id.iv_close).performClick();
            ShadowLooper.idleMainLooper();

            List<String> sent = awaitSent(unity, json("onClose", "close_reason", 1));
            assertEquals(json("onClose", "close_reason", 0), sent.get(sent.size() - 3));
            assertEquals(activity.getWindow().getDecorView(), topWindow());
        }
        assertEquals(2, logs.size());
        JSONObject closed = new JSONObject(logs.get(1).substring("video_player_close ".length()));
        assertEquals("window", closed.getString("form_type"));
        assertEquals(CLIP, closed.getString("video_url"));
        assertEquals("1001", closed.getString("server_id"));
        assertEquals("42", closed.getString("role_id"));
        // A switch of type reports no page; the window reopened after a close is a new page.
        monitored.removeIf(event -> !event.startsWith("floating_"));
        assertEquals(List.of("floating_page_show fullscreen null", "floating_page_dismiss window 0",
                "floating_page_show window null", "floating_close_click window null",
                "floating_page_dismiss window 1"), monitored);
    }

    /** A drag moves the window by the finger's way, but never past the screen's edges. */
    @Test
    public void dragKeepsTheWindowOnScreen() throws Exception {
        IFloatingPlayer player = ModuleManager.INSTANCE.getService(INativePlayerService.class)
                .createFloatingPlayer(0, activity, 10, 10, 160, 90);
        player.showWindow();
        ShadowLooper.idleMainLooper();
        View window = topWindow();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();

        // Past the left edge: the move stops where the window is.
        drag(50, 50, -20, 0);
        assertEquals(10, at.x);
        // Past the right and bottom edges: the window stops at them.
        int[] screen = {activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels};
        drag(50, 50, 400, 0);
        assertEquals(screen[0] - 160, at.x);
        // The finger goes down beside the overlay's buttons, which would take it as a click.
        drag(screen[0] - 140, 55, 0, 600);
        assertEquals(screen[1] - 90, at.y);
        player.release();
    }

    /**
     * The overlay shows with the window and hides 3 s after the last touch of a control; once the
     * clip has played to its end it stays, and playing again hides it anew.
     */
    @Test
    public void overlayHidesAfterItsTimerUntilTheClipEnds() throws Exception {
        IFloatingPlayer player = ModuleManager.INSTANCE.getService(INativePlayerService.class)
                .createFloatingPlayer(0, activity, 0, 0, 160, 90);
        player.setUrl(CLIP);
        player.showWindow();
        ShadowLooper.idleMainLooper();
        View overlay = topWindow().findViewById(R.id.layout_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A tap on the window at 2 s starts the 3 s again.
        later(2000);
        topWindow().performClick();
        later(2900);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        later(100);
        assertEquals(View.GONE, overlay.getVisibility());

        // The clip ends (1 s): its controls stay until it plays again, here in a loop.
        player.play();
        Players.idleUntil(() -> overlay.getVisibility() == View.VISIBLE);
        later(10000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        player.setLoop(true);
        player.seekSecond(0.0);
        player.play();
        later(4000);
        assertEquals(View.GONE, overlay.getVisibility());
        player.release();
    }

    /** The callback JSON that Unity gets, with a callbackMethod and one value. */
    private static String json(String callback, String key, int value) throws Exception {
        return new JSONObject().put("callbackMethod", callback).put(key, value).toString();
    }

    private static String state(int state) {
        return "{\"callbackMethod\":\"onPlayerStateChanged\",\"state\":" + state + ",\"subState\":0}";
    }

    /** Waits until Video.OnVideo has been sent text; returns all that it has been sent. */
    private static List<String> awaitSent(UnityMessages unity, String text) throws InterruptedException {
        for (int i = 0; i < 250 && !unity.of("Video", "OnVideo").contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<String> sent = unity.of("Video", "OnVideo");
        assertTrue(text + " in " + sent, sent.contains(text));
        return sent;
    }

    /** Lets the main looper's clock run on by millis. */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View topWindow() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    /**
     * A finger on the screen at x, y, moved by dx, dy in steps of at most 30 px (the window follows
     * it, so it stays on the window) and lifted, as Android delivers it.
     */
    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 30);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, float x, float y) {
        eventTime += 50;
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(0, eventTime, action, x, y, 0));
        // The window is laid out at its new place before the next event.
        ShadowLooper.idleMainLooper();
    }

    /** The host's container: no settings of its own, each log kept as "name params". */
    private final class Container implements IPlayerInjectContainer {
        @Override
        public JSONObject getSettings() {
            return null;
        }

        @Override
        public void sendLog(boolean addPrefix, String eventName, JSONObject eventParams) {
            logs.add(eventName + " " + eventParams);
        }
    }
}
