package com.vivo.VAPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** vivo's VTurbo service through VaptImpl, on a phone with the service (-Dvendor.vivo) or without. */
@RunWith(RobolectricTestRunner.class)
public class VaptImplTest {
    private static final String STARTED = "{\"service\":7,\"state\":\"started\"}";
    private static final String STOPPED = "{\"service\":7,\"state\":\"stopped\"}";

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
            assertEquals("{\"fps\":60}", unity.await("Perf", "OnGame", 5000));
            assertEquals(List.of(STARTED), unity.of("Perf", "OnVapt"));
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
            unity.await("Perf", "OnVapt", 1, 5000);
            activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            unity.await("Perf", "OnVapt", 2, 5000);
            activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            assertEquals(List.of(STARTED, STOPPED, STARTED), unity.await("Perf", "OnVapt", 3, 5000));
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
            assertEquals("released", unity.await("Perf", "OnGame", 5000));
            VaptImpl.vaptStartService(7);
            assertEquals(STARTED, unity.await("Perf", "OnVapt", 5000));
        }
    }
}
