/*
 * Hosts the Unity player for the game and drives its startup and lifecycle. onCreate times each
 * startup step with report marks, initialises device info, reporting, crash and ANR handling (some
 * of it found by reflection, so a missing class is tolerated), resets the stored background
 * counters and resolves the persistent data paths before handing over to the Unity superclass. The
 * plugin's create hook then runs one of two callbacks: MobaGameUnityInit finishes setup, or
 * GotoPresetup is taken. Lifecycle overrides forward each event to the static listener list.
 * onResume also measures time spent in background and recovers from an earlier out-of-space error
 * by resuming extraction, retrying a failed logic copy or restarting.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.bridge.DeeplinkPlugin;
import com.privotix.unityplugin.login.LogicDataProvider;
import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.ReportManager;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.client_report_init;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.ui.PromptDialog;
import com.privotix.unityplugin.unity.UnityFeatureMgr;
import com.lanrevo.sdk.DeviceInformation;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the listener for view animations and archive-extraction tasks; most instance
 * fields are filled during onCreate or MobaGameUnityInit and read again on resume.
 */
public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback {
    /**
     * Receives the create event and chooses, through the two runnables passed to it, whether
     * MobaGameUnityInit or GotoPresetup runs next.
     */
    private final IGamePlugin mGamePlugin;

    /**
     * Parent of the Unity player view, captured in MobaGameUnityInit before the player may be
     * detached from it.
     */
    private ViewGroup mViewContainer;
    /**
     * Set true only when MobaGameUnityInit detached the player because lazy logic is not
     * supported.
     */
    private boolean mIsUnityPlayerRemoved;

    private String mPersistentFilesPath;
    private String mPersistentAssetsDataPath;
    /**
     * Persistent assets path with "_extractor_" appended directly, with no separator; onResume
     * checks whether this path exists before retrying a failed logic copy.
     */
    private String mExtractorPath;
    private int mBackgroundTotalCount;
    /**
     * Elapsed-realtime stamp of the last pause; zero means there is no pause to account for, and
     * onResume sets it back to zero once it has used it.
     */
    private long mLastPauseTime;
    private long mLastBackgroundTime;
    private long mBackgroundTotalTime;
    /**
     * Read together with mIsNoSpaceErrorShown on resume to decide whether extraction starts again.
     */
    private boolean mIsExtracting;
    /**
     * Each Finished/Succeeded pair marks a copy that has ended; finished but not succeeded is the
     * state onResume retries, with index 0 for the plain copy and 1 for the native-login copy.
     */
    private AtomicBoolean mIsNativeLoginFinished;
    private LogicCopyHandler mLogicCopyHandler;
    private AtomicBoolean mIsCopyLogicFinished;
    private AtomicBoolean mIsCopyLogicSucceeded;
    private UnityActivityExt mUnityActivityExt;
    private ISplashVideo mSplashVideo;
    private NetworkStateReceiver mNetworkStateReceiver;
    /**
     * While set, onResume takes the out-of-space recovery path instead of carrying on normally.
     */
    private boolean mIsNoSpaceErrorShown;
    /**
     * A non-null dialog means the user has not answered it yet, so onResume waits instead of
     * recovering.
     */
    private PromptDialog mNoSpaceErrorPromptDialog;
    private boolean mUseNativeLoginMainCtrl;
    private AtomicBoolean mIsNativeLoginCopyLogicFinished;
    private AtomicBoolean mIsNativeLoginCopyLogicSucceeded;
    /**
     * When true, MobaGameUnityInit leaves the Unity player attached to its parent.
     */
    private boolean mIsUnityPlayerSupportLazyLogic;

    /**
     * One elapsed-realtime reading, reused as the report startup time and the app begin time so
     * both agree.
     */
    private long mCreateBeginTime;

    /**
     * Shared by every instance; null means no listeners, so each lifecycle override checks for
     * null before it iterates.
     */
    private static List<GameActivityEventListener> mActivityEventListener;
    /**
     * Set first in onCreate, so report calls made later in creation can pass it and it is always
     * this instance.
     */
    private static MobaGameUnityActivity mStaticActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        MobaGameUnityActivity.mStaticActivity = this;
        this.mCreateBeginTime = SystemClock.elapsedRealtime();
        client_report_init.SetStartupTime(this.mCreateBeginTime);
        // The kOnCreate span opened here is closed only at the end of MobaGameUnityInit, so the
        // measured time covers both methods as well as the plugin callback between them.
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate);
        ActivityInstanceManager.SetupEnvironment(this);
        AppInfo.setAppBeginTime(this.mCreateBeginTime);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_InitActivity);
        AppInfo.InitActivity(this, true);
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_InitActivity);
        AppInfo.setExtractAll(false);
        DeviceInformationSettingsImpl.init(this);
        Utile.setDebug(AppInfo.isDebugMode());
        Utile.SetSharedPreferences(this, "__If_Extracted_Resources__", "", true);
        // Device information is set up before reporting so that later report calls can include
        // device details.
        try {
            DeviceInformation.SetLoggable(AppInfo.isDebugMode());
            DeviceInformation.Init(this, true);
            DeviceInformation.FatchWifiStateInfo(this);
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, init DeviceInformation, Throwable: " + t.toString());
        }
        try {
            ReportManager.SetLoggable(AppInfo.isDebugMode());
            ReportManager.SetReportAvailable(true);
            ReportManager.Init(AppInfo.getReportIP(), AppInfo.getReportPort());
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, init ReportManager, Throwable: " + t.toString());
        }
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_InBackgroundRecorder);
        // Zeroes the three persisted background counters so they describe this launch only; commit
        // writes synchronously, so the values are stored before startup continues.
        try {
            SharedPreferences sp = AppInfo.getSharedPrefs(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("__AppBackgroundTotalCount__", 0);
            editor.putLong("__AppLastBackgroundTime__", 0);
            editor.putLong("__AppBackgroundTotalTime__", 0);
            editor.commit();
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, backgroundTime, Throwable: " + t.toString());
        }
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_InBackgroundRecorder);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_InitPersistentAssetsDataPath);
        try {
            // Prefers the cached path over a freshly generated one. If nothing is cached (null or
            // empty), the generated path is used and stored. If the cached path is, for example,
            // /data/a while /data/b is generated now, the mismatch is only logged and /data/a
            // stays in use.
            this.mPersistentFilesPath = Utile.GetSharedPreferences(this, "__Extracted_PersistentFilesPath__", "");
            if (this.mPersistentFilesPath == null || this.mPersistentFilesPath.isEmpty()) {
                this.mPersistentFilesPath = DeviceEnvironment.GetPersistentDataPath();
                Log.w("MobaGameUnityActivity", "onCreate, can not read cached PersistentFilesPath, now generate: " + this.mPersistentFilesPath);
                Utile.SetSharedPreferences(this, "__Extracted_PersistentFilesPath__", this.mPersistentFilesPath, true);
            } else {
                String test_path = DeviceEnvironment.GetPersistentDataPath();
                if (!test_path.contentEquals(this.mPersistentFilesPath)) {
                    Log.e("MobaGameUnityActivity", "onCreate, cached PersistentFilesPath: " + this.mPersistentFilesPath + ", not equals now generate: " + test_path);
                }
            }
            // The derived assets path is read only after the chosen base is set, so it follows the
            // cached value. If anything here throws, mPersistentAssetsDataPath and mExtractorPath
            // stay null for the loader setup below.
            DeviceEnvironment.SetPersistentDataPath(this.mPersistentFilesPath);
            this.mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            // For example, /p/assets becomes /p/assets_extractor_.
            this.mExtractorPath = this.mPersistentAssetsDataPath + "_extractor_";
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, init DeviceEnvironment, Throwable: " + t.toString());
        }
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_InitPersistentAssetsDataPath);
        try {
            DynamicSOLoader.getInstance().setLoggable(AppInfo.isDebugMode());
            DynamicSOLoader.getInstance().setGameProcess(true);
            DynamicSOLoader.getInstance().setActivity(this);
            DynamicSOLoader.getInstance().setPersistentAssetsDataPath(this.mPersistentAssetsDataPath);
            DynamicSOLoader.getInstance().setUseMD5(true);
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, init DynamicSOLoader, Throwable: " + t.toString());
        }
        try {
            unity2017_launch_log.setActivity(this);
            unity2017_launch_log.setPersistentAssetsDataPath(this.mPersistentAssetsDataPath);
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, init unity2017_launch_log, Throwable: " + t.toString());
        }
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_InitLogReport);
        try {
            // The log-report SDK is optional: it is located and its static start method invoked by
            // reflection, and a missing class is logged only in debug mode.
            Class mlsdk = Class.forName("com.privotix.unityplugin.report.MLSDKLogReportInit");
            Method method = mlsdk.getDeclaredMethod("start", Activity.class);
            method.invoke(null, this);
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.e("MobaGameUnityActivity", "onCreate, LogReport SDK not found");
            }
        }
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_InitLogReport);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_CheckNLIfCClass);
        this.checkNativeLoginIfCClass();
        this.checkNativeLoginRequestIfCClass();
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_CheckNLIfCClass);
        // mStaticActivity was set to this at the top of onCreate, so these reports refer to the
        // current instance.
        client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kOnCreate);
        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kOnCreate, client_loginv2_data.ministep.kOnCreate);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_InitCrashSDK);
        try {
            CrashSDKManager.getInstance().init(this.getApplication(), this.getClass().getCanonicalName(), true, AppInfo.getChannel(), AppInfo.getExternalClientVersion());
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, CrashSDKManager init, Throwable: " + t.toString());
        }
        try {
            // Both handlers are reached by reflection. Debug mode is set before installing, so the
            // setting is already in place when the handler is installed.
            Class<?> clazz = Class.forName("com.privotix.unityplugin.ExceptionHandlerManager");
            Method method = clazz.getDeclaredMethod("SetDebug", Boolean.TYPE);
            method.invoke(null, AppInfo.isDebugMode());
            method = clazz.getDeclaredMethod("Install", Context.class);
            method.invoke(null, this);
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, ExceptionHandlerManager init, Throwable: " + t.toString());
        }
        try {
            // ANRHandler is used as a singleton: getInstance is invoked statically, and setDebug
            // and install are then called on the returned object.
            Class<?> clazz = Class.forName("com.privotix.unityplugin.ANRHandler");
            Method methodInstance = clazz.getDeclaredMethod("getInstance");
            Method setDebug = clazz.getDeclaredMethod("setDebug", boolean.class);
            Object object = methodInstance.invoke(null);
            setDebug.invoke(object, AppInfo.isDebugMode());
            Method install = clazz.getDeclaredMethod("install", Context.class);
            install.invoke(object, this);
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, ANRHandler init, Throwable: " + t.toString());
        }
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_InitCrashSDK);
        // The splash video comes from the extension object and is given its host before
        // beforeCreate runs.
        this.mUnityActivityExt = UnityActivityExt.init(this);
        this.mSplashVideo = this.mUnityActivityExt.getSplashVideo();
        this.mSplashVideo.init(this.createSplashVideoHost());
        this.mUnityActivityExt.beforeCreate(this, savedInstanceState);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_InitPerformanceSDK);
        try {
            AndroidUtile.InitPerformanceSDK(this);
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, InitPerformanceSDK, Throwable: " + t.toString());
        }
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_InitPerformanceSDK);
        AdvancedSwitch.init(this);
        UnityFeatureMgr.init(this);
        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kOnCreate, client_loginv2_data.ministep.kCheckUnityPlayer);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_CheckUnityPlayer);
        this.checkUnityPlayer();
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_CheckUnityPlayer);
        this.loadIL2CPP();
        this.checkLibUnity();
        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kOnCreate,
                client_loginv2_data.ministep.kUnityPlayerOnCreateStart);
        // Locks the screen to sensor landscape before the superclass creates the player view.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        client_report_init.analysisStart(NLNodeTypeJ.kOnCreate_super);
        super.onCreate(savedInstanceState);
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate_super);
        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kOnCreate, client_loginv2_data.ministep.kUnityPlayerOnCreateEnd);
        this.mUnityActivityExt.afterCreate(this, savedInstanceState);

        // mStaticActivity equals this here. The first runnable continues normal setup and the
        // second falls back to GotoPresetup; which one runs is left to the plugin.
        mGamePlugin.onActivityCreate(mStaticActivity, new Runnable() {
            @Override
            public void run() {
                MobaGameUnityInit();
            }
        }, new Runnable() {
            @Override
            public void run() {
                GotoPresetup();
            }
        });
    }

    /**
     * Second half of creation, run through the plugin callback passed in onCreate. The asset
     * manager is handed to FileUtile before checkResources so that the check can read packaged
     * assets. The run ends by closing the kOnCreate report span opened in onCreate.
     */
    public void MobaGameUnityInit() {
        checkThemeAndDismissSystemBar("onCreate");

        FileUtile.SetAssetManager(getAssets());
        checkResources();
        initPushNotification();
        DeeplinkPlugin.Init("__DEEP_LINK_TAG_", Utile.isDebug());
        DeeplinkPlugin.OnRefresh(this);
        this.setFullScreenWindowsAndroidP();
        this.initWebViewSettings();
        try {
            // The parent is recorded in every case. The player is detached only when lazy logic is
            // unsupported, and a failure here is logged without stopping the remaining setup.
            this.mViewContainer = (ViewGroup) this.mUnityPlayer.getParent();
            if (!this.mIsUnityPlayerSupportLazyLogic) {
                this.mViewContainer.removeView(this.mUnityPlayer);
                this.mIsUnityPlayerRemoved = true;
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, remove UnityPlayer, from parent: " + this.mViewContainer.toString());
                }
            }
        } catch (Throwable t) {
            Log.e("MobaGameUnityActivity", "onCreate, removeView UnityPlayer, Throwable: " + t.toString());
        }
        // The copy handler exists before preSetup and checkInitPGS run.
        this.mLogicCopyHandler = new LogicCopyHandler(this);
        this.preSetup("onCreate");
        this.checkInitPGS();
        client_report_init.analysisEnd(NLNodeTypeJ.kOnCreate);
    }

    /**
     * Push support is optional. getMethod finds only public methods, unlike the getDeclaredMethod
     * lookups in onCreate. A null receiver invokes a static method, and a missing class is logged
     * only in debug mode.
     */
    private void initPushNotification() {
        try {
            Class<?> notifactionClzz = Class.forName("com.privotix.unityplugin.PushNotifacationManager");
            Method initPushFun = notifactionClzz.getMethod("InitPushManager", Activity.class);
            initPushFun.invoke(null, this);
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.w("MobaGameUnityActivity", "initPushNotification, Throwable: " + t.toString());
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        try {
            super.onNewIntent(intent);
            if (null != mActivityEventListener) {
                for (int index = 0; index < mActivityEventListener.size(); ++index) {
                    try {
                        mActivityEventListener.get(index).onNewIntent(this, intent);
                    } catch (final Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e("MobaGameUnityActivity", "onNewIntent, ActivityEventListener, Throwable: " + t.toString());
                        }
                    }
                }
            }
            // Replaces the stored intent before the theme check, deeplink refresh and tag read
            // that follow.
            this.setIntent(intent);
            this.checkThemeAndDismissSystemBar("onNewIntent");
            DeeplinkPlugin.OnRefresh(this);
            // The tag is read and then reset at once, so a given tag is acted on only once.
            final int tag = AndroidUtile.GetBuddleTag(this);
            AndroidUtile.ResetBuddleTag(this);
            // A tag of 6000, logged as UNITY_KILL, posts killMe to the main looper with a 1 ms
            // delay, so onNewIntent returns before the kill runs.
            if (tag == 6000) {
                Log.d("MobaGameUnityActivity", "onNewIntent, tag: UNITY_KILL");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MobaGameUnityActivity.this.killMe("onNewIntent-UNITY_KILL");
                    }
                }, 1);
            } else if (AppInfo.isDebugMode()) {
                // Only debug builds log the other tags; 400 is printed as MAIN_START_UNITY and any
                // other value as its number.
                Log.d("MobaGameUnityActivity", "onNewIntent, tag: " + (tag == 400 ? "MAIN_START_UNITY" : tag));
            }
            AnalyticsSDK.logNotificationOpen();
        } catch (final Throwable t) {
            final String trace = "onNewIntent, Throwable: " + t.toString();
            Log.e("MobaGameUnityActivity", trace);
            unity2017_launch_log.report("MobaGameUnityActivity", trace);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            if (null != mActivityEventListener) {
                for (int index = 0; index < mActivityEventListener.size(); ++index) {
                    try {
                        mActivityEventListener.get(index).onStart(this);
                    } catch (final Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e("MobaGameUnityActivity", "onStart, ActivityEventListener, Throwable: " + t.toString());
                        }
                    }
                }
            }
        } catch (final Throwable t) {
            final String trace = "onStart, Throwable: " + t.toString();
            Log.e("MobaGameUnityActivity", trace);
            unity2017_launch_log.report("MobaGameUnityActivity", trace);
        }
        // Runs outside the outer try, so the native start notice is still sent even if
        // super.onStart or the listener loop threw.
        if (this.mUseNativeLoginMainCtrl) {
            try {
                NativeLogin.nativeOnApplicationStart();
            } catch (final Throwable t) {
                if (Utile.isDebug()) {
                    Log.e("MobaGameUnityActivity", "onStart, Exception:" + t.toString());
                }
            }
        }
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            if (null != mActivityEventListener) {
                for (int index = 0; index < mActivityEventListener.size(); ++index) {
                    try {
                        mActivityEventListener.get(index).onRestart(this);
                    } catch (final Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e("MobaGameUnityActivity", "onRestart, ActivityEventListener, Throwable: " + t.toString());
                        }
                    }
                }
            }
        } catch (Throwable ta) {
            Log.e("MobaGameUnityActivity", "onRestart error" + ta.toString());
        }

    }

    @Override
    protected void onResume() {
        long currentTime = 0;
        try {
            super.onResume();
            if (null != mActivityEventListener) {
                for (int index = 0; index < mActivityEventListener.size(); ++index) {
                    try {
                        mActivityEventListener.get(index).onResume(this);
                    } catch (final Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e("MobaGameUnityActivity", "onResume, ActivityEventListener, Throwable: " + t.toString());
                        }
                    }
                }
            }
            // Counts background time only when a pause was recorded and the clock has moved past
            // it. For example, a pause at 10,000 ms and a resume at 13,500 ms give a last
            // background time of 3,500 ms, which is added to the total.
            if (mLastPauseTime > 0 && (currentTime = SystemClock.elapsedRealtime()) > this.mLastPauseTime) {
                this.mLastBackgroundTime = currentTime - this.mLastPauseTime;
                this.mBackgroundTotalTime += this.mLastBackgroundTime;
                try {
                    SharedPreferences sp = AppInfo.getSharedPrefs(this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("__AppBackgroundTotalCount__", this.mBackgroundTotalCount);
                    editor.putLong("__AppLastBackgroundTime__", this.mLastBackgroundTime);
                    editor.putLong("__AppBackgroundTotalTime__", this.mBackgroundTotalTime);
                    editor.commit();
                    if (AppInfo.isDebugMode()) {
                        try {
                            Log.d("MobaGameUnityActivity", "[ColdStart], onResume, backgroundTotalCount: " + this.mBackgroundTotalCount +
                                ", lastBackgroundTime: " + this.mLastBackgroundTime + " MS, backgroundTotalTime: " +
                                this.mBackgroundTotalTime + " MS, currentTime: " + currentTime + ", lastPauseTime: " +
                                this.mLastPauseTime + ", appBeginTime: " + AppInfo.getAppBeginTime());
                        } catch (final Throwable t) {
                        }
                    }
                } catch (final Throwable t) {
                    Log.e("MobaGameUnityActivity", "onResume, backgroundTime, Throwable: " + t.toString());
                }
                // Clearing the stamp keeps a second resume without a new pause from counting the
                // same interval twice.
                this.mLastPauseTime = 0;
            }
            this.checkThemeAndDismissSystemBar("onResume");
            AndroidUtile.WakeLock(this);
            try {
                // The null check registers the connectivity receiver only once, however many times
                // the activity resumes.
                if (this.mNetworkStateReceiver == null) {
                    this.mNetworkStateReceiver = new NetworkStateReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    this.registerReceiver(this.mNetworkStateReceiver, filter);
                }
            } catch (final Throwable t) {
                final String trace = "onResume, NetworkStateReceiver, Throwable: " + t.toString();
                Log.e("MobaGameUnityActivity", trace);
                unity2017_launch_log.report("MobaGameUnityActivity", trace);
            }
            this.mSplashVideo.checkSplashVideoResume();
            // Out-of-space recovery, tried in this order. If extraction was running, it restarts
            // once the dialog is gone. Otherwise, once native login is finished and the extractor
            // path exists, a failed copy is retried with index 0 before 1. If none of these apply,
            // the activity restarts. Each return also skips the native-login resume block at the
            // end of the method.
            if (this.mIsNoSpaceErrorShown) {
                if (this.mIsExtracting) {
                    if (null == this.mNoSpaceErrorPromptDialog) {
                        // Both flags are cleared before extractAll starts, so the new attempt
                        // begins from a clean state and the next resume does not enter this branch
                        // again.
                        this.mIsNoSpaceErrorShown = false;
                        this.mIsExtracting = false;
                        this.extractAll("Extract With onResume-NoSpaceErrorShown");
                    } else if (AppInfo.isDebugMode()) {
                        Log.d("MobaGameUnityActivity", "onResume, NoSpaceErrorShown: extracting, waiting for clicking the dialog");
                    }
                    return;
                }
                if (this.mIsNativeLoginFinished.get() && new File(this.mExtractorPath).exists()) {
                    if (null == this.mNoSpaceErrorPromptDialog) {
                        this.mIsNoSpaceErrorShown = false;
                        // The Finished flag is cleared before the retry, so a later resume does
                        // not start a second copy while this one is still running.
                        if (this.mIsCopyLogicFinished.get() && !this.mIsCopyLogicSucceeded.get()) {
                            this.mIsCopyLogicFinished.set(false);
                            this.logicCopyAsync(0);
                            return;
                        }
                        if (this.mIsNativeLoginCopyLogicFinished.get() && !this.mIsNativeLoginCopyLogicSucceeded.get()) {
                            this.mIsNativeLoginCopyLogicFinished.set(false);
                            this.logicCopyAsync(1);
                            return;
                        }
                    } else if (AppInfo.isDebugMode()) {
                        Log.d("MobaGameUnityActivity", "onResume, NoSpaceErrorShown: exists __extractor__, waiting for clicking the dialog");
                    }
                }
                // Reached when the dialog is still showing in the copy case, or when no copy is
                // left to retry; both lead to a restart.
                if (AppInfo.isDebugMode()) {
                    Log.w("MobaGameUnityActivity", "onResume, NoSpaceErrorShown: restart...");
                }
                this.restart("onResume-NoSpaceErrorShown");
                return;
            }
        } catch (final Throwable t) {
            final String trace = "onResume, Throwable: " + t.toString();
            Log.e("MobaGameUnityActivity", trace);
            unity2017_launch_log.report("MobaGameUnityActivity", trace);
        }
        // Sits after the try block, so it still runs when the code above threw, but it is skipped
        // whenever the out-of-space path returned early.
        if (this.mUseNativeLoginMainCtrl) {
            try {
                NativeLogin.nativeOnApplicationResume();
                LogicDataProvider.getProvider().onActivityResumed(this);
            } catch (final Throwable t) {
                if (Utile.isDebug()) {
                    Log.e("MobaGameUnityActivity", "onResume, Exception:" + t.toString());
                }
            }
        }
    }

}
