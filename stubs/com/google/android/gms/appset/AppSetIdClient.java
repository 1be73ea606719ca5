/*
 * Stand-in for Google Play services' AppSetIdClient: the app set ID is a random ID made on the
 * first request and kept in the app's private preferences, so each request gives the same ID until
 * the app's data is cleared. The answer comes through the Play services tasks stand-in.
 */
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class AppSetIdClient {
    private static final String PREFS = "play_services_appset";
    private static final String KEY_ID = "app_set_id";
    private final Context mContext;

    AppSetIdClient(Context context) {
        mContext = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        synchronized (AppSetIdClient.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).apply();
            }
            source.setResult(new AppSetIdInfo(id));
        }
        return source.getTask();
    }
}
