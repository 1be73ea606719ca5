package com.oppo.HyperBoost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OPPO's HyperBoost service through HyperBoostImpl, on a phone with the service (-Dvendor.oppo) or without. */
@RunWith(RobolectricTestRunner.class)
public class HyperBoostImplTest {

    @After
    public void tearDown() {
        System.clearProperty("vendor.oppo");
    }

    @Test
    public void initRegistersTheNotifierThenTellsUnityTrue() throws Exception {
        System.setProperty("vendor.oppo", "supported");
        Activity activity = Robolectric.setupActivity(Activity.class);
        try (UnityMessages unity = new UnityMessages()) {
            HyperBoostImpl.getInstance().init(activity, "Perf", "OnInit", "OnTemperature");
            String sent = unity.await("Perf OnInit true");
            assertTrue(sent, sent.endsWith("UnitySendMessage Perf OnTemperature 0\nUnitySendMessage Perf OnInit true\n"));
        }
        assertEquals(1, HyperBoostImpl.getInstance().getHyperBoostVersion());
    }

    @Test
    public void aFailedConnectionSendsItsReasonToTheInitFunction() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        try (UnityMessages unity = new UnityMessages()) {
            HyperBoostImpl.getInstance().init(activity, "Perf", "OnInit", "OnTemperature");
            String sent = unity.await("Perf OnInit HyperBoost service not found on this phone");
            assertEquals("UnitySendMessage Perf OnInit HyperBoost service not found on this phone\n", sent);
        }
    }
}
