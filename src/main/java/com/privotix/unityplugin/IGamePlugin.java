/*
 * Channel plugin that MobaGameUnityActivity and NativeLogin talk to through GamePluginLoader. It
 * takes part in the activity's create, destroy and result events, decides when start-up may go on
 * after init and login, and supplies the auth key, the device id and the launcher activity class.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;

public interface IGamePlugin {

    /**
     * initCallback continues start-up once the plugin is ready; errorCallback is for a plugin
     * that cannot init.
     */
    void onActivityCreate(Activity activity, Runnable initCallback, Runnable errorCallback);

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data, Activity mainActivity);

    /**
     * Returns null when the plugin does not handle the deep link.
     */
    String onDeepLinkUri(String uri);

    /**
     * Runs loginCallback once the plugin's init and login are done.
     */
    void waitForInitAndLogin(Runnable loginCallback);

    String getAuthKey();

    String buildDeviceId();

    Class<?> getMainActivityClass();
}
