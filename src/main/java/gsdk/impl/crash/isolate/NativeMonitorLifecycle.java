/*
 * Activity lifecycle callbacks that, in the game process, forward create, resume and pause to
 * TeaAgent, and that start the native crash monitor once. When an activity whose canonical class
 * name equals activityClassName is first resumed, a main-thread task is scheduled 500 ms later.
 * That task opens the Npth native monitor and attaches its start time to crash reports of all
 * types. The monitorStarted flag keeps later resumes from scheduling the task again.
 */
package gsdk.impl.crash.isolate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;
import com.bytedance.ttgame.module.crash.CrashService;
import com.ss.android.common.applog.TeaAgent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeMonitorLifecycle implements Application.ActivityLifecycleCallbacks {

    private final String activityClassName;

    private final AtomicBoolean monitorStarted = new AtomicBoolean(false);
    private final Context context;

    public NativeMonitorLifecycle(String activityClassName, Context context) {
        this.activityClassName = activityClassName;
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The TeaAgent hooks run only when the config marks this as the game process; the native
        // monitor check in onActivityResumed runs regardless.
        if (CrashService.getInstance().getConfig().isGameProcess()) {
            TeaAgent.onActivityCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (CrashService.getInstance().getConfig().isGameProcess()) {
            TeaAgent.onResume(activity);
        }

        // A null activityClassName never matches, and neither does an anonymous or local activity
        // class, whose getCanonicalName is null.
        if (activityClassName != null && activityClassName.equals(activity.getClass().getCanonicalName())) {
            // The flag is set before the delayed task runs, so a failure inside the task is only
            // logged and the monitor is not retried.
            if (monitorStarted.compareAndSet(false, true)) {
                // start in ui thread and do this task in a delay time.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Npth.openNativeCrashMonitor();
                            Log.d("CrashService", "start native crash monitor");
                            // The time is read once, when the monitor started, and reported each
                            // time Npth calls this supplier.
                            final long nativeMonitorInitTime = System.currentTimeMillis();
                            Npth.addAttachLongUserData((t) -> {
                                HashMap<String, String> rarma = new HashMap();

                                rarma.put("nativeMonitorInitTime",
                                        nativeMonitorInitTime + "");
                                return rarma;
                            }, CrashType.ALL);

                        } catch (Throwable throwable) {
                            Log.e("CrashService", "exception when start native monitor " + throwable.getMessage());
                        }
                    }
                }, 500L);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (CrashService.getInstance().getConfig().isGameProcess()) {
            TeaAgent.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
