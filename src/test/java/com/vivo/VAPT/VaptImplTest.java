/*
 * Drives VaptImpl on a phone with the service or without it, chosen by the system property that
 * phone sets, and checks what it logs under the tag VaptImpl and what reaches Unity. Starts and
 * stops run on VaptImpl's private static executorService. Each test therefore drains that
 * executor, reached through reflection, before logged collects the start and stop lines. tearDown
 * clears the property so that each test picks its own phone.
 */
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** vivo's VTurbo service through VaptImpl, on a phone with the service (-Dvendor.vivo) or without. */
@RunWith(RobolectricTestRunner.class)
public class VaptImplTest {
    /**
     * Both lines carry -1, the service's refusal of a client it never initialised, and are written
     * without the first two characters that logged strips.
     */
    private static final String STARTED = "vaptStartService result:-1 ,info:startService SERVICE_TYPE_BATTERY -1";
    private static final String STOPPED = "vaptStopService:-1";

    private static void phone(boolean supported) {
        System.setProperty("vendor.vivo", supported ? "supported" : "unsupported");
    }

    @After
    public void tearDown() {
        System.clearProperty("vendor.vivo");
    }

    @Test
    public void theServiceRefusesAClientItNeverInitialisedAndUnityHearsNothing() throws Exception {
        phone(true);
        // With the property at supported, the support check passes and the service reports API
        // version 200.
        assertTrue(VaptImpl.vaptSupported());
        assertEquals(200, VaptImpl.getApiVersion());
        try (UnityMessages unity = new UnityMessages()) {
            // Registers the Unity object Perf with two callback methods; because the service
            // refuses the client, neither receives anything.
            VaptImpl.callbackInit("Perf", "OnVapt", "OnGame");
            assertEquals(0, VaptImpl.vaptInit());
            assertEquals(0, VaptImpl.vaptStartService(7));
            assertTrue(VaptImpl.UpdateGameInfo("{\"fps\":60}"));
            VaptImpl.vaptStopService(7);
            drain();
            assertEquals(List.of(STARTED, STOPPED), logged());
            assertTrue(unity.of("Perf", "OnVapt").isEmpty());
            assertTrue(unity.of("Perf", "OnGame").isEmpty());
        }
    }

    @Test
    public void aRefusedPermissionStopsInitBeforeTheSupportCheck() {
        phone(false);
        VaptImpl.vaptSupported();
        phone(true);
        assertFalse(VaptImpl.checkPermission());
        // The permission check fails, so vaptInit returns 0 and stops before the support check,
        // leaving IsSupport false even though the property now says supported.
        assertEquals(0, VaptImpl.vaptInit());
        assertFalse(VaptImpl.IsSupport());
    }

    @Test
    public void aPhoneWithoutTheServiceAndAnEmptyGameInfo() {
        phone(false);
        assertFalse(VaptImpl.vaptSupported());
        assertFalse(VaptImpl.IsSupport());
        // Without the service the API version reads -1, and both an empty string and null as game
        // info give false.
        assertEquals(-1, VaptImpl.getApiVersion());
        assertFalse(VaptImpl.UpdateGameInfo(""));
        assertFalse(VaptImpl.UpdateGameInfo(null));
    }

    @Test
    public void screenOffStopsTheStartedServicesAndScreenOnStartsThemAgain() throws Exception {
        phone(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        VaptImpl.RegisterScreenReceiver(activity);
        VaptImpl.vaptStartService(7);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Broadcasts are delivered on the main looper, so it is idled before drain. The log then
        // shows the call's start, a stop at screen off and a restart at screen on.
        ShadowLooper.idleMainLooper();
        drain();
        assertEquals(List.of(STARTED, STOPPED, STARTED), logged());
    }

    @Test
    public void callsAfterReleaseStillRun() throws Exception {
        phone(true);
        VaptImpl.vaptRelease();
        // As Unity's next frame would, once the release has shut its thread down (a call that
        // meets the executor between its check and its shutdown is refused).
        executor().awaitTermination(5, TimeUnit.SECONDS);
        // The start still runs and is logged after vaptRelease.
        VaptImpl.vaptStartService(7);
        drain();
        assertEquals(List.of(STARTED), logged());
    }

    /** Waits until the calls queued so far have run. */
    private static void drain() throws Exception {
        // The empty task's future is awaited for at most 5 s, so a stuck executor fails the test
        // instead of hanging it.
        executor().submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private static ExecutorService executor() throws Exception {
        // The field is private and static, hence setAccessible and get(null).
        Field executor = VaptImpl.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        return (ExecutorService) executor.get(null);
    }

    /** The results of the service starts and stops that VaptImpl logged, in order. */
    private static List<String> logged() {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VaptImpl")) {
            // "vaptSt" matches both the start and the stop messages and nothing else VaptImpl logs
            // here.
            if (item.msg.contains("vaptSt")) {
                found.add(item.msg.substring(2));
            }
        }
        return found;
    }
}
