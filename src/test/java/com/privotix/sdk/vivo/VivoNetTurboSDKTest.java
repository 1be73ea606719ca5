/*
 * Drives VivoNetTurboSDK through Robolectric as Unity would, and checks each reply by its text.
 * The replies are collected by UnityMessages, keyed by object name and method. One test sets the
 * vendor.vivo system property and passes true to Init. The other leaves the property unset and
 * passes false. Both tests share the SDK's static entry points, so tearDown undoes each test's
 * setup before the next one runs.
 */
package com.privotix.sdk.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** vivo's NetTurbo for Unity, on a vivo phone and on another: behind the authentication that vivo grants this app for no capability. */
@RunWith(RobolectricTestRunner.class)
public class VivoNetTurboSDKTest {

    @After
    public void tearDown() {
        // Runs after each test, together with clearing the property, so that neither test sees the
        // other's setup; JUnit fixes no order between them.
        VivoNetTurboSDK.Quit();
        System.clearProperty("vendor.vivo");
    }

    @Test
    public void onAVivoPhoneTheAppIsRefusedAndOnlyThePhonesFactsAreAnswered() throws Exception {
        // Set before Init, so the SDK starts in the supported case.
        System.setProperty("vendor.vivo", "supported");
        VivoNetTurboSDK.Init(Robolectric.buildActivity(Activity.class).setup().get(), true, "Vivo");
        try (UnityMessages unity = new UnityMessages()) {
            VivoNetTurboSDK.CheckPermission("YOUR_PERMISSION_CODE");
            VivoNetTurboSDK.StartAuth(5);
            VivoNetTurboSDK.ListenEvents(5);
            VivoNetTurboSDK.ReadSystemInfo();
            VivoNetTurboSDK.ReadViceDataUsable();
            VivoNetTurboSDK.StartDualDataNetwork();
            VivoNetTurboSDK.ReadCarrierInfo();
            VivoNetTurboSDK.ReadQoe();
            // await waits up to 2000 ms for 1 message of that name sent to object Vivo. The list's
            // toString gives the bracketed text; a message with several values joins them with a
            // pipe, as in 5|0 below.
            assertEquals("[0]", unity.await("Vivo", "onCheckPermissionResult", 1, 2000).toString());
            assertEquals("[5|0]", unity.await("Vivo", "onCheckVTurboNetworkAuthenticated", 1, 2000).toString());
            // No await: the reply to ListenEvents is read as already delivered by the time the
            // earlier awaits return.
            assertEquals("[0]", unity.of("Vivo", "onRegisterVTurboNetworkEvents").toString());
            assertEquals("[1]", unity.await("Vivo", "onReadSystemInfo", 1, 2000).toString());
            assertEquals("[-1]", unity.await("Vivo", "onReadViceDataUsable", 1, 2000).toString());
            // Dual data is supported, but no second SIM's data may be used.
            assertEquals("[0]", unity.await("Vivo", "onstartDualDataNetwork", 1, 2000).toString());
            assertEquals("[0|0|0]", unity.await("Vivo", "onReadCarrierInfo", 1, 2000).toString());
            // This reply carries an empty string as its one value, so get(0) is compared rather
            // than the list text.
            assertEquals("", unity.await("Vivo", "onReadQoe", 1, 2000).get(0));
            // These two return their answers directly instead of sending a message.
            assertTrue(VivoNetTurboSDK.SupportDualWifi());
            assertEquals(0, VivoNetTurboSDK.GetDualWifiEnabledState());
        }
    }

    @Test
    public void onAnotherPhoneNothingIsSupportedAndOnlyTheGameEventsAreForwarded() throws Exception {
        // Without the property and with false for Init, the SDK takes the unsupported path.
        VivoNetTurboSDK.Init(Robolectric.buildActivity(Activity.class).setup().get(), false, "Vivo");
        try (UnityMessages unity = new UnityMessages()) {
            // Of these three calls, only one comes back as an onNotifyAppToSystem message, which
            // the size check below requires.
            VivoNetTurboSDK.NotifyAppToSystem(5, "{\"scene\":1}");
            VivoNetTurboSDK.NotifyAppToSystem(2, "");
            VivoNetTurboSDK.NotifyAppToSystem(2, "{\"scene\":1}");
            VivoNetTurboSDK.ReadSystemInfo();
            VivoNetTurboSDK.StartDualDataNetwork();
            assertEquals("[-1]", unity.await("Vivo", "onstartDualDataNetwork", 1, 2000).toString());
            // ReadSystemInfo still answers here, but with an empty value. It is read without
            // waiting because the await on the later StartDualDataNetwork has already passed.
            assertEquals("", unity.of("Vivo", "onReadSystemInfo").get(0));
            assertEquals(1, unity.of("Vivo", "onNotifyAppToSystem").size());
            assertFalse(VivoNetTurboSDK.SupportDualWifi());
            // -1 here, where the supported case gives 0.
            assertEquals(-1, VivoNetTurboSDK.GetDualWifiEnabledState());
        }
    }
}
