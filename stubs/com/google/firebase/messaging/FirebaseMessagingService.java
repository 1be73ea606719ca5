/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, an AAR that
 * the build cannot use). On a device Google Play services starts the app's service with each
 * message that arrives; here whoever plays that part (the start's -Dfcm, a test) starts it with an
 * intent whose extras are the message (see RemoteMessage), or with a "token" extra for a new
 * registration token. The subclass's callbacks then run as the real service calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                onNewToken(token);
            } else if (intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
