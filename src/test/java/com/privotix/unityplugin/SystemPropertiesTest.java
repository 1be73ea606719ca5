/*
 * Tests SystemProperties lookups. A platform key read as a string, int or long matches the running
 * SDK level. A missing key, or one whose value is not a number, falls back to the given default. A
 * missing key read as a string without a default gives the empty string.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34: system properties read through android.os.SystemProperties, with defaults. */
@RunWith(RobolectricTestRunner.class)
public class SystemPropertiesTest {

    @Test
    public void readsPlatformProperties() {
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), SystemProperties.get("ro.build.version.sdk"));
        assertEquals(Build.VERSION.SDK_INT, SystemProperties.getInt("ro.build.version.sdk", -1));
        assertEquals(Build.VERSION.SDK_INT, SystemProperties.getLong("ro.build.version.sdk", -1L));
    }

    @Test
    public void unknownOrUnparsableKeyGivesDefault() {
        assertEquals("", SystemProperties.get("no.such.key"));
        assertEquals("d", SystemProperties.get("no.such.key", "d"));
        // The codename is not a number, so parsing fails and the default -7 comes back.
        assertEquals(-7, SystemProperties.getInt("ro.build.version.codename", -7));
        assertTrue(SystemProperties.getBoolean("no.such.key", true));
    }
}
