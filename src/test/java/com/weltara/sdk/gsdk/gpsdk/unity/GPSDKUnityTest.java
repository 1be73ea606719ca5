/*
 * Checks GPSDKUnity's emulator check as the Unity object Guard sees it. Before init the answer is
 * onFailure; after init it is onSuccess, carrying the emulator flag and the device brand.
 */
package com.weltara.sdk.gsdk.gpsdk.unity;

import static org.junit.Assert.assertEquals;

import com.privotix.unityplugin.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The emulator check as Unity asks for it: refused before init, answered with the brand after. */
@RunWith(RobolectricTestRunner.class)
public class GPSDKUnityTest {

    @Test
    public void theEmulatorCheckAnswersOnlyOnceInitialised() throws Exception {
        GPSDKUnity gp = GPSDKUnity.getInstance();
        try (UnityMessages messages = new UnityMessages()) {
            gp.isEmulator("Guard", "OnEmulator", 1000);
            assertEquals("onFailure", new JSONObject(messages.await("Guard", "OnEmulator", 5000)).getString("resultFunc"));
            gp.init(RuntimeEnvironment.getApplication(), "1001", 20, true);
            gp.isEmulator("Guard", "OnEmulator", 1000);
            // Waits for two messages in all; the first is the refusal from before init, so get(1)
            // is the answer given after it.
            JSONObject answer = new JSONObject(messages.await("Guard", "OnEmulator", 2, 5000).get(1));
            assertEquals("onSuccess", answer.getString("resultFunc"));
            assertEquals(false, answer.getBoolean("emulator"));
            assertEquals(android.os.Build.BRAND, answer.getString("brand"));
        }
    }
}
