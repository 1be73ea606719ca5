/*
 * Exercises InAppUpdateManager from start to finish with Robolectric, where the update service
 * reports no update. Init names the Unity receiver, CheckAppUpdateInfo sends the update info as
 * JSON, and later calls refer to that info by its "name" field. Activity setup, the check and
 * onActivityResult run on the real main thread through MainThread.call, while the test thread
 * waits for results from UnityMessages. The second test completes an update with nothing
 * downloaded and expects the failure path, hosted by a plain Activity.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/** J52: the in-app update check, flow and completion, on a device whose store offers no update. */
@RunWith(RobolectricTestRunner.class)
// The game activity re-enters Looper.loop() from a main-thread message; its looper runs on its own thread.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InAppUpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects Unity messages for the whole test; tearDown closes it.
     */
    private final UnityMessages unity = new UnityMessages();

    @After
    public void tearDown() {
        unity.close();
    }

    @Test
    public void theCheckFindsNoUpdateSoNoFlowStartsAndAResultOf7000ReachesUnity() throws Exception {
        // The ACTIVITY_TAG extra selects the main start path of MobaGameUnityActivity.
        Intent intent = new Intent(app, MobaGameUnityActivity.class).putExtra(AndroidUtile.ACTIVITY_TAG, MobaGameActivityTags.MAIN_START_UNITY);
        ActivityController<MobaGameUnityActivity> controller = MainThread.call(() -> Robolectric.buildActivity(MobaGameUnityActivity.class, intent).setup());
        MobaGameUnityActivity game = controller.get();
        assertTrue(InAppUpdateManager.IsAvailable());
        // All later callbacks go to the receiver "Updater"; the empty JSON object passes no
        // options.
        InAppUpdateManager.Init("Updater", "{}");

        MainThread.call(() -> {
            InAppUpdateManager.CheckAppUpdateInfo(game);
            return null;
        });
        // The check answers with two messages: the info as JSON and an empty completion notice.
        JSONObject info = new JSONObject(unity.await("Updater", "OnAppUpdateCheckSuccess", 5000));
        assertEquals("", unity.await("Updater", "OnAppUpdateCheckComplete", 5000));
        assertEquals(app.getPackageName(), info.getString("packageName"));
        assertEquals(String.valueOf(UpdateAvailability.UPDATE_NOT_AVAILABLE), info.getString("updateAvailability"));
        assertEquals(String.valueOf(InstallStatus.UNKNOWN), info.getString("installStatus"));
        // Every field comes back as a string, so int and boolean values are compared as text.
        assertEquals("false", info.getString("isUpdateTypeImmediateAllowed"));
        String name = info.getString("name");
        assertFalse(InAppUpdateManager.IsUpdateTypeAllowed(name, AppUpdateType.IMMEDIATE));

        InAppUpdateManager.RegisterListener(name);
        // Immediate updates are not allowed, so no flow starts and false is returned.
        assertFalse(InAppUpdateManager.StartUpdateFlowForResult(name, AppUpdateType.IMMEDIATE, game));
        MainThread.call(() -> {
            // The test name expects the activity to pass the result for request code 7000 on to
            // Unity as the result code in text.
            game.onActivityResult(7000, Activity.RESULT_CANCELED, null);
            return null;
        });
        assertEquals(String.valueOf(Activity.RESULT_CANCELED), unity.await("Updater", "OnAppUpdateFlowForResult", 5000));
        // Lifecycle calls run on the main thread, the same as the setup.
        MainThread.call(() -> controller.pause().stop().destroy());
    }

    @Test
    public void completingWithNothingDownloadedFails() throws Exception {
        InAppUpdateManager.Init("Updater", "{}");
        // The test waits for the check to complete so that an info exists before CompleteUpdate is
        // called.
        InAppUpdateManager.CheckAppUpdateInfo(MainThread.call(() -> Robolectric.buildActivity(Activity.class).setup().get()));
        unity.await("Updater", "OnAppUpdateCheckComplete", 5000);

        InAppUpdateManager.CompleteUpdate();

        assertEquals("", unity.await("Updater", "OnAppUpdateComplete", 5000));
        assertTrue(unity.await("Updater", "OnAppUpdateFailure", 5000).contains("no update has been downloaded"));
        // unity.of returns what has arrived so far, without waiting.
        assertEquals(0, unity.of("Updater", "OnAppUpdateSuccess").size());
    }
}
