/*
 * Receives push-messaging events from the platform service and fans them out to listeners held in
 * static lists. Other code registers or removes token listeners and message listeners at any time.
 * The service then walks those lists when a new token or a message arrives. The other overrides
 * only log in debug builds.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MLSDK-FCMService";

    /**
     * Shared across all service instances and safe for concurrent use; listeners stay registered
     * until removed.
     */
    private static List<IFirebaseTokenRefreshedCallback> mTokenRefreshedCallbackList = new CopyOnWriteArrayList<IFirebaseTokenRefreshedCallback>();

    private static List<IFirebaseMessageReceivedCallback> mFirebaseMessageReceivedCallbackList = new CopyOnWriteArrayList<IFirebaseMessageReceivedCallback>();

    /**
     * Null is ignored and contains() blocks duplicates by equals, so each listener is notified
     * once.
     */
    public static void addTokenListener(IFirebaseTokenRefreshedCallback callback) {
        if (callback == null) return;
        if (!mTokenRefreshedCallbackList.contains(callback)) {
            mTokenRefreshedCallbackList.add(callback);
        }
    }

    /**
     * Removes the first equal entry; unknown or null listeners are ignored.
     */
    public static void removeTokenListener(IFirebaseTokenRefreshedCallback callback) {
        if (callback == null) return;
        if (mTokenRefreshedCallbackList.contains(callback)) {
            mTokenRefreshedCallbackList.remove(callback);
        }
    }

    public static void addMessageListener(IFirebaseMessageReceivedCallback callback) {
        if (callback == null) return;
        if (!mFirebaseMessageReceivedCallbackList.contains(callback)) {
            mFirebaseMessageReceivedCallbackList.add(callback);
        }
    }

    public static void removeMessageListener(IFirebaseMessageReceivedCallback callback) {
        if (callback == null) return;
        if (mFirebaseMessageReceivedCallbackList.contains(callback)) {
            mFirebaseMessageReceivedCallbackList.remove(callback);
        }
    }

    @Override
    public void onNewToken(String s) {
        onTokenRefreshedNotify("onNewToken", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageReceived" +
                    ", messageType: " + remoteMessage.getMessageType() +
                    ", messageId: " + remoteMessage.getMessageId() +
                    ", sentTime: " + remoteMessage.getSentTime() +
                    ", from: " + remoteMessage.getFrom() +
                    ", to: " + remoteMessage.getTo() +
                    ", ttl: " + remoteMessage.getTtl()
            );
        }
        // A listener that throws ends the loop, so later listeners miss that message; the
        // throwable is printed and logged.
        try {
            Map<String, String> data = remoteMessage.getData();
            if (data != null && Utile.isDebug()) {
                Utile.LogDebug(TAG, "onMessageReceived, datas: " + data);
            }

            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null && Utile.isDebug()) {
                Utile.LogDebug(TAG, "onMessageReceived" + ", notification" +
                        ", title: " + notification.getTitle() +
                        ", body: " + notification.getBody() +
                        ", icon: " + notification.getIcon() +
                        ", sound: " + notification.getSound() +
                        ", tag: " + notification.getTag() +
                        ", color: " + notification.getColor() +
                        ", clickAction: " + notification.getClickAction() +
                        ", link: " + notification.getLink()
                );
            }

            onMessageReceivedNotify(remoteMessage);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onMessageReceived, Throwable: " + throwable.toString());
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onDeletedMessages");
        }
    }

    @Override
    public void onMessageSent(String s) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageSent, msgId: " + s);
        }
    }

    @Override
    public void onSendError(String s, Exception e) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSendError, msgId: " + s + ", exception: " + e.toString());
        }
    }

    private void onTokenRefreshedNotify(String type, String token) {
        // Iterates a snapshot, so a listener added during dispatch is called on the next event.
        for (IFirebaseTokenRefreshedCallback callback : mTokenRefreshedCallbackList) {
            if (callback != null) {
                callback.onNotify("onNewToken", token);
            }
        }
    }

    private void onMessageReceivedNotify(RemoteMessage remoteMessage) {
        // Each non-null listener receives the same RemoteMessage object, in registration order.
        for (IFirebaseMessageReceivedCallback callback : mFirebaseMessageReceivedCallbackList) {
            if (callback != null) {
                callback.onNotify(remoteMessage);
            }
        }
    }

}
