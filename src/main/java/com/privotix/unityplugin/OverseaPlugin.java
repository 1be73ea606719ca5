/*
 * IGamePlugin implementation whose lifecycle hooks only log in debug mode and run the given
 * callbacks immediately, so initialization and login complete without waiting. Its real work is
 * building identifiers. getAuthKey joins the advertising, Android and device-unique IDs from
 * NativeLogin into a query string, and buildDeviceId prefixes the device identifier according to
 * the app channel.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class OverseaPlugin implements IGamePlugin {
    private static final String TAG = "OverseaPlugin";

    @Override
    public void onActivityCreate(Activity activity, Runnable initCallback, Runnable errorCallback) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onActivityCreate, activity: " + activity);
        }

        // The init callback runs synchronously on the caller's thread, and errorCallback is never
        // invoked.
        initCallback.run();
    }

    @Override
    public void onActivityDestroy() {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onActivityDestroy");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity mainActivity) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
    }

    @Override
    public String onDeepLinkUri(String uri) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onDeepLinkUri, uri: " + uri);
        }

        // Returning null means no deep link is handled here.
        return null;
    }

    @Override
    public void waitForInitAndLogin(Runnable loginCallback) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "waitForInitAndLogin");
        }

        loginCallback.run();
    }

    @Override
    public String getAuthKey()
    {
        String ret = "";

        // When the channel is unavailable, the key is the empty string.
        if (!NativeLogin.isChannelAvailable()) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "getAuthKey, channel not available, ret: " + ret);
            }
            return ret;
        }

        String gpsadid = NativeLogin.getAdvertisingID();
        String aid = NativeLogin.getAndroidID();
        String deviceUniqueId = NativeLogin.getDeviceUniqueID();

        // For example, IDs "g", "a" and "d" give "gps_adid=g&android_id=a&device_unique_id=d"; the
        // values are joined without URL encoding.
        ret = "gps_adid=" + gpsadid + "&android_id=" + aid + "&device_unique_id=" + deviceUniqueId;

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "getAuthKey, ret: " + ret);
        }

        return ret;
    }

    @Override
    public String buildDeviceId() {
        String ret = "";
        String uniqueId = NativeLogin.getDeviceUniqueIdentifier();
        // A null or empty identifier yields the empty string rather than a bare prefix.
        if (uniqueId == null || uniqueId.isEmpty()) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "buildDeviceId, uniqueId empty, ret: " + ret);
            }
            return ret;
        }

        String device_id;
        String channel = AppInfo.getChannel();
        // Checks are substring matches tested in order: with id "42", channel "x_and_test" gives
        // "and_test_42", "and_taptap_test" gives "and_taptest_42", and any other channel gives
        // "and_42".
        if (channel.contains("and_test")) {
            device_id = "and_test_" + uniqueId;
        } else if (channel.contains("and_taptap_test")) {
            device_id = "and_taptest_" + uniqueId;
        } else {
            device_id = "and_" + uniqueId;
        }

        ret = device_id;

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "buildDeviceId, channel: " + channel + ", ret: " + ret);
        }

        return ret;
    }

    @Override
    public Class<?> getMainActivityClass() {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "getMainActivityClass, ret: MobaGameMainActivityWithExtractor");
        }

        return MobaGameMainActivityWithExtractor.class;
    }
}
