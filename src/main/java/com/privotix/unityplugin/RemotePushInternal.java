/*
 * Connects Firebase Cloud Messaging to Unity and to Firebase's notification-open analytics.
 * initRemote records the Unity game object name and pushes the current registration token through
 * a callback. It also registers token and message listeners that forward each event to that object
 * through UnityBridge.sendMessage. checkNotificationOpen saves the analytics label carried by the
 * intent that opened an activity, and logNotificationOpen, which initRemote also calls, reads that
 * label, clears it and reports it once. All state is static and shared by these calls.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.MessagingAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemotePushInternal {
    static final String TAG = "MLSDK-RemotePush";
    /**
     * File key shared by checkNotificationOpen, which writes the label, and logNotificationOpen,
     * which reads and clears it.
     */
    private static final String KEY_MESSAGE_LABEL = "mlsdk_RemotePushNotification_message_label";

    //UnitySendMessage 参数
    private static String mUnityGameObjectName = "";
    private static boolean sListenersAdded = false;

    /**
     * Filled from Utile.getApplicationContext by the first logNotificationOpen call that finds it
     * null, then reused.
     */
    private static Context sContext = null;
    /**
     * Sender id from the gcm_defaultSenderId string resource; it is looked up while empty, so the
     * first successful lookup is cached.
     */
    private static String sSender = "";
    /**
     * Both listeners read mUnityGameObjectName when they fire, so with a null or empty name they
     * are still registered but send nothing to Unity.
     */
    public static void initRemote(String gameObjectName) {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, gameObjectName: " + gameObjectName);

        mUnityGameObjectName = gameObjectName;
        final String METHOD_FIREBASE_TOKEN_REFRESHED = "OnFirebaseTokenRefreshed";
        final String METHOD_FIREBASE_MESSAGE_RECEIVED = "OnFirebaseMessageReceived";
        IFirebaseTokenRefreshedCallback tokenRefreshedCallback = new IFirebaseTokenRefreshedCallback() {
            @Override
            public void onNotify(String origin, String token) {
                if (Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, onNotify: " + origin + ", token: " + token);

                //通知Game
                MyFirebaseInstanceIdService.setToken(token);

                // Reads the static field at call time, so a later initRemote with another name
                // also redirects callbacks registered earlier.
                if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
                    UnityBridge.sendMessage(mUnityGameObjectName, METHOD_FIREBASE_TOKEN_REFRESHED, token);
                }
            }
        };

        // get instanceId token
        String token = MyFirebaseInstanceIdService.getTokenWithTimeout(1000L, tokenRefreshedCallback);
        // The same callback serves this immediate token and the listener registered below, so
        // either path stores the token with setToken and sends it to Unity.
        if (token != null && !token.isEmpty()) {
            tokenRefreshedCallback.onNotify("InitRemote", token);
        } else {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "InitRemote, can not get token in 1000 milliseconds");
        }


        // Reports any label that checkNotificationOpen saved before this call.
        logNotificationOpen();

        // The listeners are registered only once. Later calls only update mUnityGameObjectName,
        // which the listeners read when they fire.
        if (sListenersAdded) {
            return;
        }
        sListenersAdded = true;
        MyFirebaseMessagingService.addTokenListener(tokenRefreshedCallback);
        MyFirebaseMessagingService.addMessageListener(new IFirebaseMessageReceivedCallback() {
            @Override
            public void onNotify(RemoteMessage remoteMsg) {
                //通知unity
                String remoteMessage = "";
                Map<String, Object> remoteMsgMap = new HashMap<>();
                // All fields are gathered in one try. For a data-only message getNotification()
                // returns null and the first notification getter throws, so the map sent to Unity
                // keeps the message fields and data but has no notification entry.
                try {
                    remoteMsgMap.put("from", remoteMsg.getFrom());
                    remoteMsgMap.put("to", remoteMsg.getTo());
                    remoteMsgMap.put("collapseKey", remoteMsg.getCollapseKey());
                    remoteMsgMap.put("messageId", remoteMsg.getMessageId());
                    remoteMsgMap.put("messageType", remoteMsg.getMessageType());
                    remoteMsgMap.put("sentTime", remoteMsg.getSentTime());
                    remoteMsgMap.put("ttl", remoteMsg.getTtl());

                    remoteMsgMap.put("data", remoteMsg.getData());

                    RemoteMessage.Notification notification = remoteMsg.getNotification();
                    Map<String, Object> remoteNotiMap = new HashMap<>();
                    remoteNotiMap.put("title", notification.getTitle());
                    remoteNotiMap.put("titleLocalizationKey", notification.getTitleLocalizationKey());
                    remoteNotiMap.put("titleLocalizationArgs", notification.getTitleLocalizationArgs());
                    remoteNotiMap.put("body", notification.getBody());
                    remoteNotiMap.put("bodyLocalizationKey", notification.getBodyLocalizationKey());
                    remoteNotiMap.put("bodyLocalizationArgs", notification.getBodyLocalizationArgs());
                    remoteNotiMap.put("icon", notification.getIcon());
                    remoteNotiMap.put("color", notification.getColor());
                    remoteNotiMap.put("sound", notification.getSound());
                    remoteNotiMap.put("tag", notification.getTag());
                    remoteNotiMap.put("clickAction", notification.getClickAction());

                    Uri notilink = notification.getLink();
                    // A null link becomes an empty string rather than a missing value.
                    remoteNotiMap.put("link", (notilink != null) ? notilink.toString() : "");
                    remoteMsgMap.put("notification", remoteNotiMap);
                } catch (Throwable e) {
                    if (Utile.isDebug()) Utile.LogError(TAG, "InitRemote, onNotify, Throwable:" + e.toString());
                }
                if (Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, onNotify, remoteMessage:" + remoteMsgMap.toString());


                // If JSON conversion throws, remoteMessage stays an empty string, and that empty
                // string is still sent.
                if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()){
                    try {
                        remoteMessage = new JSONObject(remoteMsgMap).toString();
                    } catch (Throwable e) {
                        if (Utile.isDebug()) Utile.LogError(TAG, "InitRemote, onNotify, Throwable: " + e.toString());
                    }

                    UnityBridge.sendMessage(mUnityGameObjectName, METHOD_FIREBASE_MESSAGE_RECEIVED, remoteMessage);
                }
            }
        });
    }

    /**
     * Returns MyFirebaseInstanceIdService.getToken() directly, without the timeout initRemote
     * uses.
     */
    public static String getInstanceIdToken() {
        String token = MyFirebaseInstanceIdService.getToken();
        if (Utile.isDebug()) Utile.LogDebug(TAG, "GetInstanceIdToken: " + token);

        return token;
    }

    // Saves the analytics label of the notification that opened the activity
    public static void checkNotificationOpen(Activity activity, Intent intent) {
        // With a null intent, the activity's own launch intent is checked instead.
        if (activity == null){
            return ;
        }

        try {
            if (intent == null) {
                intent = activity.getIntent();
            }
            if (intent == null) {
                return ;
            }
            Bundle extros = intent.getExtras();
            if (extros == null){
                return ;
            }
            // Only an intent holding a gcm.n.analytics_data bundle with a google.c.a.m_l entry
            // saves anything; any other intent leaves the previous saved label in place.
            if (!extros.containsKey("gcm.n.analytics_data")){
                return ;
            }
            // A value under that key that is not a Bundle throws ClassCastException, which the
            // Throwable catch absorbs.
            Bundle bundle = (Bundle)extros.get("gcm.n.analytics_data");
            if (bundle == null){
                return ;
            }
            if (!bundle.containsKey("google.c.a.m_l")){
                return ;
            }

            String label = bundle.getString("google.c.a.m_l");
            // Overwrites any label not yet reported, so only the latest opening is kept.
            Utile.writeToFile(activity, KEY_MESSAGE_LABEL, label);
            if (Utile.isDebug()) Log.d(TAG, "checkNotificationOpen, label:" + label);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "checkNotificationOpen, Throwable: " + e);
        }
    }

    public static void logNotificationOpen() {
        // reports a saved notification label to Firebase analytics once, then clears it
        try {
            if (sContext == null) {
                sContext = Utile.getApplicationContext();
            }
            if (sContext == null) {
                if (Utile.isDebug()) Log.e(TAG, "logNotificationOpen, context is null");
                return;
            }

            if (TextUtils.isEmpty(sSender)) {
                // If the resource is missing, getIdentifier returns 0 and getString throws; the
                // catch below absorbs it and sSender stays empty, so the next call retries.
                int resId = sContext.getResources().getIdentifier("gcm_defaultSenderId", "string", sContext.getPackageName());
                sSender = sContext.getString(resId);
            }
            if (TextUtils.isEmpty(sSender)) {
                if (Utile.isDebug()) Log.e(TAG, "logNotificationOpen, sender is null");
                return;
            }

            String label = Utile.readFromFile(sContext, KEY_MESSAGE_LABEL);
            if (TextUtils.isEmpty(label)) {
                return ;
            }

            // The label is cleared before logging, so it is reported at most once even if
            // MessagingAnalytics throws.
            Utile.writeToFile(sContext, KEY_MESSAGE_LABEL, "");

            // Reuses the google.c.a.m_l key read in checkNotificationOpen, together with the
            // cached sender and google.c.a.e set to "1".
            Bundle notifDate = new Bundle();
            notifDate.putString("google.c.a.e", "1");
            notifDate.putString("from", sSender);
            notifDate.putString("google.c.a.m_l", label);
            MessagingAnalytics.logNotificationOpen(notifDate);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "logNotificationOpen, Throwable: " + e.toString());
        }
    }
}
