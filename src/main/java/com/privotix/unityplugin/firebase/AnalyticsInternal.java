/*
 * Wraps one FirebaseAnalytics instance held in a static field. initAnalytics creates it; until
 * then logEvent drops events. logEvent turns a JSON object string into a Bundle of string
 * parameters. setCollectionEnabled builds a consent map over four consent types. If no instance
 * exists yet, the map and flag are held and initAnalytics applies them, then discards the map.
 * getAppInstanceId fetches the id asynchronously and sends it to a Unity object named by the
 * caller.
 */
package com.privotix.unityplugin.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.privotix.unityplugin.UnityBridge;
import com.privotix.unityplugin.Utile;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsInternal {
    private static final String TAG = "MLSDK-FirebaseAnalytics";
    /**
     * Null until initAnalytics succeeds; logEvent and setCollectionEnabled check it to decide
     * whether to act now.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static HashMap<String, String> mInitParameters = new HashMap<>();

    /**
     * Pending consent: non-null only between a setCollectionEnabled call made without an instance
     * and the next initAnalytics.
     */
    private static Map<ConsentType, ConsentStatus> consentMap = null;
    /**
     * Last flag passed to setCollectionEnabled; it is applied together with consentMap.
     */
    private static boolean analyticsCollectionEnabled = false;

    protected static void initAnalytics(Context context) {
        try {
            // If getInstance throws, the field keeps its previous value and any pending consent
            // stays pending.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if (Utile.isDebug())
                Log.d(TAG, "initAnalytics");
            // Apply consent that was set before initialization
            if (consentMap != null) {
                // Consent is set before collection is enabled. The collection flag is applied only
                // when consent was pending, so an init with no earlier setCollectionEnabled leaves
                // it untouched.
                mFirebaseAnalytics.setConsent(consentMap);
                consentMap.clear();
                // Clearing the pending state keeps a repeated initAnalytics from reapplying old
                // consent.
                consentMap = null;
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(analyticsCollectionEnabled);
            }
        } catch (Throwable e) {
            if (Utile.isDebug())
                Log.e(TAG, "initAnalytics, Throwable: " + e.toString());
        }
    }

    public static String getValue(String key) {
        if (key == null || key.isEmpty())
            return "";
        // Returns "" for a null, empty or unknown key; the project settings are the ones
        // FirebaseInternal read from google-services.json.
        return FirebaseInternal.GetValue(key);
    }

    public static void logEvent(String eventName, String parameters) {
        // Events logged before initAnalytics are dropped, not queued.
        if (mFirebaseAnalytics == null) {
            if (Utile.isDebug())
                Log.e(TAG, "logEvent, FirebaseAnalytics is null");
            return;
        }

        if ((eventName == null) || (eventName.isEmpty())) {
            if (Utile.isDebug())
                Log.e(TAG, "logEvent, eventName is null or empty");
            return;
        }

        if ((parameters == null) || (parameters.isEmpty())) {
            mFirebaseAnalytics.logEvent(eventName, null);
        } else {
            try {
                Bundle params = new Bundle();
                // Example: {"level":3,"ok":true} gives the Bundle strings level="3" and ok="true".
                // Nested objects become their JSON text, and a JSON null becomes "null".
                JSONObject json = new JSONObject(parameters);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = json.get(key);
                    params.putString(key, value.toString());
                    if (Utile.isDebug())
                        Log.d(TAG, "logEvent, parameters key: " + key + ", value: " + value.toString());
                }

                // Logged only after every key is converted; a string that isn't a JSON object,
                // such as "[1]", throws and the event is dropped.
                mFirebaseAnalytics.logEvent(eventName, params);
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Log.e(TAG, "logEvent, Throwable: " + e.toString());
            }
        }
    }

    public static void getAppInstanceId(Context applicationContext, final String gameObjectName) {
        try {
            // The listener runs later; this catch covers only the failures that happen while
            // starting the request.
            FirebaseAnalytics.getInstance(applicationContext).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    String instanceId = task.isSuccessful() ? task.getResult() : "";
                    // The id goes to the method OnFirebaseAppInstanceId on the object named
                    // gameObjectName.
                    UnityBridge.sendMessage(gameObjectName, "OnFirebaseAppInstanceId", instanceId);
                }
            });
        } catch (Exception e) {
            if (Utile.isDebug())
                Log.e(TAG, "GetAppInstanceId, Exception: " + e.toString());
        }
    }

    public static void setCollectionEnabled(boolean enabled) {
        try {
            // Created lazily and reused by calls made before init, so for each consent type the
            // last call wins.
            if (consentMap == null)
                consentMap = new EnumMap<>(ConsentType.class);

            ConsentStatus status;
            // One flag sets all four types, e.g. false gives DENIED for analytics storage, ad
            // storage, ad user data and ad personalization.
            if (enabled)
                status = ConsentStatus.GRANTED;
            else
                status = ConsentStatus.DENIED;
            consentMap.put(ConsentType.ANALYTICS_STORAGE, status);
            consentMap.put(ConsentType.AD_STORAGE, status);
            consentMap.put(ConsentType.AD_USER_DATA, status);
            consentMap.put(ConsentType.AD_PERSONALIZATION, status);

            analyticsCollectionEnabled = enabled;

            // Without an instance yet, the consent is applied in initAnalytics
            if (mFirebaseAnalytics == null)
                return;

            // With an instance, the consent is applied now and the pending state is dropped, in
            // the same order as initAnalytics.
            mFirebaseAnalytics.setConsent(consentMap);
            consentMap.clear();
            consentMap = null;
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(analyticsCollectionEnabled);
        } catch (Throwable e) {
            if (Utile.isDebug())
                Log.e(TAG, "SetCollectionEnabled, Throwable: " + e.toString());
        }
    }
}
