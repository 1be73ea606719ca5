/*
 * Drives BarrageManager the way Unity would, through its static calls that take JSON strings,
 * against a web view dialog registered under the name "web" in a Robolectric activity. Each test
 * creates a barrage view for that name and idles the main looper. It then adds comments and lays
 * out and draws the DanmakuView found as the last child of the dialog's content. The first test
 * checks taps and the copy popup through the messages sent to Unity. The second reads one drawn
 * frame through a recording Canvas to check how comments share lines. UnityPlayer.currentActivity
 * is static state: the web helper sets it and tearDown clears it.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dralanix.uniwebview.UniWebViewDialog;
import com.dralanix.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import master.flame.danmaku.ui.widget.DanmakuView;

/** Bullet comments over a named web view: drawn across it, and a tap reports the comment. */
@RunWith(RobolectricTestRunner.class)
public class BarrageManagerTest {
    @After
    public void tearDown() {
        // currentActivity is static, so clearing it keeps one test's activity from reaching the
        // next test.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void commentsCrossTheNamedWebViewAndATapOnOneReportsItAndOffersCopy() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UniWebViewDialog web = web(activity);
        try (UnityMessages unity = new UnityMessages()) {
            // Names the Unity object "Barrage", which later receives the OnBarrageClicked
            // messages.
            BarrageManager.Init("Barrage", "{}");
            // A name with no registered web view gives id 0, while a successful create gives a
            // positive id.
            assertEquals(0, BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"none\"}"));
            long id = BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\",\"maxLines\":\"2\",\"barrageClicked\":\"true\"}");
            assertTrue(id > 0);
            // Lets the main looper run any posted work so the view is in place before comments are
            // added.
            shadowOf(Looper.getMainLooper()).idle();
            BarrageManager.AddBarrage(id, "{\"text\":\"Nice play\",\"userHash\":\"u1\",\"durationMiliseconds\":\"4000\",\"textSize\":\"30\"}");
            // This comment has no text and the next goes to id + 1, where no view was created, so
            // neither may become clickable: the click list below holds a single entry.
            BarrageManager.AddBarrage(id, "{\"userHash\":\"u2\"}");
            BarrageManager.AddBarrage(id + 1, "{\"text\":\"lost\"}");

            ViewGroup content = web.findViewById(android.R.id.content);
            // The barrage view is added over the dialog's content, so it is that group's last
            // child.
            DanmakuView view = (DanmakuView) content.getChildAt(content.getChildCount() - 1);
            // Advances the clock 2000 ms, then lays the view out at 800 x 480 and draws a frame so
            // the comment has a position before the taps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            view.layout(0, 0, 800, 480);
            view.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
            // Halfway through its 4 s the comment is centred, on the first line.
            tap(view, 30, 200);
            // The tap at x 30 misses the centred comment, so nothing is reported.
            assertTrue(unity.of("Barrage", "OnBarrageClicked").isEmpty());
            // x 400 is the middle of the 800-wide view and y 15 falls on the first line, so this
            // tap hits "Nice play".
            tap(view, 400, 15);
            // sorted keeps only text, type and userHash in key order, so the check depends neither
            // on key order nor on other keys.
            assertEquals(Collections.singletonList("{\"text\":\"Nice play\",\"type\":\"click\",\"userHash\":\"u1\"}"),
                    sorted(unity.of("Barrage", "OnBarrageClicked")));

            // A hit also opens a popup window, and its copy button sends a second message with
            // type "copy".
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(com.weltara.sdk.danmaku.R.id.imageButtonCopy).performClick();
            assertEquals("{\"text\":\"Nice play\",\"type\":\"copy\",\"userHash\":\"u1\"}", sorted(unity.of("Barrage", "OnBarrageClicked")).get(1));
        }
    }

    /** Three lines, four comments at once: the fourth waits for a line, then covers none. */
    @Test
    public void aCommentWithNoFreeLineWaitsForOneInsteadOfCoveringAnother() {
        UniWebViewDialog web = web(Robolectric.setupActivity(Activity.class));
        long id = BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\",\"maxLines\":\"3\"}");
        shadowOf(Looper.getMainLooper()).idle();
        for (String text : List.of("one", "two", "three", "four")) {
            BarrageManager.AddBarrage(id, "{\"text\":\"" + text + "\",\"durationMiliseconds\":\"4000\"}");
        }
        ViewGroup content = web.findViewById(android.R.id.content);
        DanmakuView view = (DanmakuView) content.getChildAt(content.getChildCount() - 1);
        view.layout(0, 0, 800, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1 s only three comments are drawn, because the fourth has no free line among the
        // three.
        assertEquals(Set.of("one", "two", "three"), frame(view).keySet());
        // 2.5 s after the start, the fourth comment is on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Map<String, float[]> drawn = frame(view);
        float[] four = drawn.remove("four");
        assertNotNull(four);
        for (float[] other : drawn.values()) {
            // Each other comment either sits on another baseline or has a left-to-right span that
            // does not overlap the fourth.
            assertTrue(other[2] != four[2] || other[1] < four[0] || four[1] < other[0]);
        }
    }

    /**
     * Shows a web view dialog whose listener returns false from boolean methods and null from the
     * rest, and registers it as "web" so CreateBarrageView can find it by name.
     */
    private UniWebViewDialog web(Activity activity) {
        UnityPlayer.currentActivity = activity;
        UniWebViewDialog web = new UniWebViewDialog(activity, (UniWebViewDialog.DialogListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UniWebViewDialog.DialogListener.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        UniWebViewManager.getInstance().setUniWebViewDialog("web", web);
        web.show();
        return web;
    }

    /** Each text that one frame of the view draws: its left, right and baseline. */
    private static Map<String, float[]> frame(DanmakuView view) {
        Map<String, float[]> drawn = new HashMap<>();
        view.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Keyed by text, so two draws of the same string keep only the last; only this
                // drawText overload is recorded.
                drawn.put(text, new float[]{x, x + paint.measureText(text), y});
            }
        });
        return drawn;
    }

    /**
     * A DOWN then an UP at the same point and time make a tap with no movement or delay.
     */
    private static void tap(DanmakuView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The click JSON with its keys in order. */
    private static List<String> sorted(List<String> messages) throws Exception {
        List<String> out = new ArrayList<>();
        for (String m : messages) {
            JSONObject json = new JSONObject(m);
            // Rebuilding through a TreeMap orders the keys text, type, userHash; a message lacking
            // one of them makes json.get throw.
            out.add(new JSONObject(new TreeMap<>(Map.of("text", json.get("text"), "type", json.get("type"), "userHash", json.get("userHash")))).toString());
        }
        return out;
    }
}
