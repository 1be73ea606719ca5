/*
 * Launch activity that keeps a fullscreen immersive window and, once its window gains focus,
 * either hands off to MobaGameUnityActivity or shuts its own process down. Every lifecycle entry
 * point reapplies the theme and system-bar flags through checkThemeAndDismissSystemBar, and logs
 * any Throwable instead of letting it escape. checkStartUnity posts one delayed runnable to the
 * main looper. While that runnable is pending, mCheckStartUnityHandler is non-null and serves as
 * the busy flag; mIsKilled, set only by killMe, blocks any further scheduling. Before forwarding,
 * the runnable closes this package's other tasks so that only the last one survives.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.privotix.unityplugin.deeplink.DeeplinkPlugin;

import java.util.ArrayList;
import java.util.List;

public final class MobaGameMainActivityWithExtractor extends Activity {

    private static final String TAG = "MobaGameMainActivityWithExtractor";

    /**
     * Theme resource that setTheme applies on every checkThemeAndDismissSystemBar call; it stays 0
     * until onCreate assigns it.
     */
    private int mThemeStyle = 0;
    /**
     * Non-null only while a start check is posted and has not yet run; the runnable clears it as
     * its first step.
     */
    private Handler mCheckStartUnityHandler = null;
    private Runnable mCheckStartUnityRunnable = null;
    /**
     * Set by killMe and never cleared, so once teardown begins no new start check is scheduled.
     */
    private boolean mIsKilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        // The crash SDK is set up before super.onCreate and inside its own catch, so a failure
        // there is only logged and the activity is still created.
        try {
            CrashSDKManager.getInstance().init(getApplication(), this.getClass().getCanonicalName(), false, AppInfo.getChannel(), AppInfo.getExternalClientVersion());
        } catch (Throwable t) {
            Log.e(TAG, "onCreate, init GPM, Throwable: " + t.toString());
        }

        super.onCreate(savedInstanceState);

        this.checkThemeAndDismissSystemBar("onCreate");

        DeeplinkPlugin.Init("__DEEP_LINK_TAG_", Utile.isDebug()); //内部id无需修改
        // Init runs only here; later intents call only OnRefresh.
        DeeplinkPlugin.OnRefresh(this);

        AnalyticsSDK.onMainActivityCreate(this, this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // setIntent comes before the refresh calls so that getIntent() returns this new
            // intent, which is also the intent the start-check runnable forwards to
            // MobaGameUnityActivity.
            this.setIntent(intent);

            this.checkThemeAndDismissSystemBar("onNewIntent");

            DeeplinkPlugin.OnRefresh(this);

            AnalyticsSDK.onMainActivityNewIntent(this, intent);
        } catch (Throwable t) {
            Log.e(TAG, "onNewIntent, Throwable: " + t.toString());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Throwable t) {
            Log.e(TAG, "onStart, Throwable: " + t.toString());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            this.checkThemeAndDismissSystemBar("onResume");
        } catch (Throwable t) {
            Log.e(TAG, "onResume, Throwable: " + t.toString());
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Throwable t) {
            Log.e(TAG, "onPause, Throwable: " + t.toString());
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Throwable t) {
            Log.e(TAG, "onStop, Throwable: " + t.toString());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable t) {
            Log.e(TAG, "onDestroy, Throwable: " + t.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);

            // Only focus gain matters: it triggers the hand-off, and losing focus does nothing
            // here.
            if (hasFocus) {
                this.checkThemeAndDismissSystemBar("onWindowFocusChanged");

                this.checkStartUnity("onWindowFocusChanged");
            }
        } catch (Throwable t) {
            Log.e(TAG, "onWindowFocusChanged, Throwable: " + t.toString());
        }
    }

    private int getNewSystemUiVisibility() {
        // Immersive-sticky layout: hides the status and navigation bars, lays content out behind
        // them, and lets a swipe show them briefly before they hide again.
        return View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    private void checkThemeAndDismissSystemBar(String from) {
        try {
            this.setTheme(this.mThemeStyle);
            this.dismissSystemBar(from, true);
        } catch (Throwable t) {
            Log.e(TAG, "checkThemeAndDismissSystemBar, Throwable: " + t.toString());
        }
    }

    private void dismissSystemBar(String from, boolean forceSet) {
        // The immersive flags need API 19, so older devices keep their current system UI.
        if (AndroidUtile.GetAndroidVersionCode() < 19) {
            return;
        }

        try {
            if (from == null) {
                from = "null";
            }

            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "dismissSystemBar, from: " + from + ", forceSet: " + forceSet);
            }

            // With forceSet the flags are first cleared and then always written back, so the view
            // gets a fresh change even when the value already matches; every caller in this class
            // passes true.
            if (forceSet) {
                // 注：先重置为0，再重新设置；
                this.getWindow().getDecorView().setSystemUiVisibility(0);
            }

            int systemUiVisibility = this.getWindow().getDecorView().getSystemUiVisibility();
            final int newSystemUiVisibility = this.getNewSystemUiVisibility();
            if (newSystemUiVisibility != systemUiVisibility || forceSet) {
                this.getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
            }
        } catch (Throwable t) {
            Log.e(TAG, "dismissSystemBar, from: " + from + ", Throwable: " + t.toString());
        }
    }

    private void checkStartUnity(String from) {
        if (from == null) {
            from = "null";
        }

        // A pending runnable means an earlier focus gain already scheduled the check, so repeated
        // focus events inside the 50 ms delay are dropped.
        if (this.mCheckStartUnityHandler != null) {
            Log.d(TAG, "checkStartUnity, from: " + from + ", running...");
            return;
        }

        try {
            if (this.mIsKilled) {
                Log.d(TAG, "checkStartUnity, from: " + from + ", killed...");
                return;
            }

            final Activity mainActivity = this;
            final String origin = from;
            this.mCheckStartUnityRunnable = new Runnable() {
                @Override
                public void run() {
                    // The fields are cleared first so a later focus gain can schedule a new check;
                    // as a result, killMe finds nothing left to cancel on this path.
                    mCheckStartUnityHandler = null;
                    mCheckStartUnityRunnable = null;

                    int tag = AndroidUtile.GetBuddleTag(mainActivity);
                    // A tag of 600 ends the process. Any other value, including 3000, forwards the
                    // current intent to MobaGameUnityActivity with tag 400.
                    if (tag == 600) {
                        Log.w(TAG, "checkStartUnity, from: " + origin + ", tag: MAIN_KILL");
                        killMe();
                    } else {
                        Log.d(TAG, "checkStartUnity, from: " + origin + ", tag: " + (tag == 3000 ? "UNITY_RESTART" : "MAIN_START_UNITY"));
                        finishAndRemoveNoAvailableTasks();
                        AndroidUtile.SendTag2ActivityWithIntent(mainActivity, 400, MobaGameUnityActivity.class, getIntent());
                    }
                }
            };
            // Posting to the main looper with a 50 ms delay lets onWindowFocusChanged return
            // before the hand-off runs.
            this.mCheckStartUnityHandler = new Handler(Looper.getMainLooper());
            this.mCheckStartUnityHandler.postDelayed(this.mCheckStartUnityRunnable, 50);
        } catch (Throwable t) {
            Log.e(TAG, "checkStartUnity, from: " + from + ", Throwable: " + t.toString());
        }
    }

    private void finishAndRemoveNoAvailableTasks() {
        try {
            ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            List<ActivityManager.AppTask> noAvailableAppTasks = null;
            if (appTasks != null) {
                for (ActivityManager.AppTask appTask : appTasks) {
                    // A task counts only when its original activity belongs to this package; tasks
                    // with no origActivity are skipped.
                    if (appTask.getTaskInfo().origActivity != null && appTask.getTaskInfo().origActivity.getPackageName().equals(this.getPackageName())) {
                        if (noAvailableAppTasks == null) {
                            noAvailableAppTasks = new ArrayList<>();
                        }
                        noAvailableAppTasks.add(appTask);
                    }
                }
            }
            if (noAvailableAppTasks != null) {
                // 注: 保留最后那个任务。
                for (int i = 0; i < noAvailableAppTasks.size() - 1; i++) {
                    ActivityManager.AppTask appTask = noAvailableAppTasks.get(i);
                    // Each removal has its own catch, so one failure does not stop the others.
                    try {
                        appTask.finishAndRemoveTask();
                    } catch (Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "finishAndRemoveNoAvailableTasks, finishAndRemoveTask, Throwable: " + t.toString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            try {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTasks, Throwable: " + t.toString());
                }
            } catch(Throwable e) {
                Log.e(TAG, "finishAndRemoveNoAvailableTasks, Throwable: " + e.toString());
            }
        }
    }

    private void killMe() {
        // Set first so that any checkStartUnity call arriving during teardown returns early.
        this.mIsKilled = true;

        try {
            if (this.mCheckStartUnityHandler != null && this.mCheckStartUnityRunnable != null) {
                try {
                    this.mCheckStartUnityHandler.removeCallbacks(this.mCheckStartUnityRunnable);
                } catch (Throwable t) {
                    Log.e(TAG, "killMe, removeCallbacks, Throwable: " + t.toString());
                }
            }
            // 设置进程退出标志
            Intent killIntent = this.getIntent();
            if (killIntent != null) {
                // The intent is marked with -1 under this key before the activity finishes.
                killIntent.putExtra("__ACTIVITY_TAG_", -1);
            }
            int pid = android.os.Process.myPid();
            int tid = android.os.Process.myTid();
            long threadId = Thread.currentThread().getId();
            Log.d(TAG, "killMe, pid: " + pid + ", tid: " + tid + ", threadId: " + threadId);
            // finish and killProcess are guarded separately, so the process is still killed even
            // if finish throws.
            try {
                // 关闭自身
                this.finish();
            } catch (Throwable t) {
                Log.e(TAG, "killMe, finish, Throwable: " + t.toString());
            }
            // 关闭进程
            try {
                android.os.Process.killProcess(pid);
            } catch (Throwable t) {
                Log.e(TAG, "killMe, killProcess, Throwable: " + t.toString());
            }
        } catch (Throwable t) {
            Log.e(TAG, "killMe, Throwable: " + t.toString());
        }
    }
}
