/*
 * Started service that loads a native library from the absolute path in the start intent's
 * Extra_Path extra. Each path is tried at most once per service instance. START_NOT_STICKY means
 * the system does not restart the service after killing it, so onStartCommand is not called again
 * with a null intent. The service offers no binding.
 */
package com.privotix.unityplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MemoryReduer extends Service {
    private static final String TAG = "MemoryReduer";
    public static final String EXTRA_PATH = "Extra_Path";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = null;
        if (null != intent) {
            path = intent.getStringExtra(EXTRA_PATH);
            load(path);
        }

        if (Utile.isDebug()) {
            Log.d(TAG, "onStartCommand, path:" + path);
        }
        return START_NOT_STICKY;
    }

    /**
     * Created on first use. A path is added before the load, so a failed load is not retried.
     */
    private Set<String> loaded = null;

    /**
     * A null or empty path is ignored; load errors are caught and logged only in debug builds.
     */
    private void load(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (loaded == null) {
            loaded = new HashSet<>();
        }
        if (loaded.contains(path)) {
            return;
        }
        loaded.add(path);

        try {
            System.load(path);
            if (Utile.isDebug()) {
                Log.d(TAG, "load, success");
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "load, Exception: " + e.toString());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
