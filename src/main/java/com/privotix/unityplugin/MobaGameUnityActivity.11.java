/*
 * Hosts the Unity player and holds the game view back until two things have happened: the splash
 * video has finished and C# has reported that UI preloading is done. Static entry points called
 * from C# and native login reach the single live instance through mStaticActivity, and most of
 * them return a neutral value when it is null. Whichever of the two completion signals arrives
 * last calls checkShowGame, which then reports the step, tears down the splash views and finishes
 * the login logic. Cold-start step names from C# and the engine are turned into integer codes by
 * GetColdStartStep, and the two report methods branch on those codes to log and report login
 * steps. A message handler receives a library-copy result and passes it back to the activity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.VideoView;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.login.LoginMgr;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.splashvideo.ISplashVideoHost;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback
{
    private static native int NativeSetupIL2CPP();

    private ImageView mSplashVideoImageView;
    private VideoView mSplashVideoView;
    private ViewGroup mViewContainer;
    private ISplashVideo mSplashVideo;
    private String mPersistentAssetsDataPath;
    /**
     * Set from a static C# entry point and read by checkShowGame and the splash host; being
     * atomic, every reader sees the same value without extra locking.
     */
    private AtomicBoolean mIsUIPreLoadingFinished;
    private boolean mUseNativeLoginMainCtrl;
    private boolean mUseNativeLoginCopyLoadSO;

    private boolean mIsUnityPlayerPreEngine;
    private boolean mIsUnityPlayerSupportLazyLogic;
    private boolean mIsEngineNeedLoadLibLogic;

    private String mUnityMemoryAllocatorType;

    /**
     * The one instance that every static entry point acts on; most of them return early, or return
     * a default, while it is null.
     */
    private static MobaGameUnityActivity mStaticActivity;

    private long mCreateBeginTime;
    /**
     * Static, so the same listener list is handed to the splash host no matter which instance
     * asks.
     */
    private static List<GameActivityEventListener> mActivityEventListener;
    /**
     * Filled in by LogicCopyHandler from the message object before onLogicCopyFinished is called.
     */
    private CopySOResult cpSo2AppLib;
    /**
     * Baseline for the elapsed time put at the front of the code 10 and code 14 diagnostic string
     * in ReportColdStartForUnityEngine.
     */
    private long mLogicLoadedTimeMS;

    /**
     * Marks UI preloading as done and tries to show the game; a second call returns at the flag
     * check, so this path triggers checkShowGame at most once.
     */
    public static void StopSplashScreenFromCSharp()
    {
        if (null == mStaticActivity)
            return;

        if (mStaticActivity.mIsUIPreLoadingFinished.get())
            return;

        if (AppInfo.isDebugMode())
        {
            Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, CSharp, StopSplashScreenFromCSharp");
        }

        mStaticActivity.mIsUIPreLoadingFinished.set(true);
        // If the splash video is still playing, checkShowGame returns early, and the video's
        // finish callback through the splash host calls it again later.
        mStaticActivity.checkShowGame("onUIPreLoadingFinished");
    }

    public static boolean IsSplashVedioPlaying()
    {
        if (null == mStaticActivity)
            return false;

        return mStaticActivity.mSplashVideo.IsSplashVideoPlaying();
    }

    /**
     * The callback names only appear in the debug log; the result is returned directly, and no
     * callback is made from here.
     */
    public static boolean GetSplashVideoFinished(String callbackObjectName, String callbackFunction)
    {
        // With no activity this reports the video as finished, so a caller polling for completion
        // does not wait forever.
        if (null == mStaticActivity)
            return true;

        boolean isSplashVideoFinished = mStaticActivity.mSplashVideo.IsSplashVideoFinished();

        if (AppInfo.isDebugMode())
        {
            String objectName = (null == callbackObjectName) ? "null" : callbackObjectName;
            String functionName = (null == callbackFunction) ? "null" : callbackFunction;

            Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, CSharp, GetSplashVideoFinished: " + String.valueOf(isSplashVideoFinished) + ", callbackObjectName: " + objectName + ", callbackFunction: " + functionName);
        }

        return isSplashVideoFinished;
    }

    public static boolean GetIsSplashVideoFinished()
    {
        if (null == mStaticActivity)
            return true;

        // Despite its name, this variable holds the finished state, not the playing state.
        boolean isSplashVedioPlaying = mStaticActivity.mSplashVideo.IsSplashVideoFinished();

        if (AppInfo.isDebugMode())
            Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, CSharp, GetSplashVideoFinished: " + String.valueOf(isSplashVedioPlaying));

        return isSplashVedioPlaying;
    }

    /**
     * Passes all four strings unchanged to the splash video; with no activity the request is
     * logged and dropped.
     */
    public static void PlaySplashVideo(String localPath, String storageRelPath,String videoStartTime, String videoStartTimeRel)
    {
        if (null == mStaticActivity)
        {
            Log.w("MobaGameUnityActivity", "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, unityActivity is null");
            return;
        }

        mStaticActivity.mSplashVideo.playSplashVideo(localPath, storageRelPath,videoStartTime, videoStartTimeRel);
    }

    /**
     * Both conditions must hold, and they are checked video first, then UI. For example, if the
     * video ends at 3 s while the UI is not ready, the call from the video callback stops at the
     * UI check; when C# sets the flag at 5 s, its call gets through to showGame.
     */
    private void checkShowGame(String from)
    {
        if (null == from)
            from = "null";

        if (!this.mSplashVideo.IsSplashVideoFinished())
        {
            if (AppInfo.isDebugMode())
                Log.w("MobaGameUnityActivity", "checkShowGame, from: " + from + ", splash video playing...");

            return;
        }

        if (!this.mIsUIPreLoadingFinished.get())
        {
            if (AppInfo.isDebugMode())
                Log.w("MobaGameUnityActivity", "checkShowGame, from: " + from + ", UI loading...");

            return;
        }

        if (AppInfo.isDebugMode())
            Log.d("MobaGameUnityActivity", "checkShowGame, from: " + from);

        showGame(from);
    }

    /**
     * Reports the show-game main step and mini step, removes the splash logo, destroys the splash
     * video, then tells the login logic it has finished. Anything thrown by onFinish is logged and
     * not rethrown, so the splash views are already gone even when that call fails.
     */
    private void showGame(String from)
    {
        if (null == from)
            from = "null";

        if (AppInfo.isDebugMode())
        {
            String log = "UnityPlayer, showGame, from: " + from
                    + ", newcoldstart_pre_engine: " + this.mIsUnityPlayerSupportLazyLogic
                    + ", elapsedTimeMS: " + (SystemClock.elapsedRealtime() - this.mCreateBeginTime);
            Log.d("MobaGameUnityActivity", log);
        }

        client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kShowGame);
        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kShowGame, client_loginv2_data.ministep.kShowGame);

        this.removeSplashLogoView(from);
        this.mSplashVideo.destroy();

        try
        {

            LoginMgr.getLogic().onFinish();

        }
        catch (Throwable e)
        {
            String msg = "UnityPlayer, showGame, from: " + from + ", Throwable: " + e.toString();
            Log.e("MobaGameUnityActivity", msg);
        }
    }

    /**
     * Reads a preference and, when reset is true and the result is not the defValue instance,
     * writes defValue back, so the stored value is returned once and then consumed.
     */
    private String getAndResetSharedPreferences(String key, String defValue, boolean reset)
    {
        String value = Utile.GetSharedPreferences(this, key, defValue);

        if ((value != defValue) && (reset))
            Utile.SetSharedPreferences(this, key, defValue);

        return value;
    }

    /**
     * Lets native login tear down the splash video directly; this call does not check the UI
     * preload flag.
     */
    public static void HideSplashVideoFromNativeLogin() {
        if (mStaticActivity == null) {
            android.util.Log.e("MobaGameUnityActivity", "HideSplashVideoFromNativeLogin, Static Activity is null");
            return;
        }

        mStaticActivity.mSplashVideo.destroy();

    }

    /**
     * Adapter through which the splash video component reads the activity's container, asset path
     * and flags. Its finish callback goes into checkShowGame with an "onSplashVideoFinished-"
     * prefix so the source appears in logs. The two setters store the views the component creates
     * back into this activity's fields.
     */
    private ISplashVideoHost createSplashVideoHost()
    {
        return new ISplashVideoHost()
        {
            public Activity getActivity()
            {
                return MobaGameUnityActivity.this;
            }

            public ViewGroup getViewContainer() {    return MobaGameUnityActivity.this.mViewContainer; }

            public String getPersistentAssetsDataPath() {    return MobaGameUnityActivity.this.mPersistentAssetsDataPath; }

            public boolean isUIPreLoadingFinished() {    return MobaGameUnityActivity.this.mIsUIPreLoadingFinished.get(); }

            public boolean isUseNativeLoginMainCtrl() {  return MobaGameUnityActivity.this.mUseNativeLoginMainCtrl; }

            public void onSplashVideoFinishedCallback(String from) {   MobaGameUnityActivity.this.checkShowGame("onSplashVideoFinished-" + from); }

            public List<GameActivityEventListener> getActivityEventListeners() { return MobaGameUnityActivity.mActivityEventListener; }

            public void setSplashVideoView(VideoView view) { MobaGameUnityActivity.this.mSplashVideoView = view; }

            public void setSplashVideoImageView(ImageView view) { MobaGameUnityActivity.this.mSplashVideoImageView = view; }
        };
    }

    private int getNewSystemUiVisibility()
    {
        return 5894;
    }

    /**
     * Works only on API 30 and above; on older versions it does nothing. It reads UnityPlayer's
     * private mGlView field by reflection to reach the render surface, and any reflection or
     * surface failure is caught and logged.
     */
    public void setFrameRate(float frame)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= 30)
            {
                Field field = UnityPlayer.class.getDeclaredField("mGlView");
                field.setAccessible(true);
                SurfaceView surfaceView = (SurfaceView)field.get(this.mUnityPlayer);
                Surface surface = ((null != surfaceView) ? surfaceView.getHolder().getSurface() : null);

                // Non-positive rates are sent as 0: for example, -1 gives setFrameRate(0, 0),
                // while 60 gives setFrameRate(60, 0).
                if (frame <= 0.0F)
                    surface.setFrameRate(0.0F, 0);
                else
                    surface.setFrameRate(frame, 0);
            }
        }
        catch (Throwable e)
        {
            String msg = "setFrameRate, Throwable: " + e.toString();
            Log.e("MobaGameUnityActivity", msg);
        }
    }

    public static void SetDebug(boolean debugable)
    {
    }

    /**
     * Step may carry a second part after a comma; only the first part is used to look up the code.
     * For example, "UnityPlayer-NativeRenderFirstFrameStart,x" gives the name
     * "UnityPlayer-NativeRenderFirstFrameStart", which maps to code 10.
     */
    public static void ReportColdStartForUnityEngine(String Step)
    {
        try {
            if ((mStaticActivity == null) || (TextUtils.isEmpty(Step)))
                return;
            String StartOrFinish = "";
            String Name = Step;
            if (Step.contains(",")) {
                String[] stepInfos = Step.split(",");
                if (stepInfos.length >= 1) {
                    Name = stepInfos[0];
                }
                if (stepInfos.length >= 2) {
                    StartOrFinish = stepInfos[1];
                }
            }

            int ColdStartStep = 0;
            ColdStartStep = GetColdStartStep(Name);

            // The render first-frame codes build a comma-joined line: milliseconds since
            // mLogicLoadedTimeMS, the pre-engine and lazy-logic flags as 1/0, the scripting
            // backend, the repack IL2CPP version, the allocator type, the SO-split flag and the
            // two native login flags, for example "812,1,0,...". The line goes to both the debug
            // log and unity2017_launch_log before the mini step is reported.
            if (ColdStartStep == 10 || ColdStartStep == 14) {
                String coldstart_time_display = String.valueOf(SystemClock.elapsedRealtime() - mStaticActivity.mLogicLoadedTimeMS);
                coldstart_time_display += "," + (mStaticActivity.mIsUnityPlayerPreEngine ? 1 : 0);
                coldstart_time_display += "," + (mStaticActivity.mIsUnityPlayerSupportLazyLogic ? 1 : 0);
                coldstart_time_display += "," + UnityConfig.getScriptingBackend(mStaticActivity);
                coldstart_time_display += "," + UnityConfig.getRepackIL2CPPVersion(mStaticActivity, !mStaticActivity.mIsEngineNeedLoadLibLogic);
                coldstart_time_display += "," + mStaticActivity.mUnityMemoryAllocatorType;
                coldstart_time_display += "," + (AppInfo.isSOSplit() ? 1 : 0);
                coldstart_time_display += "," + (mStaticActivity.mUseNativeLoginMainCtrl ? 1 : 0);
                coldstart_time_display += "," + (mStaticActivity.mUseNativeLoginCopyLoadSO ? 1 : 0);
                String log = "ReportColdStartForUnityEngine: " + ((Step == null) ? "null" : Step)
                        + ", newcoldstart_pre_engine: " + mStaticActivity.mIsUnityPlayerSupportLazyLogic
                        + ", elapsedTimeMS: " + coldstart_time_display;
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", log);
                }
                unity2017_launch_log.report("MobaGameUnityActivity", log);
                if (ColdStartStep == 10)
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kEngineNativeRenderFirstFrameStart);
                else if (ColdStartStep == 14)
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kEngineNativeRenderFirstFrameEnd);

                // Returning here keeps codes 10 and 14 out of the plain logging path below.
                return;
            }

            // All other codes only log; codes 8, 11, 12 and 13 also report their matching engine
            // mini step, and an unknown name (code 0) reports nothing.
            String log = "ReportColdStartForUnityEngine: " + ((Step == null) ? "null" : Step);
            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", log);
            }
            if (ColdStartStep == 8)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kEngineIL2CPPSetDataDirV2);
            else if (ColdStartStep == 11)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kEngineIL2CPPSetDataDir);
            else if (ColdStartStep == 12)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kEngineIL2CPPInit);
            else if (ColdStartStep == 13)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kEngineIL2CPPSetConfig);
        }
        catch (Throwable e)
        {
            String msg = "ReportColdStartForUnityEngine, Throwable: " + e.toString();
            Log.e("MobaGameUnityActivity", msg);
        }
    }

    /**
     * Handles C# steps. "C#-SplashScreenLoadNextLevel" is ignored before anything else. Code 15
     * opens the C# main step as well as its mini step, while codes 16 to 20 report only a mini
     * step under that main step.
     */
    public static void ReportColdStartForUnity(String Step)
    {
        try
        {
            if (Step.equals("C#-SplashScreenLoadNextLevel"))
                return;

            if (null == mStaticActivity)
                return;

            int ColdStartStep = GetColdStartStep(Step);

            String log = "ReportColdStartForUnity: " + ((Step == null) ? "null" : Step);
            if (AppInfo.isDebugMode())
            {
                Log.d("MobaGameUnityActivity", log);
            }

            if (ColdStartStep == 15)
            {
                client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart);
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart, client_loginv2_data.ministep.kCSharpSplashScreen);
            }
            else if (ColdStartStep == 16)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart, client_loginv2_data.ministep.kCSharpGameEntry);
            else if (ColdStartStep == 17)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart, client_loginv2_data.ministep.kCSharpGameStart);
            else if (ColdStartStep == 18)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart, client_loginv2_data.ministep.kCSharpGameMain);
            else if (ColdStartStep == 19)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart, client_loginv2_data.ministep.kCSharpGameInit);
            else if (ColdStartStep == 20)
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCSharpStart, client_loginv2_data.ministep.kCSharpLStep_GameInitStart);
        }
        catch (Throwable e)
        {
            String msg = "ReportColdStartForUnity, Throwable: " + e.toString();
            Log.e("MobaGameUnityActivity", msg);
        }
    }

    /**
     * Maps a known step name to its code and returns 0 for any other name. The lookup is not free
     * of side effects: "C#-LStep_GameInitStart" also calls SaveElapsedTime, whichever report
     * method passes it in.
     */
    private static int GetColdStartStep(String Step)
    {
        int step = 0;
        switch (Step)
        {
//moba logic
            case "C#-SplashScreenStart":
                step = 15;
                break;
            case "C#-GameEntryStart":
                step = 16;
                break;
            case "C#-GameStartStartUp":
                step = 17;
                break;
            case "C#-GameMainStart":
                step = 18;
                break;
            case "C#-GameInitInit":
                step = 19;
                break;
            case "C#-LStep_GameInitStart":
                step = 20;
                MobaGameUnityActivity.SaveElapsedTime();
                break;
//engine
            case "Engine-il2cpp_set_data_dir_v2":
                step = 8;
                break;
            case "UnityPlayer-NativeRenderFirstFrameStart":
                step = 10;
                break;
            case "UnityPlayer-NativeRenderFirstFrameEnd":
                step = 14;
                break;
            case "Engine-il2cpp_set_data_dir":
                step = 11;
                break;
            case "Engine-il2cpp_init":
                step = 12;
                break;
            case "Engine-il2cpp_set_config":
                step = 13;
                break;
        }
        return step;
    }

    /**
     * Stores the time since AppInfo.getAppBeginTime, measured with elapsedRealtime, under a fixed
     * preferences key. For example, a clock of 15000 ms with a begin time of 9000 ms stores 6000.
     * commit writes synchronously, so the value is on disk before the method moves on.
     */
    static void SaveElapsedTime()
    {
        if (MobaGameUnityActivity.mStaticActivity == null) {
            Log.e("MobaGameUnityActivity", "[ColdStart], SaveElapsedTime, activity is null");
            return;
        }

        long elapsedTime = SystemClock.elapsedRealtime();
        long appStartTime = AppInfo.getAppBeginTime();

        elapsedTime = elapsedTime - appStartTime;

        try
        {
            SharedPreferences.Editor editor = AppInfo.getSharedPrefs(MobaGameUnityActivity.mStaticActivity).edit();
            editor.putLong("__ColdStartAppElapsedTime__", elapsedTime);
            editor.commit();

            // Outside debug mode the method ends here, after the value has been saved; the second
            // block below only logs.
            if (!AppInfo.isDebugMode())
                return;
        }
        catch (Throwable e)
        {
            Log.e("MobaGameUnityActivity", "SaveElapsedTime, Throwable: " + e.toString());
            return;
        }

        try
        {
            // Logging failures are swallowed so they never undo or report against the save that
            // already succeeded.
            LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(appStartTime), ZoneId.systemDefault());
            Log.d("MobaGameUnityActivity", "[ColdStart], SaveElapsedTime: " + elapsedTime + " MS, backgroundTotalCount: " + MobaGameUnityActivity.mStaticActivity.mBackgroundTotalCount + ", lastBackgroundTime: " + MobaGameUnityActivity.mStaticActivity.mLastBackgroundTime + " MS, backgroundTotalTime: " + MobaGameUnityActivity.mStaticActivity.mBackgroundTotalTime + " MS, appBeginTime: " + appStartTime + "(" + dateTime + ")");
        }
        catch (Throwable e)
        {
            // debug logging only, failures are ignored
        }
    }

    /**
     * Runs only when the string resource "mlsdk_pgs_enable" exists and equals "1", and the stored
     * player pref is non-zero. It then loads SocialPGS by name and calls its static Init(Activity)
     * and GetPlayerId. Because the class is reached by reflection, a build without it still runs;
     * every failure is caught and logged only in debug mode.
     */
    private void checkInitPGS() {
        try {
            int pgsEnableId = getResources().getIdentifier("mlsdk_pgs_enable", "string", getPackageName());
            // getIdentifier returns 0 when the resource does not exist, so a missing resource
            // disables the feature.
            if(pgsEnableId <= 0) return;
            String pgsEnableStr = getString(pgsEnableId);
            if(!"1".equals(pgsEnableStr)) return;

            int conf = UnityPlayerPrefs.getInt(this, "mlsdk_pgs_2026enable", 0);
            if(Utile.isDebug()) {
                Log.d("MobaGameUnityActivity", "checkInitPGS, conf:" + conf);
            }
            if(conf == 0) return;

            Class<?> clazz = Class.forName("com.privotix.unityplugin.SocialPGS");
            Method init_method = clazz.getDeclaredMethod("Init", Activity.class);
            init_method.invoke(null, this);

            Method method = clazz.getDeclaredMethod("GetPlayerId");
            method.invoke(null);

        } catch (Throwable e) {
            if(AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "checkInitPGS, Exception:" + e);
            }
        }
    }

    /**
     * Calls MultiNetworkUtility's static Init by reflection with mStaticActivity. If the class or
     * method is absent, the failure is caught and only logged in debug mode.
     */
    public static void InitMultiNetwork(){
        try {
            Class<?> clazz = Class.forName("com.privotix.unityplugin.MultiNetworkUtility");
            Method init_method = clazz.getDeclaredMethod("Init", Activity.class);
            init_method.invoke(null,mStaticActivity);
        }catch (Throwable e) {
            if(AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "InitMultiNetwork, Exception:" + e);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }


    /**
     * Delivers a library-copy result to the activity through the message queue. It holds only a
     * weak reference, so queued messages do not keep a finished activity alive, and it falls back
     * to the static instance when that reference has been cleared.
     */
    private class LogicCopyHandler extends Handler {

        private static final int MSG_SETUP = 0;
        private static final int MSG_UPDATE = 1;

        private WeakReference<MobaGameUnityActivity> mTarget;

        public LogicCopyHandler(MobaGameUnityActivity act) {
            mTarget = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the setup and update codes are accepted; any other code is logged and ignored.
            if (msg.what != MSG_SETUP && msg.what != MSG_UPDATE) {
                Log.e("MobaGameUnityActivity", "LogicCopyHandler, msg.what: " + msg.what + " != (MSG_SETUP || MSG_UPDATE)");
                return;
            }

            MobaGameUnityActivity act = mTarget.get();
            if (act == null) {
                act = MobaGameUnityActivity.mStaticActivity;
            }
            if (act != null) {
                try {
                    // msg.obj must be a CopySOResult. A failed cast is logged, and
                    // onLogicCopyFinished still runs with the previous cpSo2AppLib value.
                    act.cpSo2AppLib = (CopySOResult)msg.obj;
                } catch (Throwable e) {
                    String t = "LogicCopyHandler, Throwable: " + e.toString();
                    Log.e("MobaGameUnityActivity", t);
                }
                act.onLogicCopyFinished(msg.what);
            }
            else {
                String t = "LogicCopyHandler, activity is null";
                Log.e("MobaGameUnityActivity", t);
            }
        }
    }
}
