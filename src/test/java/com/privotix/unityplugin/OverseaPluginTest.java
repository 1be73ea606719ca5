package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J17: the channel plugin that GamePluginLoader hands the game activity and native login. */
@RunWith(RobolectricTestRunner.class)
public class OverseaPluginTest {
    @Test
    public void callbacksRunAtOnceAndTheKeysAreBuiltFromTheDeviceIds() {
        IGamePlugin plugin = GamePluginLoader.get();
        List<String> ran = new ArrayList<>();
        plugin.onActivityCreate(null, () -> ran.add("init"), () -> ran.add("error"));
        plugin.waitForInitAndLogin(() -> ran.add("login"));
        assertEquals(List.of("init", "login"), ran);
        assertNull(plugin.onDeepLinkUri("game://open"));

        assertEquals("gps_adid=" + NativeLogin.getAdvertisingID() + "&android_id=" + NativeLogin.getAndroidID()
                + "&device_unique_id=" + NativeLogin.getDeviceUniqueID(), NativeLogin.getAuthKey());
        assertEquals("and_" + NativeLogin.getDeviceUniqueIdentifier(), NativeLogin.getDeviceID());
    }
}
