/*
 * Tests HyperBoostImpl, the singleton glue to OPPO's HyperBoost service. Setting vendor.oppo
 * simulates a phone with the service. init reports success or its failure reason to the named
 * Unity functions, and the getHyperBoostVersion calls check the version once init has run.
 */
package com.oppo.HyperBoost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** OPPO's HyperBoost service through HyperBoostImpl, on a phone with the service (-Dvendor.oppo) or without. */
@RunWith(RobolectricTestRunner.class)
public class HyperBoostImplTest {

    @After
    public void tearDown() {
        // Cleared so the next test sees a phone without the service unless it sets the property.
        System.clearProperty("vendor.oppo");
    }

    @Test
    public void initRegistersTheNotifierThenTellsUnityTrue() throws Exception {
        System.setProperty("vendor.oppo", "supported");
        Activity activity = Robolectric.setupActivity(Activity.class);
        try (UnityMessages unity = new UnityMessages()) {
            HyperBoostImpl.getInstance().init(activity, "Perf", "OnInit", "OnTemperature");
            // Waits up to 5000 for OnInit to receive "true"; one temperature reading of "0" has
            // arrived by then.
            assertEquals("true", unity.await("Perf", "OnInit", 5000));
            assertEquals(List.of("0"), unity.of("Perf", "OnTemperature"));
        }
        // After init has succeeded, the service's version is 1.
        assertEquals(1, HyperBoostImpl.getInstance().getHyperBoostVersion());
    }

    @Test
    public void theVersionAskedRightAfterInitIsTheServicesVersion() throws Exception {
        System.setProperty("vendor.oppo", "supported");
        // The glue is one per process: a new one has not yet run any init.
        Field instance = HyperBoostImpl.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity activity = Robolectric.setupActivity(Activity.class);
        HyperBoostImpl.getInstance().init(activity, "Perf", "OnInit", "OnTemperature");
        // Asked right after init, with no wait for the Unity message, the version is already 1.
        assertEquals(1, HyperBoostImpl.getInstance().getHyperBoostVersion());
    }

    @Test
    public void aFailedConnectionSendsItsReasonToTheInitFunction() throws Exception {
        // vendor.oppo is not set here, so no service is found.
        Activity activity = Robolectric.setupActivity(Activity.class);
        try (UnityMessages unity = new UnityMessages()) {
            HyperBoostImpl.getInstance().init(activity, "Perf", "OnInit", "OnTemperature");
            // Waits for one OnInit message, which carries the failure reason.
            assertEquals(List.of("HyperBoost service not found on this phone"), unity.await("Perf", "OnInit", 1, 5000));
        }
    }
}
