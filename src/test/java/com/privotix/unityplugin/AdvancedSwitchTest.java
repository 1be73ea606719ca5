/*
 * Checks AdvancedSwitch against an int stored in UnityPlayerPrefs under a test key. setUp writes
 * 0x3 there before init, so bits 0x1 and 0x2 start set. Switches are read by mask or by name.
 * remove clears bits in the stored int through work posted to the main looper, so each check on
 * the prefs idles the looper first.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J55: feature switches kept as bits in the player prefs. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSwitchTest {
    private static final String KEY = "MLSDK_Advanced_Switch_test";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Written before init, which is what reads the stored value.
        UnityPlayerPrefs.setInt(activity, KEY, 0x3);
        AdvancedSwitch.init(activity);
    }

    @Test
    public void bitsReadByMaskAndByNameAndRemovesAddUp() {
        assertEquals(1, AdvancedSwitch.get(AdvancedSwitch.KEY_UNITY_CHECKINPUTMGR));
        assertEquals(1, AdvancedSwitch.get(AdvancedSwitch.KEY_K2));
        // By name, the answer is the pair of mask and bit value: mask 0x1, set.
        assertArrayEquals(new Integer[] {0x1, 1}, AdvancedSwitch.get("checkInputMgr"));

        AdvancedSwitch.remove(AdvancedSwitch.KEY_UNITY_CHECKINPUTMGR, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 0x3 with bit 0x1 removed leaves 0x2.
        assertEquals(0x2, UnityPlayerPrefs.getInt(activity, KEY, -1));

        // With false, the stored bit is still cleared (0x2 to 0), but get keeps answering 1 for
        // the key afterwards.
        AdvancedSwitch.remove(AdvancedSwitch.KEY_K2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayerPrefs.getInt(activity, KEY, -1));
        assertEquals(1, AdvancedSwitch.get(AdvancedSwitch.KEY_K2));
    }

    @Test
    public void unknownKeysGiveNothingAndExitDropsPendingRemoves() {
        // Mask 0x4 was never set, so it reads 0; an unknown name gives null rather than a pair.
        assertEquals(0, AdvancedSwitch.get(0x4));
        assertNull(AdvancedSwitch.get("unknown"));

        AdvancedSwitch.remove(AdvancedSwitch.KEY_K2, true);
        // exit runs before the looper does, so the queued remove never reaches the prefs and they
        // stay at 0x3.
        AdvancedSwitch.exit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0x3, UnityPlayerPrefs.getInt(activity, KEY, -1));
    }
}
