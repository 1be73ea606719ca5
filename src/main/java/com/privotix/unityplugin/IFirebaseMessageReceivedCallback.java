package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Told each remote message that MyFirebaseMessagingService receives.
 */
public interface IFirebaseMessageReceivedCallback {
    void onNotify(RemoteMessage remoteMessage);
}
