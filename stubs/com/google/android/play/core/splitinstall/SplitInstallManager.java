/*
 * Stand-in for Play Core's split install manager (an AAR on Google's repository, not served here).
 * Split installs come from the Play Store, which this device has not, and the app starts none, so
 * the store's list of this app's install sessions is empty: getSessionStates answers it, and no
 * state update reaches the registered listeners.
 */
package com.google.android.play.core.splitinstall;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SplitInstallManager {
    private final Context context;
    private final List<SplitInstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    SplitInstallManager(Context context) {
        this.context = context;
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<List<SplitInstallSessionState>> getSessionStates() {
        return Tasks.forResult(new ArrayList<>());
    }
}
