/*
 * Checks how Util.GetOAID finds the device's OAID. The test supplies the id through the
 * device.oaid system property, then checks what GetOAID returns and what it writes to the
 * __muf_oaid_util__ preferences. Setup clears the static oaid and iLogger fields by reflection, so
 * no test sees a value cached by another. Teardown clears the property.
 */
package com.weltara.sdk.oaidutil;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The OAID: from memory, then the preferences, then one lookup a process through Adjust's plugin. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[] {"oaid", "iLogger"}) {
            java.lang.reflect.Field field = Util.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("device.oaid");
    }

    @Test
    public void aFoundIdIsKeptInThePreferences() {
        System.setProperty("device.oaid", "f1e2d3c4-0000-4a5b");
        assertEquals("f1e2d3c4-0000-4a5b", Util.GetOAID(activity));
        assertEquals("f1e2d3c4-0000-4a5b", activity.getSharedPreferences("__muf_oaid_util__", Context.MODE_PRIVATE).getString("oaid", ""));
    }

    @Test
    public void aPhoneWithoutTheServiceIsAskedOnceAProcessAndTheKeptIdStillServes() {
        // With no id found, the call gives an empty string.
        assertEquals("", Util.GetOAID(activity));
        System.setProperty("device.oaid", "f1e2d3c4-0000-4a5b");
        // The property is set now, but the test still expects an empty string, because only one
        // lookup is made per process.
        assertEquals("", Util.GetOAID(activity));
        activity.getSharedPreferences("__muf_oaid_util__", Context.MODE_PRIVATE).edit().putString("oaid", "kept").commit();
        // An id kept in the preferences is returned even though the lookup found nothing.
        assertEquals("kept", Util.GetOAID(activity));
    }
}
