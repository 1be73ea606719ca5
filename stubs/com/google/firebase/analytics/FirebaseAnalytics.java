/*
 * Stand-in for Firebase Analytics (firebase-analytics, an AAR that the build cannot use; its
 * measurement server cannot be had). A logged event is written to the log as the SDK would upload
 * it ("I/FA: Logging event: name=<name>, params=<bundle>, app=<application id>"), so long as the
 * default FirebaseApp has been initialised and collection is on; otherwise it is dropped with a
 * line saying why. The app instance id is random for this app instance and the life of the
 * process; with analytics storage denied there is none (null), as Firebase answers.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics sInstance;

    private final Context mContext;
    private final String mAppInstanceId = UUID.randomUUID().toString().replace("-", "");
    private final Map<ConsentType, ConsentStatus> mConsent = new EnumMap<>(ConsentType.class);
    private boolean mCollectionEnabled = true;

    public enum ConsentType {
        AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    private FirebaseAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics(context);
        }
        return sInstance;
    }

    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consent) {
        mConsent.putAll(consent);
        Log.i(TAG, "Setting consent " + mConsent);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        Log.i(TAG, "Setting app measurement enabled (FE): " + enabled);
    }

    public synchronized void logEvent(String name, Bundle params) {
        List<FirebaseApp> apps = FirebaseApp.getApps(mContext);
        if (apps.isEmpty()) {
            Log.w(TAG, "Missing google_app_id. Firebase Analytics disabled. Event not logged: " + name);
        } else if (!mCollectionEnabled) {
            Log.i(TAG, "Event not logged, data collection is disabled: " + name);
        } else {
            Log.i(TAG, "Logging event: name=" + name + ", params=" + params + ", app=" + apps.get(0).getOptions().getApplicationId());
        }
    }

    public synchronized Task<String> getAppInstanceId() {
        return Tasks.forResult(mConsent.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED ? null : mAppInstanceId);
    }
}
