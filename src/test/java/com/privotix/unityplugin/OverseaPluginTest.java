/*
 * Checks the plugin returned by GamePluginLoader and the device identifiers that NativeLogin
 * builds. The plugin's callbacks run synchronously, and the keys are composed from the advertising
 * id, the Android id and the unique id. Static fields of NativeLogin are set by reflection and
 * reset afterwards, because they outlive a single test.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.privotix.unityplugin.utils.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** J17: the channel plugin that GamePluginLoader hands the game activity and native login. */
@RunWith(RobolectricTestRunner.class)
public class OverseaPluginTest {
    @Test
    public void callbacksRunAtOnceAndTheKeysAreBuiltFromTheDeviceIds() {
        IGamePlugin plugin = GamePluginLoader.get();
        List<String> ran = new ArrayList<>();
        // With a null activity the init callback still runs at once and the error callback does
        // not; waitForInitAndLogin then runs login synchronously, giving the order init, login.
        plugin.onActivityCreate(null, () -> ran.add("init"), () -> ran.add("error"));
        plugin.waitForInitAndLogin(() -> ran.add("login"));
        assertEquals(List.of("init", "login"), ran);
        assertNull(plugin.onDeepLinkUri("game://open"));

        // The auth key is the three ids joined as a query string, in this order.
        assertEquals("gps_adid=" + NativeLogin.getAdvertisingID() + "&android_id=" + NativeLogin.getAndroidID()
                + "&device_unique_id=" + NativeLogin.getDeviceUniqueID(), NativeLogin.getAuthKey());
        assertEquals("and_" + NativeLogin.getDeviceUniqueIdentifier(), NativeLogin.getDeviceID());
    }

    @Test
    public void withoutThePhonePermissionTheDeviceIsKnownByItsAndroidId() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        setNativeLogin("mCurrentActivity", activity);
        // The unique id field is emptied so that no value from an earlier test stands in for the
        // one worked out here; both fields are reset in finally.
        setNativeLogin("mDeviceUniqueID", "");
        try {
            // Without READ_PHONE_STATE the unique id is the lower-case MD5 of ANDROID_ID.
            assertEquals(HashUtils.MD5("5e1f0a2b3c4d6e7f").toLowerCase(), NativeLogin.getDeviceUniqueID(true));
        } finally {
            setNativeLogin("mCurrentActivity", null);
            setNativeLogin("mDeviceUniqueID", "");
        }
    }

    private static void setNativeLogin(String name, Object value) throws Exception {
        Field field = NativeLogin.class.getDeclaredField(name);
        // setAccessible lets the write reach fields that are not public, and the null target works
        // because the fields are static.
        field.setAccessible(true);
        field.set(null, value);
    }
}
