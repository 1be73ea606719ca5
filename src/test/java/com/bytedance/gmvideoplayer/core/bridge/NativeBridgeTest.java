/*
 * Tests the static entry points the native plugin reaches through NativeStaticCaller, and how
 * NativeLivePlayer sizes its texture, under Robolectric. Before each test a set-up activity
 * becomes UnityPlayer.currentActivity. Teardown clears that activity and the system property that
 * makes Robolectric bind services for real. The pre-connect test reads the bind and unbind
 * bookkeeping of the shadow application. The emulator test follows the EmulatorCheckerManager
 * singleton's state into PlayerService and back out through a LocalDemandPlayer. The texture test
 * checks four Unity sizes against exact results.
 */
package com.bytedance.gmvideoplayer.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager;
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerService;
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What Unity's native plugin calls: the player process started ahead, the emulator flag, the live texture size. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EmulatorCheckerManager emulator = EmulatorCheckerManager.getInstance();

    @Before
    public void unityActivity() {
        // A created, started and resumed activity is installed for each test and nulled again in
        // teardown, so no test sees another test's activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopBindingRealServices() {
        // Only the emulator test sets this property; clearing it here keeps later tests in the
        // same JVM from binding real services.
        System.clearProperty("robolectric.bindRealServices");
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void preConnectingBindsThePlayerServiceAndLetsItGo() {
        NativeStaticCaller.preConnectSubProcess();
        // No bound and one unbound connection means the connection was opened and released within
        // the single preConnectSubProcess call.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), bind.getComponent().getClassName());
        // The main process's parameters go along as a binder.
        assertNotNull(bind.getBundleExtra(PlayerService.KEY_BINDERS).getBinder(PlayerService.KEY_COMMON_SERVICE));
    }

    @Test
    public void theEmulatorFlagReachesThePlayerProcess() throws Exception {
        NativeStaticCaller.setIsEmulator(true);
        // setIsEmulator(true) stores state 1 and marks it changed, which leaves it waiting to be
        // sent to the player process.
        assertEquals(1, emulator.getEmulatorState());
        assertTrue(emulator.isChanged());

        // The player process takes it as a log level: 1 sets it, another level clears it, a
        // negative one leaves it.
        IPlayerService service = IPlayerService.PlayerServiceStub.asInterface(Players.remote(
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent())));
        // Going from 1 to 0 clears the state; the next check against 0 shows that -1 left it as it
        // was, and 1 then sets it again.
        service.setLogLevel(0);
        assertEquals(0, emulator.getEmulatorState());
        service.setLogLevel(-1);
        assertEquals(0, emulator.getEmulatorState());
        service.setLogLevel(1);
        assertEquals(1, emulator.getEmulatorState());

        // A change is pushed with the next call of a player that uses the service.
        System.setProperty("robolectric.bindRealServices", "true");
        // Constructing the player starts an asynchronous bind; the wait ends once the player
        // process has created its Recorder.
        LocalDemandPlayer player = new LocalDemandPlayer(app, Players.Recorder.class);
        Players.idleUntil(() -> Players.Recorder.last != null);
        player.play();
        // Once play() has gone through the service, isChanged() is false because the pending flag
        // went with that call.
        assertFalse(emulator.isChanged());
        player.release();
    }

    /**
     * Initialises a live player with Unity's width and height and reads the texture size after
     * release(), so the test also shows the size outlives release.
     */
    private static String textureSize(float unityWidth, float unityHeight) {
        NativeLivePlayer player = new NativeLivePlayer(0, 0, 1, 0, false);
        player.init("asset:///Audio/android/splash.mp4", unityWidth, unityHeight, false, false, false);
        player.release();
        return player.getTextureWidth() + "x" + player.getTextureHeight();
    }

    @Test
    public void theLiveTextureCoversAt720pInUnitysAspectWithEvenSides() {
        // Each size covers a 1280x720 box in Unity's aspect: 1920x800 (2.4, wider than 16:9) keeps
        // height 720 with width 720*2.4 = 1728, and 1805x1000 gives 720*1.805 = 1299.6, brought
        // down to the even 1298.
        assertEquals("1728x720", textureSize(1920, 800));
        assertEquals("1298x720", textureSize(1805, 1000));
        // 1080x1920 is narrower than 16:9, so the width stays 1280 and the height is
        // 1280*1920/1080 = 2275.6, brought down to the even 2274.
        assertEquals("1280x2274", textureSize(1080, 1920));
        // With a Unity width of 0 there is no aspect to follow, and the size is the plain
        // 1280x720.
        assertEquals("1280x720", textureSize(0, 1080));
    }
}
