/*
 * Connects Firebase token and message events to a Unity object named at init. InitRemote keeps the
 * remote id and object name in static fields and waits up to 1000 ms for the current token. On the
 * first call only, it registers a token listener and a message listener with
 * MyFirebaseMessagingService. Both listeners read the static object name when they fire, save
 * tokens through MyFirebaseInstanceIdService, and pass tokens or JSON-encoded messages to Unity
 * through UnityBridge.sendMessage.
 */
package com.privotix.unityplugin;

import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyPushNotificationImpl {
    static final String TAG = "MyPushNotificationImpl";

    private static String mRemoteId = "";
    private static String mUnityGameObjectName = "";
    /**
     * Nothing resets this flag, so no InitRemote call after the first one adds listeners.
     */
    private static boolean mListenersAdded = false;

    public static void InitRemote(String remoteId, String gameObjectName)
    {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "InitRemote, remoteId: " + remoteId + ", gameObjectName: " + gameObjectName);
        }

        mRemoteId = remoteId;
        mUnityGameObjectName = gameObjectName;

        // Used both for the immediate token delivery below and as the registered refresh listener,
        // and it saves the token before notifying Unity.
        IFirebaseTokenRefreshedCallback callback = new IFirebaseTokenRefreshedCallback() {
            @Override
            public void onNotify(String key, String token) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "InitRemote, onNotify: " + key + ", token: " + token);
                }

                // save token
                MyFirebaseInstanceIdService.setToken(token);

                // A null or empty object name skips the Unity call, but the token is still saved.
                if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
                    // notify unity
                    UnityBridge.sendMessage(mUnityGameObjectName, "OnFirebaseTokenRefreshed", token);
                }
            }
        };

        // max wait time: 1000 millis
        String token = MyFirebaseInstanceIdService.getTokenWithTimeout(1000, callback);
        // A null or empty result is only logged, so the token can then reach Unity only through
        // the registered listener.
        if (token != null && !token.isEmpty()) {
            callback.onNotify("InitRemote", token);
        }
        else {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "InitRemote, can not get token in 1000 milliseconds" );
            }
        }

        // listen
        if (mListenersAdded) {
            return;
        }
        // Only the callback built on the first call is registered, and callbacks built by later
        // calls are used just once for their immediate token.
        mListenersAdded = true;
        MyFirebaseMessagingService.addTokenListener(callback);
        // The listeners are registered only once. Later calls only update the static values,
        // which the listeners read when they fire.
        MyFirebaseMessagingService.addMessageListener(new IFirebaseMessageReceivedCallback() {
            @Override
            public void onNotify(RemoteMessage remoteMessage) {
                String sRemoteMessage = "";
                // The fields are collected into a map first and turned into JSON only when a Unity
                // target exists.
                Map<String, Object> jRemoteMessage = new HashMap<>();
                try {
                    jRemoteMessage.put("from", remoteMessage.getFrom());
                    jRemoteMessage.put("to", remoteMessage.getTo());
                    jRemoteMessage.put("collapseKey", remoteMessage.getCollapseKey());
                    jRemoteMessage.put("messageId", remoteMessage.getMessageId());
                    jRemoteMessage.put("messageType", remoteMessage.getMessageType());
                    jRemoteMessage.put("sentTime", remoteMessage.getSentTime());
                    jRemoteMessage.put("ttl", remoteMessage.getTtl());
                    jRemoteMessage.put("data", remoteMessage.getData());

                    // The notification fields go into a nested map under "notification". If any
                    // getter here or above throws, the fields put before it stay in the map, and
                    // the later ones, including the nested map, are left out.
                    RemoteMessage.Notification notification = remoteMessage.getNotification();
                    Map<String, Object> jNotification = new HashMap<>();
                    jNotification.put("title", notification.getTitle());
                    jNotification.put("titleLocalizationKey", notification.getTitleLocalizationKey());
                    jNotification.put("titleLocalizationArgs", notification.getTitleLocalizationArgs());
                    jNotification.put("body", notification.getBody());
                    jNotification.put("bodyLocalizationKey", notification.getBodyLocalizationKey());
                    jNotification.put("bodyLocalizationArgs", notification.getBodyLocalizationArgs());
                    jNotification.put("icon", notification.getIcon());
                    jNotification.put("color", notification.getColor());
                    jNotification.put("sound", notification.getSound());
                    jNotification.put("tag", notification.getTag());
                    jNotification.put("clickAction", notification.getClickAction());
                    Uri uri = notification.getLink();
                    // The link Uri is stored as text, or as an empty string when it is absent.
                    jNotification.put("link", uri != null ? uri.toString() : "");
                    jRemoteMessage.put("notification", jNotification);
                }
                catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "InitRemote, onNotify, Throwable:" + ex.toString());
                    }
                }

                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "InitRemote, onNotify, remoteMessage:" + jRemoteMessage.toString());
                }

                if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
                    // notify unity
                    try {
                        // JSONObject turns the nested maps and the string arrays into JSON objects
                        // and arrays. If the conversion fails, sRemoteMessage stays empty and
                        // Unity receives an empty string.
                        sRemoteMessage = new JSONObject(jRemoteMessage).toString();
                    }
                    catch (Throwable ex) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "InitRemote, onNotify, Throwable: " + ex.toString());
                        }
                    }
                    UnityBridge.sendMessage(mUnityGameObjectName, "OnFirebaseMessageReceived", sRemoteMessage);
                }
            }
        });
    }

}
