/*
 * Reads the project settings from the google-services.json asset into a static key map. If no
 * FirebaseApp exists for the context, it then initializes the default app from those values.
 * GetValue returns a parsed value by key, such as "ProjectId". GetAppInstanceId asks
 * FirebaseAnalytics for the instance id and passes it to UnityBridge when done. Before Init,
 * GetValue returns "".
 */
package com.privotix.unityplugin.firebase;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotix.unityplugin.UnityBridge;
import com.privotix.unityplugin.Utile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseInternal {
    private static final String TAG = "MLSDK-Firebase";
    /**
     * Filled by Init under the keys ProjectId, ApiKey, ApplicationId, DatabaseUrl, GcmSenderId and
     * StorageBucket. Once any key is present, Init returns early.
     */
    private static Map<String, String> mInitParameters = new HashMap<>();

    public static void Init(Context applicationContext) {
        // google-services.json only needs to be read once
        if (!mInitParameters.isEmpty())
            return;

        InputStream stream = null;
        try {
            // The whole asset is read into memory in 1024-byte chunks before parsing.
            stream = applicationContext.getResources().getAssets().open("google-services.json");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while( (len=stream.read(buffer)) != -1){
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            String response = new String(byteArrayOutputStream.toByteArray(), "ISO-8859-1");

            JSONObject jsonObject = new JSONObject(response);

            JSONObject project_info = jsonObject.getJSONObject("project_info");

            JSONArray clientArray = jsonObject.getJSONArray("client");
            // Only the first client and its first api_key are used; a missing key or an empty
            // array throws into the catch.
            JSONObject client_0 = clientArray.getJSONObject(0);

            JSONArray api_key = client_0.getJSONArray("api_key");
            JSONObject api_key_0 = api_key.getJSONObject(0);

            JSONObject client_info = client_0.getJSONObject("client_info");

            // Each put follows its own lookup. "firebase_url" is optional and is stored only when
            // present.
            mInitParameters.put("ProjectId", project_info.getString("project_id"));
            mInitParameters.put("ApiKey", api_key_0.getString("current_key"));
            mInitParameters.put("ApplicationId", client_info.getString("mobilesdk_app_id"));
            if (project_info.has("firebase_url"))
                mInitParameters.put("DatabaseUrl", project_info.getString("firebase_url"));
            mInitParameters.put("GcmSenderId", project_info.getString("project_number"));
            mInitParameters.put("StorageBucket", project_info.getString("storage_bucket"));

            byteArrayOutputStream.close();
            stream.close();
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "init, parameters: " + mInitParameters.toString());
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "init, Throwable: " + e.toString());
        } finally {
            if (stream != null)
                try { stream.close(); } catch (Throwable ignored) { }
        }

        // Runs even when parsing failed, in which case the builder receives nulls.
        try {
            // Initialize the default FirebaseApp manually if it doesn't exist yet
            List<com.google.firebase.FirebaseApp> list = com.google.firebase.FirebaseApp.getApps(applicationContext);
            // The app is built by hand only when none exists; an existing app is left as it is.
            if ((list == null) || (list.isEmpty())) {
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "init, FirebaseApp is not initialized");

                FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                builder.setProjectId(mInitParameters.get("ProjectId"));
                builder.setApiKey(mInitParameters.get("ApiKey"));
                builder.setApplicationId(mInitParameters.get("ApplicationId"));
                builder.setDatabaseUrl(mInitParameters.get("DatabaseUrl"));
                builder.setGcmSenderId(mInitParameters.get("GcmSenderId"));
                builder.setStorageBucket(mInitParameters.get("StorageBucket"));
                // Any exception from building or initializing is caught below and only logged.
                com.google.firebase.FirebaseApp.initializeApp(applicationContext, builder.build());

                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "init, FirebaseApp is initialized");
            } else {
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "init, FirebaseApp is initialized");
            }
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "init, Throwable: " + e.toString());
        }
    }

    public static void GetAppInstanceId(Context context, final String gameObjectName) {
        try {
            // Gets the context's FirebaseAnalytics instance directly, without going through
            // AnalyticsInternal.
            FirebaseAnalytics.getInstance(context).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    String instanceId = task.isSuccessful() ? task.getResult() : "";
                    if (Utile.isDebug())
                        Utile.LogDebug(TAG, "GetAppInstanceId, onComplete, instanceId:" + instanceId);
                    UnityBridge.sendMessage(gameObjectName, "OnFirebaseAppInstanceId", instanceId);
                }
            });
        } catch (Exception e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "GetAppInstanceId, Exception: " + e.toString());
        }
    }

    public static String GetValue(String key) {
        if (TextUtils.isEmpty(key))
            return "";
        // Example: after Init, GetValue("ProjectId") returns project_id from the asset; unknown
        // keys return "".
        if ((mInitParameters != null) && mInitParameters.containsKey(key))
            return mInitParameters.get(key);
        return "";
    }
}
