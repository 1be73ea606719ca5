/*
 * Measures how long the app keeps running after its activity goes to the background, and reports
 * the result to Unity. The lifecycle callbacks set onForeground when the watched activity resumes
 * or pauses, and a pause also notifies the worker's monitor. In the foreground the run loop
 * reports and then blocks in wait. In the background it records a start stamp, then refreshes a
 * current stamp every PERIOD ms and saves both to player prefs. A gap longer than EXPIRED sends a
 * report and waits; every wake-up ends with clean.
 */
package com.privotix.unityplugin.alive.test;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.Utile;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BackgroundWorker implements Runnable, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "alive_runner";
    private static final String KEY_START = "sdk_alive_start";
    private static final String KEY_CURR = "sdk_alive_curr";
    /**
     * These are static, so every new worker built with a positive period overwrites them for all
     * instances. EXPIRED is stored as given, and a period of zero or less keeps both defaults.
     */
    private static long PERIOD = 1000;
    private static long EXPIRED = 2000;
    /**
     * Zero means no background session is active, and sendReport then reads the stamps saved in
     * player prefs instead.
     */
    private long mStartTimestamp = 0;
    private long mCurrTimestamp = 0;

    private WeakReference<Activity> activityWR;
    private final AtomicBoolean onForeground = new AtomicBoolean(true);

    public BackgroundWorker(Activity activity, long period, long expired) {
        activityWR = new WeakReference<Activity>(activity);

        if (period > 0) {
            PERIOD = period;
            EXPIRED = expired;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Activity activity = activityWR.get();
                if (null == activity) {
                    break;
                }

                if (onForeground.get()) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "run, wait");
                    }

                    // The flag is checked again under the lock because a pause may have notified
                    // before this thread entered the block; without the check the loop would wait
                    // for the following pause.
                    synchronized (this) {
                        sendReport(activity);
                        if (onForeground.get()) {
                            wait();
                        }
                        clean(activity);
                    }

                    if (Utile.isDebug()) {
                        Log.e(TAG, "run, onForeground");
                    }
                } else {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "run, onBackground");
                    }

                    // This is the first background pass. Both stamps start equal, so app begins at
                    // 0 s. The current stamp is saved to prefs on the next pass, in the else
                    // branch.
                    if (0 == mStartTimestamp) {
                        mStartTimestamp = System.currentTimeMillis();
                        mCurrTimestamp = System.currentTimeMillis();
                        UnityPlayerPrefs.setLong(activity, KEY_START, mStartTimestamp);

                        if (Utile.isDebug()) {
                            Log.d(TAG, "run, start timestamp:" + mStartTimestamp + "\t" + new Date());
                        }
                    }

                    long now = System.currentTimeMillis();
                    // The thread ran later than expected. For example, with PERIOD 1000 and
                    // EXPIRED 2000, a pass 2500 ms after the last stamp lands here. The span is
                    // reported, and only a later pause wakes the thread, because resume does not
                    // notify.
                    if (now - mCurrTimestamp > EXPIRED) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "run, app, hang-up\t" + new Date());
                        }

                        synchronized (this) {
                            sendReport(activity);
                            wait();
                            clean(activity);
                        }
                    } else {
                        mCurrTimestamp = now;
                        UnityPlayerPrefs.setLong(activity, KEY_CURR, now);

                        if (Utile.isDebug()) {
                            Log.d(TAG, "run, app, running..\t" + new Date());
                        }

                        Thread.sleep(PERIOD);
                    }
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "run, Exception:" + e);
            }

            try {
                Activity activity = activityWR.get();
                if (null == activity) {
                    return;
                }
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            } catch (Throwable t) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "run, unregisterActivityLifecycleCallbacks, Exception:" + e);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}

    /**
     * Resume sets the flag but does not notify. A background loop that is sleeping sees the flag
     * on its next pass, reports, and waits.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            Activity self = activityWR.get();
            if (null == self) {
                return;
            }

            if (activity == self) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onActivityResumed");
                }

                onForeground.set(true);
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "onActivityResumed, Exception:" + t);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            Activity self = activityWR.get();
            if (null == self) {
                return;
            }

            if (activity == self) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onActivityPaused");
                }

                onForeground.set(false);

                // notify must hold the monitor the run loop waits on. It releases the foreground
                // wait so the loop starts background timing.
                synchronized (this) {
                    this.notify();
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "onActivityPaused, Exception:" + t);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Example: start 10000 ms, last stamp 70000 ms and now 130000 ms give sys 120 and app 60,
     * whole seconds with fractions dropped. Stamps that are missing or not positive send nothing.
     */
    private void sendReport(Activity activity) {
        try {
            long startTimestamp = mStartTimestamp;
            long currTimestamp = mCurrTimestamp;
            if (0 == startTimestamp) {
                startTimestamp = UnityPlayerPrefs.getLong(activity, KEY_START, 0);
                currTimestamp = UnityPlayerPrefs.getLong(activity, KEY_CURR, 0);
            }

            if (startTimestamp <= 0 || currTimestamp <= 0) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "sendReport, no data");
                }
                return;
            }

            long sys = (System.currentTimeMillis() - startTimestamp) / 1000;
            long app = (currTimestamp - startTimestamp) / 1000;
            JSONObject jo = new JSONObject();
            jo.put("sys", sys);
            jo.put("app", app);
            String msg = jo.toString();
            if (Utile.isDebug()) {
                Log.d(TAG, "sendReport, msg:" + msg);
            }

            UnityPlayer.UnitySendMessage("SDKBackgroundWorkerTest", "SendReport", msg);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.d(TAG, "sendReport, Exception:" + t.toString());
            }
        }
    }

    /**
     * Memory and prefs are both cleared, so the same span is not reported again.
     */
    private void clean(Activity activity) {
        mStartTimestamp = 0;
        mCurrTimestamp = 0;
        UnityPlayerPrefs.remove(activity, KEY_START);
        UnityPlayerPrefs.remove(activity, KEY_CURR);
    }
}
