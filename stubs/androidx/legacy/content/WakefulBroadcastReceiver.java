/*
 * Stand-in for androidx.legacy.content.WakefulBroadcastReceiver (androidx.legacy-support-core-utils,
 * an AAR that the build cannot use): a receiver that starts a service while holding a partial wake
 * lock, released after a minute at the latest, so that the device stays awake while it launches;
 * the service releases it sooner by handing its intent to completeWakefulIntent.
 */
package androidx.legacy.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;
    private static final String EXTRA_WAKE_LOCK_ID = "androidx.legacy.content.wake_lock_id";
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private static int lastId;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = ++lastId;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            if (comp != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
                wl.setReferenceCounted(false);
                wl.acquire(WAKE_LOCK_TIMEOUT_MS);
                wakeLocks.put(id, wl);
            }
            return comp;
        }
    }

    /** Releases the wake lock that startWakefulService took for this intent; false if it took none. */
    public static boolean completeWakefulIntent(Intent intent) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
            if (wl == null) {
                return false;
            }
            wl.release();
            return true;
        }
    }
}
