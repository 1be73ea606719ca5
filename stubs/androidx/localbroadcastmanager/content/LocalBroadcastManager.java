/*
 * Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager (an AAR): broadcasts that
 * stay in this process. sendBroadcast queues the intent for each registered receiver whose filter
 * matches it and delivers it on the main thread; it returns whether any receiver matched.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
            for (IntentFilter filter : entry.getValue()) {
                if (filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    BroadcastReceiver receiver = entry.getKey();
                    main.post(() -> {
                        // A receiver that was unregistered meanwhile no longer gets it.
                        synchronized (LocalBroadcastManager.this) {
                            if (!receivers.containsKey(receiver)) {
                                return;
                            }
                        }
                        receiver.onReceive(context, intent);
                    });
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }
}
