/*
 * Tests UnityPlayerPrefs against the shared-preferences file it writes, which setUp opens directly
 * so that stored raw values can be inspected or planted. Strings are stored URL-encoded and
 * decoded on read, ints and longs round-trip, and a read through the application context sees what
 * the activity wrote. A wrong type or an absent key gives the default, a value that is not valid
 * URL encoding comes back raw, and remove deletes the key.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J47: the PlayerPrefs-compatible store in <package>.v2.playerprefs. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerPrefsTest {
    private Activity activity;
    private SharedPreferences file;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mode 0 is MODE_PRIVATE; the name has to be the one UnityPlayerPrefs writes to, or the
        // raw checks below would read an empty file.
        file = activity.getSharedPreferences("com.privotix.unityplugin.v2.playerprefs", 0);
    }

    @Test
    public void stringsAreStoredUrlEncodedAndReadBack() {
        UnityPlayerPrefs.setString(activity, "name", "a b&c");

        // Form encoding turns the space into '+' and '&' into '%26'.
        assertEquals("a+b%26c", file.getString("name", null));
        assertEquals("a b&c", UnityPlayerPrefs.getString(activity, "name"));
    }

    @Test
    public void numbersRoundTripAndContextReadsTheSameFile() {
        UnityPlayerPrefs.setInt(activity, "count", 7);
        // 1L << 40 needs more than 32 bits, so storing it as an int would not round-trip.
        UnityPlayerPrefs.setLong(activity, "time", 1L << 40);

        assertEquals(7, UnityPlayerPrefs.getInt(RuntimeEnvironment.getApplication(), "count", 0));
        assertEquals(1L << 40, UnityPlayerPrefs.getLong(activity, "time"));
    }

    @Test
    public void wrongTypeOrBadEncodingOrMissingKeyGiveDefaultOrRawValue() {
        UnityPlayerPrefs.setInt(activity, "count", 7);
        // '100%' has a '%' without two hex digits after it, so decoding fails and the raw text is
        // returned.
        file.edit().putString("raw", "100%").commit();

        // count holds an int, so reading it as a long gives the default instead of 7.
        assertEquals(-1L, UnityPlayerPrefs.getLong(activity, "count", -1L));
        assertEquals("100%", UnityPlayerPrefs.getString(activity, "raw"));
        assertEquals("d", UnityPlayerPrefs.getString(activity, "absent", "d"));
    }

    @Test
    public void removeDropsTheKey() {
        UnityPlayerPrefs.setInt(activity, "count", 7);
        assertTrue(UnityPlayerPrefs.contains(activity, "count"));

        UnityPlayerPrefs.remove(activity, "count");

        assertFalse(UnityPlayerPrefs.contains(activity, "count"));
        assertEquals(3, UnityPlayerPrefs.getInt(activity, "count", 3));
    }
}
