/*
 * Drives PermissionManager against the game activity and a plain activity, and reads what it sends
 * to the PermissionManagerPlugin object. Each reply has the form "permission|code", with 0 for
 * granted and -1 for denied, and several replies are joined by ";". Work on the game activity goes
 * through MainThread because of the looper mode. The rationale switch is static and is turned off
 * after each test.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * J51: runtime permissions asked for Unity, with the answer coming back through the game
 * activity's onRequestPermissionsResult to PermissionManagerPlugin.
 */
@RunWith(RobolectricTestRunner.class)
// The game activity re-enters Looper.loop() from a main-thread message; its looper runs on its own thread.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PermissionManagerTest {
    private static final String READ = Manifest.permission.READ_CALENDAR;
    private static final String WRITE = Manifest.permission.WRITE_CALENDAR;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so each test gets its own collector, which is
     * closed in tearDown.
     */
    private final UnityMessages unity = new UnityMessages();

    @After
    public void tearDown() {
        unity.close();
        // SetShowRationale is static state, so leaving it on would change the later tests.
        PermissionManager.SetShowRationale(false);
    }

    private List<String> sent(String method) {
        return unity.of("PermissionManagerPlugin", method);
    }

    @Test
    public void theFirstMissingPermissionIsAskedAndTheAnswerGoesToUnity() throws Exception {
        Intent intent = new Intent(app, MobaGameUnityActivity.class).putExtra(AndroidUtile.ACTIVITY_TAG, MobaGameActivityTags.MAIN_START_UNITY);
        ActivityController<MobaGameUnityActivity> controller = MainThread.call(() -> Robolectric.buildActivity(MobaGameUnityActivity.class, intent).setup());
        MobaGameUnityActivity game = controller.get();
        // READ is already granted, so only WRITE should be asked for.
        shadowOf(app).grantPermissions(READ);

        MainThread.call(() -> {
            PermissionManager.RequestUserPermissions(game, READ + ";" + WRITE);
            return null;
        });
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, asked.requestedPermissions);
        // Nothing is sent to Unity until the dialog answers.
        assertEquals(List.of(), sent("RequestSuccess"));

        MainThread.call(() -> {
            // Two answers arrive for the same request code, a grant and then a denial. Each is
            // sent once: the grant to RequestSuccess, the denial to RequestFailed.
            game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            return null;
        });
        assertEquals(List.of(WRITE + "|0"), sent("RequestSuccess"));
        assertEquals(List.of(WRITE + "|-1"), sent("RequestFailed"));
        // The game activity is taken through pause, stop and destroy via MainThread, the same way
        // it was created.
        MainThread.call(() -> controller.pause().stop().destroy());
    }

    @Test
    public void aCancelledDialogWithEmptyAnswersFails() throws Exception {
        Intent intent = new Intent(app, MobaGameUnityActivity.class).putExtra(AndroidUtile.ACTIVITY_TAG, MobaGameActivityTags.MAIN_START_UNITY);
        ActivityController<MobaGameUnityActivity> controller = MainThread.call(() -> Robolectric.buildActivity(MobaGameUnityActivity.class, intent).setup());
        MobaGameUnityActivity game = controller.get();
        MainThread.call(() -> {
            PermissionManager.RequestUserPermissions(game, WRITE);
            // Empty arrays, as when the dialog is cancelled, give a single RequestFailed with an
            // empty payload.
            game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode, new String[0], new int[0]);
            return null;
        });
        assertEquals(List.of(), sent("RequestSuccess"));
        assertEquals(List.of(""), sent("RequestFailed"));
        MainThread.call(() -> controller.pause().stop().destroy());
    }

    @Test
    public void grantedPermissionsSucceedAtOnceAndARationaleIsLeftToTheGameWhenAsked() throws Exception {
        Activity activity = MainThread.call(() -> Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(app).grantPermissions(READ, WRITE);
        // When all permissions are granted, one RequestSuccess lists both of them and no dialog is
        // requested.
        PermissionManager.RequestUserPermissions(activity, READ + ";" + WRITE);
        // An empty list gives RequestFailed with "|-1": an empty name with the denied code.
        PermissionManager.RequestUserPermissions(activity, "");
        assertEquals(List.of(READ + "|0;" + WRITE + "|0"), sent("RequestSuccess"));
        assertEquals(List.of("|-1"), sent("RequestFailed"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(WRITE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        PermissionManager.SetShowRationale(true);
        // With the switch on and the system asking for a rationale, Unity gets ShowRationale for
        // WRITE and no dialog is shown, so the explanation is left to the game.
        PermissionManager.RequestUserPermissions(activity, WRITE);
        assertEquals(List.of(WRITE + "|-1"), sent("ShowRationale"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        PermissionManager.SetShowRationale(false);
        // With the switch off, the same denied permission is requested directly.
        PermissionManager.RequestUserPermissions(activity, WRITE);
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
