/*
 * The events that GameActivityEventListenerHelper forwards to a listener registered with
 * RegistListener. Implemented outside Java, for example by a Unity AndroidJavaProxy.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;

public interface GameActivityEventListenerInterface {

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onSplashPlayFinished(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);
}
