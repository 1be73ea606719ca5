/*
 * Tests ThermalPlugin's thermal events, which are driven by the "current" value of each sample.
 * The executor runs on the calling thread, and the shadow clock is moved forward so that each new
 * interval can report a level.
 */
package com.bytedance.ttgame.valneria;

import static org.junit.Assert.assertEquals;

import android.util.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Thermal levels from the battery current: a level goes out on a change, once per interval. */
@RunWith(RobolectricTestRunner.class)
public class ThermalPluginTest {

    @Test
    public void aChangedLevelGoesOutOncePerIntervalAndLowReadingsAreIgnored() {
        List<Integer> events = new ArrayList<>();
        ThermalPlugin plugin = new ThermalPlugin();
        // Runnable::run runs each task at once, so every event is already in the list when
        // onSampleData returns.
        plugin.setExecutor(Runnable::run);
        plugin.setEventCallback(events::add);
        plugin.onInit(RuntimeEnvironment.getApplication());
        plugin.onStart();

        // Moves the shadow clock 11 s forward before the first samples.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        plugin.onSampleData(current(1500));
        plugin.onSampleData(current(800));
        // 1500 mA gives MODERATE; the 800 mA reading in the same interval adds nothing.
        assertEquals(Arrays.asList(ThermalEvent.MODERATE), events);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        plugin.onSampleData(current(1500));
        plugin.onSampleData(current(800));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // Here the 50 mA reading is passed over, and 800 mA in the same interval brings NORMAL.
        plugin.onSampleData(current(50));
        plugin.onSampleData(current(800));
        assertEquals(Arrays.asList(ThermalEvent.MODERATE, ThermalEvent.NORMAL), events);
    }

    /**
     * Builds a sample holding only the "current" key.
     */
    private static ArrayMap<String, Double> current(double mA) {
        ArrayMap<String, Double> data = new ArrayMap<>();
        data.put("current", mA);
        return data;
    }
}
