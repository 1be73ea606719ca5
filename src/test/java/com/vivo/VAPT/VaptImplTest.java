package com.vivo.VAPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** vivo's VTurbo service through VaptImpl, on a phone with the service (-Dvendor.vivo) or without. */
@RunWith(RobolectricTestRunner.class)
public class VaptImplTest {
    private static final String STARTED = "Perf OnVapt {\"service\":7,\"state\":\"started\"}";
    private static final String STOPPED = "Perf OnVapt {\"service\":7,\"state\":\"stopped\"}";

    private static void phone(boolean supported) {
        System.setProperty("vendor.vivo", supported ? "supported" : "unsupported");
    }

    @After
    public void tearDown() {
        System.clearProperty("vendor.vivo");
    }

    @Test
    public void serviceEventsGoToTheVaptFunctionAndGameEventsToTheGameFunction() throws Exception {
        phone(true);
        assertTrue(VaptImpl.vaptSupported());
        assertEquals(200, VaptImpl.getApiVersion());
        try (UnityMessages unity = new UnityMessages()) {
            VaptImpl.callbackInit("Perf", "OnVapt", "OnGame");
            assertEquals(0, VaptImpl.vaptStartService(7));
            assertTrue(VaptImpl.UpdateGameInfo("{\"fps\":60}"));
            String sent = unity.await("Perf OnGame {\"fps\":60}");
            assertTrue(sent, sent.contains("UnitySendMessage " + STARTED + "\n"));
        }
    }

    @Test
    public void aRefusedPermissionStopsInitBeforeTheSupportCheck() {
        phone(false);
        VaptImpl.vaptSupported();
        phone(true);
        assertFalse(VaptImpl.checkPermission());
        assertEquals(0, VaptImpl.vaptInit());
        assertFalse(VaptImpl.IsSupport());
    }

    @Test
    public void aPhoneWithoutTheServiceAndAnEmptyGameInfo() {
        phone(false);
        assertFalse(VaptImpl.vaptSupported());
        assertFalse(VaptImpl.IsSupport());
        assertEquals(-1, VaptImpl.getApiVersion());
        assertFalse(VaptImpl.UpdateGameInfo(""));
        assertFalse(VaptImpl.UpdateGameInfo(null));
    }

    @Test
    public void screenOffStopsTheStartedServicesAndScreenOnStartsThemAgain() throws Exception {
        phone(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        VaptImpl.callbackInit("Perf", "OnVapt", "OnGame");
        VaptImpl.RegisterScreenReceiver(activity);
        try (UnityMessages unity = new UnityMessages()) {
            VaptImpl.vaptStartService(7);
            unity.await(STARTED);
            activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            unity.await(STOPPED);
            activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            String sent = unity.await(STOPPED + "\nUnitySendMessage " + STARTED);
            assertTrue(sent, sent.endsWith("UnitySendMessage " + STOPPED + "\nUnitySendMessage " + STARTED + "\n"));
        }
    }

    @Test
    public void callsAfterReleaseStillRun() throws Exception {
        phone(true);
        VaptImpl.callbackInit("Perf", "OnVapt", "OnGame");
        try (UnityMessages unity = new UnityMessages()) {
            VaptImpl.vaptRelease();
            // As Unity's next frame would, once the release has shut its thread down (a call that
            // meets the executor between its check and its shutdown is refused).
            Field executor = VaptImpl.class.getDeclaredField("executorService");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(null)).awaitTermination(5, TimeUnit.SECONDS);
            VaptImpl.UpdateGameInfo("released");
            unity.await("Perf OnGame released");
            VaptImpl.vaptStartService(7);
            String sent = unity.await(STARTED);
            assertTrue(sent, sent.contains(STARTED));
        }
    }
}
