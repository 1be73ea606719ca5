/*
 * Checks two process-wide static facilities. The first is SettingsManager, whose fields are filled
 * from a JSON string that reaches PlayerService through setCacheDir. The second is PlayerLog,
 * which routes lines to a LogDelegate. Both tests change statics, so the @After method resets
 * every one they touch, including PlayerLog's private delegate field.
 */
package com.bytedance.gmvideoplayer.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerService;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The player's settings, taken once, and its log lines. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLogTest {

    @After
    public void defaults() throws Exception {
        SettingsManager.settingsJson = null;
        SettingsManager.renderSharedMemEnabled = true;
        SettingsManager.enableDrawSync = false;
        SettingsManager.okhttpConnectTimeout = 10_000;
        GlobalConfig.getInstance().setDebugEnabled(false);
        // The private static logDelegate is nulled by reflection so the recording delegate does
        // not keep receiving later tests' lines.
        Field delegate = PlayerLog.class.getDeclaredField("logDelegate");
        delegate.setAccessible(true);
        delegate.set(null, null);
    }

    @Test
    public void thePlayerProcessTakesTheSettingsOnce() {
        IPlayerService service = IPlayerService.PlayerServiceStub.asInterface(Players.remote(
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent())));
        // Text that is no JSON is only logged, and leaves the settings open.
        service.setCacheDir("not json");
        // settingsJson stays null after the bad text, which is why the valid JSON below is still
        // applied.
        assertEquals(null, SettingsManager.settingsJson);

        // A flag is on only at exactly 1; a missing key keeps its value.
        service.setCacheDir("{\"enable_render_shared_mem\":0,\"enable_draw_sync\":2,\"okhttp_connect_timeout\":500}");
        // enable_render_shared_mem 0 turns sharing off and enable_draw_sync 2 is not exactly 1, so
        // both read false; the absent report key leaves reportLivePlayerLog false.
        assertFalse(SettingsManager.renderSharedMemEnabled);
        assertFalse(SettingsManager.enableDrawSync);
        assertEquals(500, SettingsManager.okhttpConnectTimeout);
        assertFalse(SettingsManager.reportLivePlayerLog);
        // A non-null settingsJson marks the settings as taken.
        assertNotNull(SettingsManager.settingsJson);

        service.setCacheDir("{\"enable_draw_sync\":1}");
        // The second, valid string sets enable_draw_sync to exactly 1 but is ignored because the
        // settings were already taken, so the flag stays false.
        assertFalse(SettingsManager.enableDrawSync);
    }

    @Test
    public void logLinesGoToTheDelegateUnderTheirTagAndDebugOnlyWhenEnabled() {
        List<String> lines = new ArrayList<>();
        // The delegate records level letter, tag and message joined by spaces, so the expected
        // strings show the tag exactly as PlayerLog hands it over.
        PlayerLog.setLogDelegate(new LogDelegate() {
            private int add(String level, String tag, String msg) {
                lines.add(level + " " + tag + " " + msg);
                return 1;
            }

            @Override public int v(String tag, String msg) { return add("V", tag, msg); }
            @Override public int d(String tag, String msg) { return add("D", tag, msg); }
            @Override public int i(String tag, String msg) { return add("I", tag, msg); }
            @Override public int w(String tag, String msg) { return add("W", tag, msg); }
            @Override public int e(String tag, String msg) { return add("E", tag, msg); }
            @Override public int e(String tag, String msg, Throwable throwable) { return add("E", tag, msg + " " + throwable.getMessage()); }
        });
        PlayerLog.info("Net", "up");
        // With debug disabled, debug() returns 0 without reaching the delegate, which returns 1
        // for each line it does get.
        assertEquals(0, PlayerLog.debug("Net", "hidden"));
        PlayerLog.setDebugEnabled(true);
        PlayerLog.debug("Net", "shown");
        PlayerLog.errorWithThrowable("Net", "failed", new RuntimeException("why"));
        // Every tag arrives wrapped as GMVideoPlayer[Net], and the throwable's message appears
        // after the text, so errorWithThrowable went to the three-argument e overload.
        assertEquals(List.of("I GMVideoPlayer[Net] up", "D GMVideoPlayer[Net] shown", "E GMVideoPlayer[Net] failed why"), lines);
    }
}
