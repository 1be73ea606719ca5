/*
 * Android-side controller for a Unity game, kept as one process-wide singleton. onAppCreate runs
 * the one-time setup of reporting, crash handling, device information and push, and keeps the
 * first activity as the context that later calls use, so it must run before the other callbacks.
 * The activity callbacks record activities by hash, reapply a fullscreen theme and immersive
 * flags, and read deep links and notification extras from each intent. When the launcher activity
 * gains focus, a check delayed by 50 ms reads a tag from it. Depending on the tag, it either
 * starts the Unity activity after removing extra tasks, or finishes every activity and kills the
 * process.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainContext {

    private static MainContext instance = null;

    private static final String TAG = "MainContext";

    /**
     * Theme resource id, set in onAppCreate; until then it stays 0, and that 0 is what setTheme
     * receives on every check.
     */
    private int mThemeStyle = 0;


    /**
     * Static, and only overwritten when an intent carries a data URI, so an intent without one
     * leaves the previous URL in place.
     */
    private static String mDeepLinkUrl = "";

    /**
     * Logs only in debug builds and only for a non-empty URL; null is stored as given and turned
     * into "" by getDeepLinkUrl.
     */
    public void setmDeepLinkUrl(String url) {
        if (null != url && !url.isEmpty() && Utile.isDebug()) {
            Utile.LogDebug("AdjustHelper", "MobaGameMainActivityWithExtractor, SetDeepLinkUrl: " + url);
        }
        mDeepLinkUrl = url;
    }

    public String getDeepLinkUrl() {
        return null == mDeepLinkUrl ? "" : mDeepLinkUrl;
    }

    /**
     * The lock is only taken while no instance exists; the second null check stops two threads
     * that both passed the first check from each creating one.
     */
    public static MainContext getInstance() {
        if (instance == null) {
            synchronized (MainContext.class) {
                if (instance == null) {
                    instance = new MainContext();
                }
            }
        }
        return instance;
    }

    private MainContext() {}

    private Activity keepActivity = null;

    /**
     * The appRunning guard makes only the first call take effect, so keepActivity stays the first
     * activity passed in. Each SDK step has its own try block, so one failing initializer does not
     * skip the ones after it.
     */
    public void onAppCreate(Activity act) {
        if (appRunning) {
            return;
        }

        appRunning = true;
        Log.d(TAG, "onAppCreate");

        keepActivity = act;

        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        ActivityInstanceManager.SetupEnvironment(act);
        AppInfo.InitActivity(act, false);
        AppInfo.setExtractAll(false);
        DeviceInformationSettingsImpl.init(act.getApplicationContext());
        // On Android 15 and later, the system page size is sent through the error-report channel
        // as a text value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            SDKReportClient.SendError("pageSize" + Os.sysconf(OsConstants._SC_PAGE_SIZE));
        }

        try {
            AndroidUtile.initGPM(act.getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
        } catch (Throwable e) {
            Log.e(TAG, "onAppCreate, init GPM, Throwable: " + e.toString());
        }

        try {
            boolean isDebug = AppInfo.isDebugMode();
            ExceptionHandlerManager.SetDebug(isDebug);

            ExceptionHandlerManager.Install(act);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate, init ExceptionHandler, Throwable: " + e.toString());
        }

        try {
            DeviceInformation.Init(act, false);
            DeviceInformation.FatchWifiStateInfo(act);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate, init DeviceInformation, Throwable: " + e.toString());
        }

        try {
            SDKReportClient.Init(act, false);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate, init SDKReportClient, Throwable: " + e.toString());
        }

        PushNotification.getInstance().init(act);
    }

    /**
     * Kept in creation order, so the last element is the most recently created activity; killMe
     * relies on this.
     */
    private List<WeakReference<Activity>> actList = new LinkedList<>();
    /**
     * Keyed by identity hash so that an activity seen again can find its old reference and remove
     * it from actList.
     */
    private Map<Integer, WeakReference<Activity>> actMaps = new HashMap<>();

    public void onActivityCreate(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivityCreate, Activity:" + activity.hashCode());
        WeakReference<Activity> ref = new WeakReference<>(activity);
        int key = activity.hashCode();
        // A repeated hash drops the old list entry before the new one is appended, so each key
        // appears in the list once, at the end.
        if (actMaps.containsKey(key)) {
            WeakReference<Activity> old = actMaps.get(key);
            actList.remove(old);
        }
        actMaps.put(key, ref);
        actList.add(ref);
		
		// Passes the first activity, not the one being created.
		Utile.checkAppReplacingState(keepActivity, true);

        checkThemeAndDismissSystemBar(activity, "onCreate");

        ParseDeeplink(activity);
    }

    protected void onNewIntent(Activity act, Intent intent) {
        try {
            Log.d(TAG, "onNewIntent " + act.hashCode());
            // Replaces the stored intent so that ParseDeeplink reads the new launch data, not the
            // original intent.
            act.setIntent(intent);

            checkThemeAndDismissSystemBar(act, "onNewIntent");

            ParseDeeplink(act);
        } catch (Throwable e) {
            String error = "onNewIntent, Throwable: " + e.toString();
            Log.e(TAG, error);
            SDKReportClient.SendError(error);
        }
    }

    protected void onResume(Activity act) {
        try {
            checkThemeAndDismissSystemBar(act, "onResume");
        } catch (Throwable e) {
            String error = "onResume, Throwable: " + e.toString();
            Log.e(TAG, error);
            SDKReportClient.SendError(error);
        }
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        // Losing focus does nothing; gaining focus is also the only trigger for the Unity start
        // check.
        if (hasFocus) {
            try {
                checkThemeAndDismissSystemBar(activity, "onWindowFocusChanged");

                checkStartUnity(activity, "onWindowFocusChanged");
            } catch (Throwable e) {
                String error = "onWindowFocusChanged, Throwable: " + e.toString();
                Log.e(TAG, error);
                SDKReportClient.SendError(error);
            }
        }
    }

    private int getNewSystemUiVisibility() {

        // Hides the status and navigation bars in sticky immersive mode and lays content out
        // behind them.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Runs from onCreate, onNewIntent, onResume and on gaining focus, because the system can
     * restore the bars after any of these.
     */
    private void checkThemeAndDismissSystemBar(Activity activity, String from) {
        try {
            activity.setTheme(mThemeStyle);
            dismissSystemBar(activity, from, true);
        } catch (Throwable e) {
            Log.e(TAG, "checkThemeAndDismissSystemBar, Throwable: " + e.toString());
        }
    }

    /**
     * With isForceSet, the flags are first reset to 0 and then read back, so the equality test
     * cannot cause an early return and the flags are always written. Only a call with isForceSet
     * false skips the write when the flags already match. Every caller here passes true.
     */
    private void dismissSystemBar(Activity activity, String from, boolean isForceSet) {
        // Immersive flags need KitKat; older versions return without doing anything.
        if (AndroidUtile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT) {
            return;
        }

        try {
            if (from == null) {
                from = "null";
            }

            boolean isDebug = AppInfo.isDebugMode();
            if (isDebug) {
                Log.d(TAG, "dismissSystemBar, from: " + from + ", forceSet: " + isForceSet);
            }

            if (isForceSet) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }

            int oldVisibilityFlag = activity.getWindow().getDecorView().getSystemUiVisibility();

            int newVisibilityFlag = getNewSystemUiVisibility();

			if (newVisibilityFlag == oldVisibilityFlag) {
				if (!isForceSet) {
					return;
				}
			}

            activity.getWindow().getDecorView().setSystemUiVisibility(newVisibilityFlag);
        } catch (Throwable e) {
            Log.e(TAG, "dismissSystemBar, from: " + from + ", Throwable: " + e.toString());
        }
    }

    /**
     * A non-null handler marks a check that is still pending; the runnable clears it when it runs,
     * so a later focus event can schedule another check.
     */
    private Handler mCheckStartUnityHandler = null;
    private Runnable mCheckStartUnityRunnable = null;
    /**
     * Set only by killMe, after which no further start check is scheduled.
     */
    private boolean mIsKilled = false;

    private void checkStartUnity(Activity activity, final String from) {
        if (mCheckStartUnityHandler != null) {
            Log.d(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) + ", running...");
            return;
        }

        try {
            // A different activity class throws ClassCastException here; the catch below logs and
            // reports it, and nothing is scheduled.
            final MobaGameMainActivityWithExtractor mainActivity = (MobaGameMainActivityWithExtractor) activity;

            if (mIsKilled) {
                Log.d(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) + ", killed...");
                return;
            }

            mCheckStartUnityRunnable = new Runnable() {
                public void run() {
                    // Clears the pending markers before acting, so this run never blocks a later
                    // scheduling.
                    mCheckStartUnityHandler = null;
                    mCheckStartUnityRunnable = null;
                    int tag = AndroidUtile.GetBuddleTag(mainActivity);

                    // MAIN_KILL (600) tears the app down. Any other tag, including UNITY_RESTART
                    // (3000), removes extra tasks and then forwards MAIN_START_UNITY (400) with
                    // the main activity's intent to the Unity activity.
                    if (tag == MobaGameActivityTags.MAIN_KILL) {
                        Log.w(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) +
                                ", tag: MAIN_KILL");

                        killMe();
                    } else {
                        Log.d(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) +
                                ", tag: " + (tag == MobaGameActivityTags.UNITY_RESTART ? "UNITY_RESTART" : "MAIN_START_UNITY"));

                        finishAndRemoveNoAvailableTasks();

                        AndroidUtile.SendTag2ActivityWithIntent(mainActivity, MobaGameActivityTags.MAIN_START_UNITY, MobaGameUnityActivity.class, mainActivity.getIntent());
                    }
                }
            };
            mCheckStartUnityHandler = new Handler(Looper.getMainLooper());
            // Posted on the main looper with a 50 ms delay; repeated focus events during that
            // window return early at the handler check above.
            mCheckStartUnityHandler.postDelayed(mCheckStartUnityRunnable, 50);
        } catch (Throwable e) {
            String error = "checkStartUnity, from: " + (from == null ? "null" : from) +
                    ", Throwable: " + e.toString();
            Log.e(TAG, error);
            SDKReportClient.SendError(error);
        }
    }

    @SuppressLint("NewApi")
    private void finishAndRemoveNoAvailableTasks() {
        try {
            ActivityManager act = (ActivityManager) keepActivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = act.getAppTasks();
            List<ActivityManager.AppTask> validTasks = null;

            if (tasks != null) {
                for (ActivityManager.AppTask task : tasks) {
                    // Tasks without an original activity are skipped; only tasks started from this
                    // package's own activities are counted.
                    if (task.getTaskInfo().origActivity != null) {
                        if (task.getTaskInfo().origActivity.getPackageName().equals(keepActivity.getPackageName())) {
                            if (validTasks == null) {
                                validTasks = new ArrayList<>();
                            }

                            validTasks.add(task);
                        }
                    }
                }
            }

            // Keep only the last task of this package, finish the others
            if (validTasks != null) {
                // With three matching tasks, i runs over 0 and 1, and index 2 survives; with one
                // or none, the loop body never runs.
                for (int i = 0; i < validTasks.size() - 1; i++) {
                    try {
                        validTasks.get(i).finishAndRemoveTask();
                    } catch (Throwable e) {
                        // A task that fails to finish does not stop the others; the failure is
                        // logged only in debug mode.
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "finishAndRemoveNoAvailableTasks, finishAndRemoveTask, Throwable: " + e.toString());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            try {
                // Outer failures are only logged in debug mode and are reported only if the debug
                // check itself throws.
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTasks, Throwable: " + e.toString());
                }
            } catch (Throwable e1) {
                String error = "finishAndRemoveNoAvailableTasks, Throwable: " + e1.toString();
                Log.e(TAG, error);
                SDKReportClient.SendError(error);
            }
        }
    }

    /**
     * The order matters: set the flag, cancel any pending check, tag the newest activity if it is
     * finishing, wait for a running report, finish every live activity, clear both collections,
     * then kill this process.
     */
    private void killMe() {
        mIsKilled = true;

        try {
            try {
                // When called from the scheduled runnable, both fields were already cleared, so
                // nothing is removed in that path.
                if (null != mCheckStartUnityHandler) {
                    if (null != mCheckStartUnityRunnable) {
                        mCheckStartUnityHandler.removeCallbacks(mCheckStartUnityRunnable);
                    }
                }
            } catch (Throwable e) {
                String error = "killMe, removeCallbacks, Throwable: " + e.toString();
                Log.e(TAG, error);
                SDKReportClient.SendError(error);
            }

            int count = actList.size();
            if (count > 0) {
                try {
                    Activity activity = null;
                    WeakReference<Activity> ref = actList.get(count - 1);
                    if (null != ref) {
                        activity = ref.get();
                    }

                    // Only the most recently created activity is checked, and only if it is
                    // already finishing; its intent gets the tag extra set to -1.
                    if (null != activity && activity.isFinishing()) {
                        Intent intent = activity.getIntent();
                        if (null != intent) {
                            Log.d(TAG, "killMe, set Utile.ACTIVITY_TAG, Act:" + activity.hashCode());
                            intent.putExtra("__ACTIVITY_TAG_", -1);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "killMe, set Utile.ACTIVITY_TAG, Exception:" + e.toString());
                }
            }

            // Waits for a report that is still being sent before the process is killed below.
            checkReport("killMe");

            int pid = android.os.Process.myPid();
            int tid = android.os.Process.myTid();
            long threadId = Thread.currentThread().getId();
            Log.d(TAG, "killMe, pid: " + pid + ", tid: " + tid + ", threadId: " + threadId);

            try {
                // Activities that were collected or are already finishing are skipped.
                for (WeakReference<Activity> ref : actList) {
                    Activity activity = null;
                    if (null != ref) {
                        activity = ref.get();
                    }

                    if (null != activity && !activity.isFinishing()) {
                        Log.d(TAG, "killMe, Act:" + activity.hashCode() + " finish");
                        activity.finish();
                    }
                }

                actList.clear();
                actMaps.clear();
            } catch (Throwable e) {
                Log.e(TAG, "killMe, finish, Throwable: " + e.toString());
            }

            try {
                // Kills this app's own process only; the code after this call is not expected to
                // run.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable e) {
                Log.e(TAG, "killMe, killProcess, Throwable: " + e.toString());
            }
        } catch (Throwable e) {
            String error = "killMe, Throwable: " + e.toString();
            Log.e(TAG, error);
            SDKReportClient.SendError(error);
        }
    }

    /**
     * Blocks the calling thread; from the start-check path, that thread is the main looper's.
     */
    private void checkReport(String from) {
        if (from == null) {
            from = "null";
        }

        try {
            long start = SystemClock.elapsedRealtime();
            if (SDKCommonReport.IsRunning()) {
                Log.w(TAG, "checkReport: " + from + ". SDKCommonReport is running...");
            }

            // Wait up to about one second for the running report to finish
            while (SDKCommonReport.IsRunning()) {
                try {
                    // Polls every 50 ms, and an interrupted sleep is ignored. The loop ends on the
                    // first poll where at least 1000 ms have passed, about twenty polls; cost /
                    // 1000 then prints 1.
                    Thread.sleep(50);
                } catch (Throwable e) {
                    //
                }

                long cost = SystemClock.elapsedRealtime() - start;
                if (cost >= 1000) {
                    Log.w(TAG, "checkReport: " + from + ". Has been waiting for " + (cost / 1000) + " seconds, there may be a network error!");
                    break;
                }
            }
        } catch (Throwable e) {
            String error = "checkReport, from: " + from + ", Throwable: " + e.toString();
            Log.e(TAG, error);
            SDKReportClient.SendError(error);
        }
    }

    /**
     * Set once in onAppCreate and never reset in this class.
     */
    private boolean appRunning = false;

    /**
     * Null context or empty extras do nothing. Otherwise, after 2000 ms on the main looper, an
     * explicit broadcast with the action built from the package name plus ".mnch" is sent to the
     * notification click handler class, carrying the extras string.
     */
    private void sendNotificationClickEvent(String extras) {
        if (keepActivity == null)
            return;
        if (TextUtils.isEmpty(extras))
            return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String pkgName = keepActivity.getPackageName();
                    Intent broadcast = new Intent(pkgName + ".mnch");
                    broadcast.putExtra("m_click_action", extras);
                    broadcast.setClassName(pkgName, MNotification.MNotificationClickHandler.class.getName());
                    keepActivity.sendBroadcast(broadcast);
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "sendNotificationClickEvent, Exception:" + e.toString());
                    }
                }
            }
        }, 2000);
    }

    /**
     * Clears the launch-from-app flag first, so a stale value from an earlier intent never
     * survives. Then it handles, in order: the data URI, a direct click action (which returns
     * early), the notification receiver bundle, and finally all extras as JSON.
     */
    private void ParseDeeplink(Activity activity) {
        clearLaunchFromAppState();
        try {
            Intent intent = activity.getIntent();
            if (null == intent) {
                return;
            }

            Uri uri = intent.getData();
            if (null != uri) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "ParseDeeplink, getData: " + uri.toString());
                }
                setmDeepLinkUrl(uri.toString());
                checkLaunchFromApp(uri.toString());
            }

            // A direct click action skips the push report, the extras map and the launch extras
            // below.
            if (intent.hasExtra("m_click_action")) {
                sendNotificationClickEvent(intent.getStringExtra("m_click_action"));
                return;
            }

            String extrasJson = "";
            Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
            if (null != bundle) {
                String name = bundle.getString("name", "");
                String end_time = bundle.getString("end_time", "");
                String test_id = bundle.getString("test_id", "");
                String usr_label = bundle.getString("usr_label", "");
                if (AppInfo.isDebugMode()) {
                    Log.d("NotificationClickReceiver", "MainContext, ParseDeeplink, hasExtra, name: " +
                            name + ", test_id:" + test_id +
                            ", end_time:" + end_time +
                            ", usr_label:" + usr_label);
                }

                // The bundle's name is stored as the launch notification and reported along with
                // its test id, end time and user label.
                PushNotification.getInstance().setLaunchNotification(name);
                PushNotification.PushReporter.report(keepActivity, name, "|0|0|0|1|0|",
                        test_id, "1", end_time, usr_label);
            }

            Bundle extras = intent.getExtras();
            if (null != extras) {
                Set<String> keys = extras.keySet();
                if (null != keys && keys.size() > 0) {
                    Map<String, String> map = new HashMap<>();
                    for (String key : keys) {
                        try {
                            // A key whose value is null throws on toString; the catch skips just
                            // that key.
                            String value = extras.get(key).toString();
                            map.put(key, value);
                            if (AppInfo.isDebugMode()) {
                                Log.d(TAG, "ParseDeeplink, getExtras, key: " + key + ", value: " + value);
                            }
                        } catch (Throwable e) {
                            if (AppInfo.isDebugMode()) {
                                Log.e(TAG, "ParseDeeplink, getExtras, Throwable: " + e.toString());
                            }
                        }
                    }

                    // Only a task id triggers the deep-link step report with step 11, with an
                    // empty string in the third argument and defaulted video and push ids.
                    if (extras.containsKey("taskid")) {
                        SDKReportManager.getInstance().reportDeeplinkStep(keepActivity,
                                11,
                                "", extras.getString("vid", ""),
                                extras.getString("taskid"),
                                extras.getString("pushid", ""));
                    }

                    if (extras.containsKey("gcm.n.analytics_data")) {
                        Bundle google_c_a_m_l = (Bundle) extras.get("gcm.n.analytics_data");
                        if (google_c_a_m_l.containsKey("google.c.a.m_l")) {
                            // Copies this one entry from the nested analytics bundle into the flat
                            // map, so it appears in the JSON as its own string value.
                            map.put("google.c.a.m_l", google_c_a_m_l.getString("google.c.a.m_l"));
                        }
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(map);
                        extrasJson = jsonObject.toString();
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "ParseDeeplink, getExtras, JSONObject Throwable: " + e.toString());
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(extrasJson)) {
                // When the receiver bundle was present, its key is in the map and so in the JSON
                // text, so notification-bundle launches never set launch extras.
                if (!extrasJson.contains("NotificationClickReceiver")) {
                    PushNotification.getInstance().setLaunchExtras(extrasJson);
                }
            }
        } catch (Throwable e) {
            String error = "ParseDeeplink, Throwable: " + e.toString();
            Log.e(TAG, error);
            SDKReportClient.SendError(error);
        }
    }

    void clearLaunchFromAppState() {
        // Removes the flag only when it is present.
        if (!UnityPlayerPrefs.contains(keepActivity, "__is_launch_from_mcgg__")) {
            return;
        }
        UnityPlayerPrefs.remove(keepActivity, "__is_launch_from_mcgg__");
    }

    void checkLaunchFromApp(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The flag is set to 1 only when the URL contains the marker text; otherwise it stays
        // cleared from the start of ParseDeeplink.
        if (url.contains("LinkToMLBB")) {
            UnityPlayerPrefs.setInt(keepActivity, "__is_launch_from_mcgg__", 1);
        }
    }
}
