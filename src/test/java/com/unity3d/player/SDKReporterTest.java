/*
 * Checks SDKReporter in both directions. Report forwards a cold-start step to the static method
 * named by mClazzName and mMethodName, here record, which appends to the shared list reported.
 * getInt, getString and getValue read settings either from the source given to setUnityConfig or
 * from feature switches and player prefs once those are initialised. tearDown resets the names,
 * the config, the feature manager and the list after every test, because all of them are static
 * and would otherwise carry over into the next test.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.privotix.unityplugin.AdvancedSwitch;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.unity.UnityFeatureMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The engine's side door: cold-start steps out through Report, settings in through getInt/getString. */
@RunWith(RobolectricTestRunner.class)
public class SDKReporterTest {
    /**
     * Static, because the method Report invokes is static and has no instance to reach; tearDown
     * empties it between tests.
     */
    private static final List<String> reported = new ArrayList<>();

    public static void record(String step) {
        reported.add(step);
    }

    @After
    public void tearDown() {
        SDKReporter.mClazzName = null;
        SDKReporter.mMethodName = null;
        SDKReporter.setUnityConfig(null);
        UnityFeatureMgr.onDestroy();
        reported.clear();
    }

    @Test
    public void reportGoesToTheNamedStaticMethodOnceOneIsNamed() {
        // No class or method is named yet, so this step is dropped and the list ends up holding
        // only the second call's step.
        SDKReporter.Report("Engine-il2cpp_init");
        SDKReporter.mClazzName = SDKReporterTest.class.getName();
        SDKReporter.mMethodName = "record";
        SDKReporter.Report("Engine-il2cpp_init");
        assertEquals(List.of("Engine-il2cpp_init"), reported);
    }

    @Test
    public void valuesOfAnotherTypeOrMissingReadAsAbsent() {
        assertEquals(SDKReporter.INVALID_VALUE, SDKReporter.getInt("k"));
        assertEquals("", SDKReporter.getString("k"));
        Map<String, Object> values = new HashMap<>();
        values.put("i", 7);
        values.put("s", "v");
        // values::get becomes the config source, so each key answers whatever the map holds under
        // it, or null when the map has nothing.
        SDKReporter.setUnityConfig(values::get);

        assertEquals(7, SDKReporter.getInt("i"));
        // A type mismatch reads as absent: the String under "s" gives INVALID_VALUE to getInt, and
        // the Integer under "i" gives "" to getString.
        assertEquals(SDKReporter.INVALID_VALUE, SDKReporter.getInt("s"));
        assertEquals("v", SDKReporter.getString("s"));
        assertEquals("", SDKReporter.getString("i"));
        assertNull(SDKReporter.getValue("none"));
    }

    @Test
    public void theGameAnswersFromFeatureSwitchesAndOneShotPlayerPrefs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayerPrefs.setInt(activity, "MLSDK_Advanced_Switch_test", 0x1, true);
        UnityPlayerPrefs.setString(activity, "unity_gfx_mode", "low", true);
        AdvancedSwitch.init(activity);
        UnityFeatureMgr.init(activity);

        assertEquals(1, SDKReporter.getInt("checkInputMgr"));
        assertEquals("low", SDKReporter.getString("unity_gfx_mode"));
        // After the first read the pref is gone from storage, yet the second read below still
        // answers "low" without it.
        assertEquals(false, UnityPlayerPrefs.contains(activity, "unity_gfx_mode"));
        assertEquals("low", SDKReporter.getString("unity_gfx_mode"));
    }
}
