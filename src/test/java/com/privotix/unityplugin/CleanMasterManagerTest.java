/*
 * Tests CleanMasterManager as Unity calls it: Init with an activity, ConnectService to bind the
 * cleaner service, then Clean with JSON options. Each answer goes to a named Unity object and
 * method. setUp nulls the static mInstance of CleanMaster and CleanMasterManager by reflection so
 * each test builds them afresh. Robolectric either answers the bind with BoostService's binder or
 * declares the action unbindable. A list of running processes sets what a clean may stop.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cleanmaster.api.BoostService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The memory cleaner, bound to the cleaner app's service (its stand-in), as Unity drives it. */
@RunWith(RobolectricTestRunner.class)
public class CleanMasterManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        for (Class<?> cls : new Class<?>[] {CleanMaster.class, CleanMasterManager.class}) {
            java.lang.reflect.Field f = cls.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aCleanStopsEveryRunningAppButThisOneAndTheWhiteList() throws Exception {
        Intent cleaner = new Intent("com.cleanmaster.mguard.api.mt.message")
                .setComponent(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"));
        // Binding an intent with this action and component returns the binder that BoostService's
        // onBind gives.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cleaner, cleaner.getComponent(),
                Robolectric.buildService(BoostService.class, cleaner).create().get().onBind(cleaner));
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        // Three running processes: this app, one to be whitelisted and one to be stopped.
        for (String pkg : new String[] {activity.getPackageName(), "com.example.keep", "com.example.idle"}) {
            running.add(new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg}));
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);

        try (UnityMessages unity = new UnityMessages()) {
            CleanMasterManager.Init(activity);
            CleanMasterManager.ConnectService("Cleaner", "OnConnect", "");
            // Waits up to 2000 ms for the OnConnect reply and expects "2".
            assertEquals("2", unity.await("Cleaner", "OnConnect", 2000));

            // With com.example.keep listed and this app skipped, only com.example.idle is reported
            // in progress, between the start message and a finish code of 0.
            CleanMasterManager.Clean("Cleaner", "OnClean", "{\"whiteList\":\"com.example.keep;\"}");
            assertEquals(Arrays.asList("OnCleanStarted", "OnCleanInProgress|com.example.idle", "OnCleanFinished|0"),
                    unity.await("Cleaner", "OnClean", 3, 3000));
        }
    }

    @Test
    public void aConnectWithoutTheCleanerAppRepliesWithAnError() throws Exception {
        // With the cleaner's action unbindable, the connect reply is "-1".
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.cleanmaster.mguard.api.mt.message");

        try (UnityMessages unity = new UnityMessages()) {
            CleanMasterManager.Init(activity);
            CleanMasterManager.ConnectService("Cleaner", "OnConnect", "");
            assertEquals("-1", unity.await("Cleaner", "OnConnect", 2000));
        }
    }

    @Test
    public void aCleanBeforeTheServiceIsConnectedFinishesWithAnError() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // The Clean before Init adds no message, while the one after Init, with no service
            // connected, finishes with -1.
            CleanMasterManager.Clean("Cleaner", "OnClean", "");
            CleanMasterManager.Init(activity);
            CleanMasterManager.Clean("Cleaner", "OnClean", "");
            assertEquals(Arrays.asList("OnCleanFinished|-1"), unity.of("Cleaner", "OnClean"));
        }
    }
}
