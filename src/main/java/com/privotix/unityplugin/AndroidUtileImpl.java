/*
 * Ends or restarts the game from an activity. Both public entry points first save preference state
 * through UnityPlayerPrefs and Utile, then schedule the real work 200 ms later on the main looper.
 * If posting fails, the work runs at once instead. The scheduled work asks IsSingleProcess whether
 * a companion process whose name ends in :UnityKillsMe is running. If none is found, the activity
 * is finished and the current process is killed; otherwise tags are sent to other activity classes
 * and this process keeps running. Every step catches Throwable and only logs it.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class AndroidUtileImpl {
    private static final String TAG = "MLSDK-AndroidUtileImpl";
    
    /**
     * Preferences are saved before anything is scheduled, because the delayed work may kill this
     * process and nothing would be written after that.
     */
    public static void ExitGame(Activity activity) {
        android.util.Log.d(TAG, "ExitGame, activity: " + activity.toString());
        // 保存 state 数据
        SaveSharedPreferences(activity);
        PostDelayed(200, new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "ExitGame...");
                    }
                    // With no companion process, finish is followed by killProcess on this
                    // process, so no code after that call runs.
                    if (IsSingleProcess(activity)) {
                        activity.finish();
                        Process.killProcess(Process.myPid());
                    } else {
                        // When a companion process exists, this process is not killed;
                        // SendTag2Activity is called for MobaGameMainActivityWithExtractor with
                        // 600 and for MobaGameUnityActivity with 6 * 1000.
                        AndroidUtile.SendTag2Activity(activity, 600, MobaGameMainActivityWithExtractor.class);
                        AndroidUtile.SendTag2Activity(activity, 6 * 1000, MobaGameUnityActivity.class);
                    }
                } catch (Throwable throwable) {
                    android.util.Log.e(TAG, "ExitGame, Throwable: " + throwable.toString());
                }
            }
        });
    }
    
    public static void ReStart(final Activity activity, int delay) {
        android.util.Log.d(TAG, "ReStart, activity: " + activity.toString() + ", delay: " + delay);
        // 保存 state 数据
        SaveSharedPreferences(activity);
        PostDelayed(200, new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "ReStart...");
                    }
                    if (IsSingleProcess(activity)) {
                        // The tag for MobaGameRestartActivity is sent before finish and
                        // killProcess, while this process is still alive to send it.
                        AndroidUtile.SendTag2Activity(activity, 0, MobaGameRestartActivity.class);
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "ReStart, killProcess, pid: " + Process.myPid());
                        }
                        activity.finish();
                        Process.killProcess(Process.myPid());
                    } else {
                        // This is the same two-tag path as ExitGame, except the first call passes
                        // 3 * 1000 instead of 600.
                        AndroidUtile.SendTag2Activity(activity, 3 * 1000, MobaGameMainActivityWithExtractor.class);
                        AndroidUtile.SendTag2Activity(activity, 6 * 1000, MobaGameUnityActivity.class);
                    }
                } catch (Throwable throwable) {
                    android.util.Log.e(TAG, "ReStart, Throwable: " + throwable.toString());
                }
            }
        });
    }
    
    /**
     * Restarts through the kill-process path whether or not a :UnityKillsMe process runs: the
     * restart activity is started, then this activity finishes and the process is killed.
     */
    public static void ReStartByThanos(final Activity activity, int delay) {
        android.util.Log.d(TAG, "ReStartByThanos, activity: " + activity.toString() + ", delay: " + delay);
        SaveSharedPreferences(activity);
        PostDelayed(200, new Runnable() {
            @Override
            public void run() {
                try {
                    AndroidUtile.SendTag2Activity(activity, 0, MobaGameRestartActivity.class);
                    activity.finish();
                    Process.killProcess(Process.myPid());
                } catch (Throwable throwable) {
                    android.util.Log.e(TAG, "ReStartByThanos, Throwable: " + throwable.toString());
                }
            }
        });
    }

    private static void SaveSharedPreferences(Activity activity) {
        UnityPlayerPrefs.save(activity);
        Utile.SaveSharedPreferences(activity);
    }
    
    /**
     * The work is posted to a Handler on the main looper, so the runnable runs on the UI thread
     * whichever thread calls this. If creating the Handler or posting throws, the runnable runs
     * immediately on the caller's thread, with no delay.
     */
    private static void PostDelayed(long delayMillis, Runnable r) {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
        } catch (Throwable throwable) {
            android.util.Log.e(TAG, "PostDelay, Throwable: " + throwable.toString());
            if (r != null) {
                r.run();
            }
        }
    }
    
    /**
     * rc starts as true, so any failure counts as single-process: a missing ActivityManager or a
     * null process list makes callers take the kill path. The match ignores case on the package
     * name plus ":UnityKillsMe", so a process named a.b:unitykillsme matches package a.b.
     */
    private static boolean IsSingleProcess(Activity activity) {
        boolean rc = true;
        try {
            ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // the result of getRunningAppProcess
            List<ActivityManager.RunningAppProcessInfo> mActivityList = mActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : mActivityList) {
                if (appProcessInfo.processName.equalsIgnoreCase(activity.getPackageName() + ":UnityKillsMe")) {
                    if (Utile.isDebug()) {
                        android.util.Log.d(TAG, "IsSingleProcess, activity: " + activity.toString() + ", process found for " + appProcessInfo.processName);
                    }
                    rc = false;
                    break;
                }
            }
        } catch (Throwable throwable) {
            android.util.Log.e(TAG, "IsSingleProcess, activity: " + activity.toString() + ", Throwable: " + throwable.toString());
        }
        if (rc) {
            if (Utile.isDebug()) {
                android.util.Log.w(TAG, "IsSingleProcess, activity: " + activity.toString() + ", no process found for :UnityKillsMe");
            }
        }
        return rc;
    }
}
