/*
 * Implements the game's Unity activity and holds the state for its startup sequence: resource
 * extraction with a progress screen, the pre-download check, native login steps, copying and
 * checking of libunity and logic libraries, and the splash logo and splash video. Completion flags
 * are AtomicBooleans so they can be read and set from different threads without a lock, while the
 * extract task map and the extract success and failure counts have their own ReentrantLocks. A
 * static initializer probes the class loader for libunity before any instance exists.
 * attachBaseContext wraps the base context so the audio service can be taken from the application
 * while the splash video plays.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;
import com.privotix.common.network.http.HttpWebRequest;
import com.privotix.common.network.http.IAsyncCallback;
import com.privotix.common.network.http.IWebResponse;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipInterface;
import com.privotix.sevenzip.SevenZipManager;
import com.privotix.sevenzip.SevenZipTask;
import com.privotix.unityplugin.deeplink.DeeplinkPlugin;
import com.privotix.unityplugin.login.LogicDataProvider;
import com.privotix.unityplugin.login.LoginMgr;
import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.ReportManager;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.client_loginv2_start;
import com.privotix.unityplugin.report.client_report_init;
import com.privotix.unityplugin.report.sdk_coldstartapp_elapsedtime_log;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.splashvideo.ISplashVideoHost;
import com.privotix.unityplugin.ui.PromptDialog;
import com.privotix.unityplugin.unity.UnityFeatureMgr;
import com.privotix.unityplugin.unitylauncher.R;
import com.privotix.unityplugin.utils.HashUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONObject;

/**
 * Implements AnimationListener and ISevenZipTaskCallback so the activity itself can be passed as
 * the listener for splash animations and 7z extraction tasks.
 */
public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener
        , ISevenZipTaskCallback
{
    private static final String TAG = "MobaGameUnityActivity";

    //-------------------------------------------
    private final String MULTITHREAD_RENDING_KEY = "_MULTITHREAD_RENDING_";
    /**
     * These keys are instance fields rather than static constants, so every activity instance
     * holds its own references to the same literal strings.
     */
    private final String COLOR_SPACE_LINEAR_KEY = "_COLOR_SPACE_LINEAR_";
    private final String CHECK_COLOR_SPACE_LINEAR = "_CHECK_COLOR_SPACE_LINEAR_";
    private final String CHECK_UNDERANDROID19 = "_CHECK_UNDERANDROID19_";
    private final String CHECK_EMULATOR = "_CHECK_ISEMULATOR_";
    private final String ENABLE_SWAPPY_KEY = "_ENABLE_SWAPPY_";
    private final String CHECK_GCMAXTIMESLICE = "_CHECK_GCMAXTIMESLICE_";
    private final String CHECK_GCALLINTERIORPOINTERS = "_CHECK_GCALLINTERIORPOINTERS_";
    private final String CHECK_ALLOCATOR_BLOCKSIZE = "__allocator_blocksize__";
    private final String CHECK_ALLOCATOR_BLOCKCOUNT = "__allocator_blockcount__";
    private final String CHECK_ALLOCATOR_TYPE = "__allocator_type__";

    //-------------------------------------------
    private final IGamePlugin mGamePlugin = GamePluginLoader.get();
    private long mCreateBeginTime = 0;
    /**
     * Stays "Dynamic" until another allocator type is stored here.
     */
    private String mUnityMemoryAllocatorType = "Dynamic";
    private String mPersistentFilesPath = "";
    private String mPersistentAssetsDataPath = "";
    private String mExtractorPath = "";
    private ViewGroup mViewContainer = null;
    /**
     * Restart and kill state is tracked per instance, so a new activity instance starts again with
     * false.
     */
    private boolean mIsUnityPlayerRemoved = false;
    private boolean mIsRestart = false;
    private boolean mIsKilled = false;
    /**
     * Background statistics: the count, the last pause time, the last background time and, below,
     * the total time spent in the background.
     */
    private int mBackgroundTotalCount = 0;
    private long mLastPauseTime = 0;
    private long mLastBackgroundTime = 0;

    //-------------------------------------------
    private long mBackgroundTotalTime = 0;

    //-------------------------------------------
    private boolean mIsExtracting = false;
    private View mExtractScreenView = null;
    private ClipDrawable mExtractProgressBar = null;
    private TextView mExtractProgressBarLabel = null;
    private Handler mExtractHandler = null;
    private Runnable mExtractRunnable = null;
    private int mExtractRealPercent = 0;
    private int mExtractFakePercent = 0;
    private String mZ7Version = "";
    private long mBeginExtractTime = 0;
    private long mEndExtractTime = 0;
    private int mBeginExtractPSS = 0;
    private int mEndExtractPSS = 0;
    private int mResourceTotalCount = 0;
    private int mResourceSucceededCount = 0;
    private int mResourceFailedCount = 0;
    private String mUsePreDownloadLogic = "";
    private int mPreDownloadLogicCheckCount = 0;
    /**
     * Each of these completion flags starts false. The exception is
     * mIsNativeLoginIfCClassFinished, which starts true.
     */
    private AtomicBoolean mIsPreSetupFinished = new AtomicBoolean(false);
    private AtomicBoolean mIsNativeLoginIfCClassFinished = new AtomicBoolean(true);
    private ByteArrayOutputStream mNativeLoginIfCClassBAOutputStream = null;
    private AtomicBoolean mIsNativeLoginIfCClassServerReturned = new AtomicBoolean(false);
    private AtomicBoolean mIsNativeLoginFinished = new AtomicBoolean(false);
    private LogicCopyHandler mLogicCopyHandler = null;
    private AtomicBoolean mIsCopyLogicFinished = new AtomicBoolean(false);
    private AtomicBoolean mIsCopyLogicSucceeded = new AtomicBoolean(false);
    private View mSplashLogoView = null;
    private Animation mSplashLogoAnimationFadeIn = null;
    private Animation mSplashLogoAnimationFadeOut = null;
    private AtomicBoolean mIsSplashLogoPlaying = new AtomicBoolean(false);
    private AtomicBoolean mIsSplashLogoFinished = new AtomicBoolean(false);
    private ImageView mSplashVideoImageView = null;
    private VideoView mSplashVideoView = null;
    private UnityActivityExt mUnityActivityExt = null;
    private ISplashVideo mSplashVideo = null;

    private AtomicBoolean mIsUIPreLoadingFinished = new AtomicBoolean(false);

    private NetworkStateReceiver mNetworkStateReceiver = null;
    private boolean mIsNoSpaceErrorShown = false;
    private PromptDialog mNoSpaceErrorPromptDialog = null;
    private boolean mUseNativeLoginMainCtrl = false;
    private boolean mUseNativeLoginCopyLoadSO = false;
    private AtomicBoolean mIsNativeLoginCopyLogicFinished = new AtomicBoolean(false);
    private AtomicBoolean mIsNativeLoginCopyLogicSucceeded = new AtomicBoolean(false);
    private boolean mIsEngineSupportLibUnity = false;
    private boolean mCopyLibUnity = false;
    /**
     * Holds kInvalid until a verification result for libunity is stored, and the external libunity
     * check below does the same.
     */
    private DynamicSOLoader.VerifyResult mCheckLibUnity = DynamicSOLoader.VerifyResult.kInvalid;
    private boolean mLoadLibUnity = false;
    private boolean mIsEngineSupportLoadExternalLibUnity = false;
    private boolean mCopyExternalLibUnity = false;
    private DynamicSOLoader.VerifyResult mCheckExternalLibUnity = DynamicSOLoader.VerifyResult.kInvalid;
    private boolean mLoadExternalLibUnity = false;
    private AtomicBoolean mNeedLoadExternalLibUnity = new AtomicBoolean(false);
    private AtomicBoolean mIsInitUnityPlayery = new AtomicBoolean(false);
    private boolean mIsUnityPlayerPreEngine = false;
    private boolean mIsUnityPlayerSupportLazyLogic = false;
    /**
     * This is the only startup flag here that starts true.
     */
    private boolean mIsUseFakeIL2CPP = true;
    private boolean mIsEngineSupportLoadLibLogic = false;
    private boolean mIsEngineNeedLoadLibLogic = false;

    //-------------------------------------------
    // Extract Task Map
    private Map<String, SevenZipTask> mExtractTaskMap = new HashMap<String, SevenZipTask>();
    /**
     * HashMap is not thread-safe, so access to mExtractTaskMap from callback threads needs this
     * lock.
     */
    private ReentrantLock mExtractTaskMapLock = new ReentrantLock();

    //-------------------------------------------
    private int mExtractTaskCount = 0;
    private int mExtractTotalFileCount = 0;
    private int mExtractProgressFileCount = 0;

    /**
     * Failed and succeeded results use separate locks, so updating one count never waits on the
     * other.
     */
    private ReentrantLock mExtractFailedLock = new ReentrantLock();
    private ReentrantLock mExtractSucceededLock = new ReentrantLock();

    //-------------------------------------------
    private PreDownloadLogic.CheckResult mPreDownloadCheckResult = new PreDownloadLogic.CheckResult() {
        // On a successful check, the SDK override is recorded as executed in shared preferences
        // and the success ministep is reported. Setup then continues through doPreSetup.
        @Override
        public void onSucceeded() {
            // The saved override error is added to the debug log only when it is non-null and
            // non-empty, so a clean success logs just the base message.
            if (AppInfo.isDebugMode()) {
                String overrideError = Utile.GetSharedPreferences(MobaGameUnityActivity.this, "__SDKOverrideError__", "");
                String message = "preSetup, PreDownloadLogic.check: [" + mUsePreDownloadLogic + "], onSucceeded";
                Log.d(TAG, (overrideError != null && !overrideError.isEmpty())
                        ? message + ", " + overrideError : message);
            }
            Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__SDKOverrideExec__", "1", true);
            client_loginv2_data.ReportMiniStep(mStaticActivity,
                    client_loginv2_data.mainstep.kPreDownload, client_loginv2_data.ministep.kPreDownloadSucceeded);
            doPreSetup();
        }

        @Override
        public void onFailed(PreDownloadLogic.kResultCode code, String errorMessage) {
            if (AppInfo.isDebugMode()) {
                String overrideError = Utile.GetSharedPreferences(MobaGameUnityActivity.this, "__SDKOverrideError__", "");
                Log.w(TAG, "preSetup, PreDownloadLogic.check: [" + mUsePreDownloadLogic + "], onFailed, " + overrideError);
            }
            // Only these three SDK override failures stop setup. Any other code still reaches
            // doPreSetup, the same as success. For example,
            // SDKOverride_PersistentAssetsPathMD5Invalid deletes the extractor file, reports
            // kPreDownloadFailed, and restarts with the reason "PreDownloadLogic-" joined to that
            // code.
            if (code != PreDownloadLogic.kResultCode.SDKOverride_AssetsPathCopyFailed
                    && code != PreDownloadLogic.kResultCode.SDKOverride_PersistentAssetsPathMD5Invalid
                    && code != PreDownloadLogic.kResultCode.SDKOverride_PersistentAssetsPathCopyFailed) {
                doPreSetup();
            } else {
                // Remove the extractor file so the restart extracts again
                try {
                    // The delete is best effort, because any Throwable is swallowed. The failure
                    // report and the restart happen whether or not the file was removed.
                    File file = new File(mExtractorPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Throwable e) {}
                // The failure is reported before restart is called, so it is sent while this
                // activity is still running.
                client_loginv2_data.ReportMiniStep(mStaticActivity,
                        client_loginv2_data.mainstep.kPreDownload, client_loginv2_data.ministep.kPreDownloadFailed);
                restart("PreDownloadLogic-" + code);
            }
        }
    };
    /**
     * The device-information step keeps one flag for finishing and a separate flag for its finish
     * check.
     */
    private AtomicBoolean mIsDeviceInformationFinish = new AtomicBoolean(false);
    private AtomicBoolean mIsDeviceInformationFinishCheck = new AtomicBoolean(false);

    //-------------------------------------------
    private static boolean mIsExistsDefaultLibUnity = true;
    /**
     * The pre-download callbacks pass this static reference, not the enclosing instance, to the
     * report calls.
     */
    private static MobaGameUnityActivity mStaticActivity = null;
    /**
     * Created on the first registration. It stays null while no listener has been added.
     */
    private static List<GameActivityEventListener> mActivityEventListener = null;

    /**
     * A null listener is ignored. A listener added twice is stored twice, because nothing checks
     * for duplicates.
     */
    public static void AddGameActivityEventListener(GameActivityEventListener lis){
        if(lis == null){
            return;
        }
        if(mActivityEventListener == null){
            mActivityEventListener = new ArrayList<GameActivityEventListener>();
        }
        mActivityEventListener.add(lis);
    }

    /**
     * Runs once when the class loads. getMethod finds findLibrary only if the loader's class
     * exposes it as public. If it doesn't, the resulting exception is caught below.
     */
    static
    {
        // Check whether the default class loader can find libunity
        try {
            ClassLoader cl = MobaGameUnityActivity.class.getClassLoader();
            Method findLib = cl.getClass().getMethod("findLibrary", String.class);
            findLib.setAccessible(true);
            // findLibrary takes the library name without the "lib" prefix or ".so" suffix and
            // returns the resolved path. A null or empty result means the loader's library paths
            // have no libunity.
            String result = (String) findLib.invoke(cl, "unity");
            if(result == null || result.isEmpty()){
                mIsExistsDefaultLibUnity = false;
            }else{
                mIsExistsDefaultLibUnity = true;
            }
        }catch (Throwable e){
            // Any failure of the reflective probe is treated as libunity being present, which
            // keeps the default assumption.
            mIsExistsDefaultLibUnity = true;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every getSystemService call on this activity's context passes through this wrapper.
        super.attachBaseContext(new ContextWrapper(base){
            @Override
            public Object getSystemService(String name) {
                // Use the application's audio service while the splash video plays
                if (mSplashVideo != null &&
                        mSplashVideo.IsSplashVideoPlaying() &&
                        Context.AUDIO_SERVICE.equals(name)) {

                    // When the splash video exists, is playing, and AUDIO_SERVICE is requested,
                    // the application context's audio service is returned instead of this
                    // context's own. In every other case the normal lookup runs.
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        });
    }

    /**
     * Starts as kInvalid with an empty message until a result from copying the .so into the app
     * lib directory is stored.
     */
    private CopySOResult cpSo2AppLib = new CopySOResult(CopySOResult.eErrorCode.kInvalid, "");
    /**
     * Starts false, so code checking it sees the game as not started until it is set.
     */
    private AtomicBoolean mIsGameStarted = new AtomicBoolean(false);
    private long mLogicLoadedTimeMS = 0;
    private ResourcesExtractor mResourcesExtractor = null;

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
            SDKReportClient.Init(this, true);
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

	@Override
	protected void onPause()
	{
		// The superclass call, the listeners, the timing update and the splash video pause share
		// this try, so an exception in any of them skips the steps after it and is reported.
		try
		{
			super.onPause();
			if (mActivityEventListener != null)
			{
				for (int i = 0; i < mActivityEventListener.size(); ++i)
				{
					try
					{
						mActivityEventListener.get(i).onPause(this);
					}
					catch (Throwable e)
					{
						if (AppInfo.isDebugMode())
						{
							Log.e("MobaGameUnityActivity", "onPause, ActivityEventListener, Throwable: " + e.toString());
						}
					}
				}
			}

			mLastPauseTime = SystemClock.elapsedRealtime();
			++mBackgroundTotalCount;
			if (AppInfo.isDebugMode())
			{
				try
				{
					Log.d("MobaGameUnityActivity", "[ColdStart], onPause, backgroundTotalCount: "
							+ mBackgroundTotalCount + ", backgroundTotalTime: " + mBackgroundTotalTime
							+ " MS, currentTime: " + mLastPauseTime + ", appBeginTime: " + AppInfo.getAppBeginTime());
				}
				catch (Throwable ignored)
				{
				}
			}

			AndroidUtile.WakeUnLock();
			// If mSplashVideo is null, the NullPointerException is caught below and reported like
			// any other failure.
			mSplashVideo.checkSplashVideoPause();
		}
		catch (Throwable e)
		{
			String text = "onPause, Throwable: " + e.toString();
			Log.e("MobaGameUnityActivity", text);
			unity2017_launch_log.report("MobaGameUnityActivity", text);
		}

		// Kept outside the try block above so the native login layer is told about the pause even
		// if an earlier step threw.
		if (mUseNativeLoginMainCtrl)
		{
			try
			{
				NativeLogin.nativeOnApplicationPause();
				LogicDataProvider.getProvider().onActivityPaused(this);
			}
			catch (Throwable e)
			{
				if (Utile.isDebug())
				{
					Log.e("MobaGameUnityActivity", "onPause, Exception:" + e.toString());
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();
			if (mActivityEventListener != null)
			{
				for (int i = 0; i < mActivityEventListener.size(); ++i)
				{
					try
					{
						mActivityEventListener.get(i).onStop(this);
					}
					catch (Throwable e)
					{
						if (AppInfo.isDebugMode())
						{
							Log.e("MobaGameUnityActivity", "onStop, ActivityEventListener, Throwable: " + e.toString());
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			String text = "onStop, Throwable: " + e.toString();
			Log.e("MobaGameUnityActivity", text);
			unity2017_launch_log.report("MobaGameUnityActivity", text);
		}

		if (mUseNativeLoginMainCtrl)
		{
			try
			{
				NativeLogin.nativeOnApplicationStop();
			}
			catch (Throwable e)
			{
				if (Utile.isDebug())
				{
					Log.e("MobaGameUnityActivity", "onStop, Exception:" + e.toString());
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// These two run before super.onDestroy; if either throws, the superclass call, the
			// listeners, the receiver removal and mGamePlugin.onActivityDestroy are all skipped.
			AdvancedSwitch.exit();
			UnityFeatureMgr.onDestroy();
			super.onDestroy();
			if (mActivityEventListener != null)
			{
				for (int i = 0; i < mActivityEventListener.size(); ++i)
				{
					try
					{
						mActivityEventListener.get(i).onDestroy(this);
					}
					catch (Throwable e)
					{
						if (AppInfo.isDebugMode())
						{
							Log.e("MobaGameUnityActivity", "onDestroy, ActivityEventListener, Throwable: " + e.toString());
						}
					}
				}
			}

			try
			{
				// The field is null when no receiver was registered, and then nothing is removed.
				if (mNetworkStateReceiver != null)
				{
					unregisterReceiver(mNetworkStateReceiver);
				}
			}
			catch (Throwable e)
			{
				String text = "onDestroy, NetworkStateReceiver, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", text);
				unity2017_launch_log.report("MobaGameUnityActivity", text);
			}

			mGamePlugin.onActivityDestroy();
		}
		catch (Throwable e)
		{
			String text = "onDestroy, Throwable: " + e.toString();
			Log.e("MobaGameUnityActivity", text);
			unity2017_launch_log.report("MobaGameUnityActivity", text);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus)
			{
				checkThemeAndDismissSystemBar("onWindowFocusChanged");
			}
		}
		catch (Throwable e)
		{
			String text = "onWindowFocusChanged, Throwable: " + e.toString();
			Log.e("MobaGameUnityActivity", text);
			unity2017_launch_log.report("MobaGameUnityActivity", text);
		}

		if (mUseNativeLoginMainCtrl)
		{
			try
			{
				NativeLogin.nativeOnApplicationFocus(hasFocus);
			}
			catch (Throwable e)
			{
				if (Utile.isDebug())
				{
					Log.e("MobaGameUnityActivity", "onWindowFocusChanged, Exception:" + e.toString());
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Swallows both the press and the release of Back while extraction runs, so the key cannot
		// leave the activity partway through; all other keys pass on as usual.
		if (mIsExtracting && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
			if (AppInfo.isDebugMode())
			{
				Log.d("MobaGameUnityActivity", "onConfigurationChanged: " + newConfig.toString());
			}

			// Runs after super.onConfigurationChanged so the Unity player has seen the new
			// configuration first.
			AndroidUtile.onConfigurationChanged("");
		}
		catch (Throwable e)
		{
			String text = "onConfigurationChanged, Throwable: " + e.toString();
			Log.e("MobaGameUnityActivity", text);
			unity2017_launch_log.report("MobaGameUnityActivity", text);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handlers run in a fixed order: listeners, the permission manager, the in-app update
		// proxy, the classes found by reflection, mGamePlugin and then the superclass. Each
		// reflective lookup has its own try,
		// so when a class is not in the build, the ClassNotFoundException is only logged and the
		// next handler still runs.
		if (mActivityEventListener != null)
		{
			for (int i = 0; i < mActivityEventListener.size(); ++i)
			{
				try
				{
					mActivityEventListener.get(i).onActivityResult(this, requestCode, resultCode, data);
				}
				catch (Throwable e)
				{
					if (AppInfo.isDebugMode())
					{
						Log.e("MobaGameUnityActivity", "onActivityResult, ActivityEventListener, Throwable: " + e.toString());
					}
				}
			}
		}

		try
		{
			PermissionManager.onActivityResult(requestCode, resultCode, data);
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, PermissionManager, Throwable: " + e.toString());
			}
		}

		try
		{
			InAppUpdateProxy.onActivityResult(requestCode, resultCode, data);
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, InAppUpdateProxy, Throwable: " + e.toString());
			}
		}

		try
		{
			Class<?> SocialGooglePlay = Class.forName("com.privotix.unityplugin.SocialGooglePlay");
			Method method = SocialGooglePlay.getDeclaredMethod("OnActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
			method.invoke(SocialGooglePlay, requestCode, resultCode, data);
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, SocialGooglePlay, Throwable: " + e.toString());
			}
		}

		try
		{
			Class<?> VKManager = Class.forName("com.weltara.sdk.VKManager");
			if (VKManager != null)
			{
				Method method = VKManager.getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
				Object ret = method.invoke(VKManager, requestCode, resultCode, data);
				// Boolean.valueOf accepts "true" in any case; when the reflected method reports
				// true, this method returns at once and skips the remaining reflected handlers,
				// mGamePlugin and super.onActivityResult. A null result throws here, is caught,
				// and the chain goes on.
				if (Boolean.valueOf(ret.toString()))
				{
					return;
				}
			}
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, VKManager, Throwable: " + e.toString());
			}
		}

		try
		{
			Class<?> StreamManager = Class.forName("com.privotix.unityplugin.StreamManager");
			if (StreamManager != null)
			{
				Method method = StreamManager.getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
				method.invoke(StreamManager, requestCode, resultCode, data);
			}
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, StreamManager, Throwable: " + e.toString());
			}
		}

		try
		{
			Class<?> DynamicDelivery = Class.forName("com.weltara.sdk.googleplaycore.DynamicDelivery");
			if (DynamicDelivery != null)
			{
				Method method = DynamicDelivery.getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
				method.invoke(DynamicDelivery, requestCode, resultCode, data);
			}
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, DynamicDelivery, Throwable: " + e.toString());
			}
		}

		try
		{
			Class<?> QiniuShortVideo = Class.forName("com.weltara.sdk.qiniushortvideo.QiniuShortVideo");
			if (QiniuShortVideo != null)
			{
				Method method = QiniuShortVideo.getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
				method.invoke(QiniuShortVideo, requestCode, resultCode, data);
			}
		}
		catch (Throwable e)
		{
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", "onActivityResult, QiniuShortVideo, Throwable: " + e.toString());
			}
		}

		// Only this request code is passed to that class; its method is called with a null
		// receiver, so it must be static.
		if (requestCode == 8001)
		{
			try
			{
				Class<?> CatappultPayManager = Class.forName("org.onepf.oms.CatappultPayManager");
				Method method = CatappultPayManager.getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
				method.invoke(null, requestCode, resultCode, data);
			}
			catch (Throwable e)
			{
				if (AppInfo.isDebugMode())
				{
					Log.e("MobaGameUnityActivity", "onActivityResult, CatappultPayManager, Throwable: " + e.toString());
				}
			}
		}

		mGamePlugin.onActivityResult(requestCode, resultCode, data, this);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Unlike onActivityResult, the superclass runs first here. The PermissionManager call at
		// the end has no try block, so an exception from it reaches the caller.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mActivityEventListener != null)
		{
			for (int i = 0; i < mActivityEventListener.size(); ++i)
			{
				try
				{
					mActivityEventListener.get(i).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
				}
				catch (Throwable e)
				{
					if (AppInfo.isDebugMode())
					{
						Log.e("MobaGameUnityActivity", "onRequestPermissionsResult, ActivityEventListener, Throwable: " + e.toString());
					}
				}
			}
		}

		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Runs the player configuration checks in a fixed sequence, ending with the external libunity
	 * load after the common arguments, the internal-load choice, the engine support check and the
	 * background-run setting.
	 */
	private void checkUnityPlayer()
	{
		CheckOpenMultiThreadRending();
		CheckColorSpaceLinear();
		CheckBlitType();

		CheckEnableSwappy();
		CheckGCMaxTimeSlice();
		CheckEngineMemoryConfig();
		CheckGCAllInteriorPointers();

		SetUnityEngineSDKReporter();

		UnityPlayerCheckSupportLazyLogic();

		CheckCommonArgs();
		CheckLoadInternalLibUnity();
		CheckEngineSupportLoadLibLogic();

		CheckSetEnableRunInBackGround();

		CheckLoadExternalLibUnity();
	}

	private void checkLibUnity()
	{
		try
		{
			// With no default library, both flags are written as 0 before handing off to
			// checkExternalLibUnity.
			if (!mIsExistsDefaultLibUnity)
			{
				UnityPlayerPrefs.setInt(this, "__IS_SUPPORT_LOAD_LIBUNITY__", 0);
				UnityPlayerPrefs.setInt(this, "__IS_LOADED_LIBUNITY__", 0);

				checkExternalLibUnity();
				return;
			}

			// If the engine cannot load a separate libunity, any old copy is deleted and the keys
			// are reset so later starts stop here.
			if (!mIsEngineSupportLibUnity)
			{
				UnityPlayerPrefs.setInt(this, "__IS_SUPPORT_LOAD_LIBUNITY__", 0);
				UnityPlayerPrefs.setInt(this, "__IS_LOADED_LIBUNITY__", 0);

				if (AppInfo.isDebugMode())
				{
					Log.d("MobaGameUnityActivity", "checkLibUnity, engine: not support");
				}

				unity2017_launch_log.report("MobaGameUnityActivity", "checkLibUnity, engine: not support");
				cleanLibUnity("engine: not support");
				return;
			}

			// Support is marked 1, but loaded stays 0 and becomes 1 only after a successful load
			// further down.
			UnityPlayerPrefs.setInt(this, "__IS_SUPPORT_LOAD_LIBUNITY__", 1);
			UnityPlayerPrefs.setInt(this, "__IS_LOADED_LIBUNITY__", 0);

			// -1 is passed as the default for a missing key, and any count of zero or less returns
			// here, so the copy path runs only after a positive count has been stored.
			final int maxCount = -1;
			int count = UnityPlayerPrefs.getInt(this, "__ENABLE_LIBUNITY_COUNT__", maxCount);
			String logInfo = "checkLibUnity, __ENABLE_LIBUNITY_COUNT__: " + count;
			if (AppInfo.isDebugMode())
			{
				Log.d("MobaGameUnityActivity", logInfo);
			}

			if (count <= 0)
			{
				return;
			}

			unity2017_launch_log.report("MobaGameUnityActivity", logInfo);

			// The lower count is saved before any copy or load. If loading crashes the process,
			// the attempt still counts: a stored 3 becomes 2, and once it reaches 0 later starts
			// return at the check above.
			UnityPlayerPrefs.setInt(this, "__ENABLE_LIBUNITY_COUNT__", count - 1);

			try
			{
				// A missing extractor path deletes the copy and resets the keys. An exception from
				// the check itself is only logged, and the method goes on.
				final String filePath = mExtractorPath;
				File file = new File(filePath);
				if (!file.exists())
				{
					logInfo = "checkLibUnity, extractor, not exists: " + filePath;
					if (AppInfo.isDebugMode())
					{
						Log.d("MobaGameUnityActivity", logInfo);
					}

					unity2017_launch_log.report("MobaGameUnityActivity", logInfo);
					cleanLibUnity("not exists: extractor");

					return;
				}
			}
			catch (Throwable e)
			{
				logInfo = "checkLibUnity, extractor, Throwable: " + e.toString();
				if (AppInfo.isDebugMode())
				{
					Log.e("MobaGameUnityActivity", logInfo);
				}

				unity2017_launch_log.report("MobaGameUnityActivity", logInfo);
			}

			// An empty saved id, as before the first successful load, skips the comparison. A
			// saved id that differs from the current APK id, or a current id of null, deletes the
			// copy and resets the keys.
			final String previousAPKUUId = Utile.GetSharedPreferences(this, "__ENABLE_LIBUNITY_APKUUID_V2__", "");
			if (previousAPKUUId != null && !previousAPKUUId.isEmpty())
			{
				final String currentAPKUUId = AppInfo.getAPKUUId();
				if (currentAPKUUId == null || !currentAPKUUId.equalsIgnoreCase(previousAPKUUId))
				{
					logInfo = "checkLibUnity, __ENABLE_LIBUNITY_APKUUID_V2__: " + previousAPKUUId + ", currentAPKUUID: " + (currentAPKUUId == null ? "null" : currentAPKUUId);
					if (AppInfo.isDebugMode())
					{
						Log.d("MobaGameUnityActivity", logInfo);
					}

					unity2017_launch_log.report("MobaGameUnityActivity", logInfo);
					cleanLibUnity("apk UUID changed");

					return;
				}
			}

			// A failed copy is logged and nothing else happens: the file is not deleted and the
			// count stays lowered.
			mCopyLibUnity = DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary("libunity", false);
			if (mCopyLibUnity)
			{
				logInfo += ", copy: succeeded";
				if (AppInfo.isDebugMode())
				{
					Log.d("MobaGameUnityActivity", logInfo);
				}

				String libUnityMD5Key = "__LIBUNITY_MD5_";

				// verify MD5 in RepackIL2CPP ScriptingBackend only!
				boolean cbVerifyLibUnityMD5 = false;

				// Only the RepackIL2CPP backend verifies the MD5. With any other backend
				// cbVerifyLibUnityMD5 stays false, so the copy is deleted under "verify MD5
				// failed" and never loaded.
				final String ScriptingBackend = UnityConfig.getScriptingBackend(this);
				if ("RepackIL2CPP".equals(ScriptingBackend))
				{
					// The key holds the CPU folder name; for arm64-v8a it becomes
					// "__LIBUNITY_MD5_arm64-v8a__", one of the three keys cleanLibUnity blanks.
					libUnityMD5Key += CPUArch.getFolderName(this);
					libUnityMD5Key += "__";

					String recordedMD5 = UnityPlayerPrefs.getString(this, libUnityMD5Key, "");

					mCheckLibUnity = DynamicSOLoader.getInstance().verifyDynamicLibraryMD5("libunity", recordedMD5);

					if (mCheckLibUnity == DynamicSOLoader.VerifyResult.kSucceeded)
					{
						logInfo += ", verify: succeeded";
						if (AppInfo.isDebugMode())
						{
							Log.d("MobaGameUnityActivity", logInfo);
						}

						cbVerifyLibUnityMD5 = true;
					}
					else
					{
						logInfo += ", verify: failed(" + mCheckLibUnity.toString() + "), libUnityMD5Key: " + libUnityMD5Key;
						if (AppInfo.isDebugMode())
						{
							Log.e("MobaGameUnityActivity", logInfo);
						}

						cbVerifyLibUnityMD5 = false;
					}
				}

				if (cbVerifyLibUnityMD5)
				{
					if (AppInfo.isDebugMode())
					{
						Log.d("MobaGameUnityActivity", "checkLibUnity, load: libunity, ...");
					}

					// Loads only after the copy and the MD5 check both succeeded; a failed load
					// deletes the copy and resets the keys.
					mLoadLibUnity = DynamicSOLoader.getInstance().loadDynamicLibrary("libunity");
					if (mLoadLibUnity)
					{
						logInfo += ", load: succeeded";
						if (AppInfo.isDebugMode())
						{
							Log.d("MobaGameUnityActivity", logInfo);
						}

						String saveAPKUUId = AppInfo.getAPKUUId();
						// Saving the current APK id lets the next start detect a changed APK in
						// the comparison above and discard the stale library.
						Utile.SetSharedPreferences(this, "__ENABLE_LIBUNITY_APKUUID_V2__", saveAPKUUId);
						if (AppInfo.isDebugMode())
						{
							Log.d("MobaGameUnityActivity", "checkLibUnity, save __ENABLE_LIBUNITY_APKUUID_V2__: " + saveAPKUUId);
						}

						// After libunity has been loaded from Java, the internal load is switched
						// off and loaded is marked 1.
						SetLoadInternalLibUnity(false);
						UnityPlayerPrefs.setInt(this, "__IS_LOADED_LIBUNITY__", 1);
						ReportColdStartForUnityEngine("UnityPlayer-unity.so_loaded_byJava");
					}
					else
					{
						logInfo += ", load: failed";
						if (AppInfo.isDebugMode())
						{
							Log.e("MobaGameUnityActivity", logInfo);
						}

						cleanLibUnity("load so failed");
					}
				}
				else
				{
					cleanLibUnity("verify MD5 failed");
				}
			}
			else
			{
				logInfo += ", copy: failed";
				if (AppInfo.isDebugMode())
				{
					Log.w("MobaGameUnityActivity", logInfo);
				}
			}

			// Early returns above skip this, so only runs that reach the copy step send the
			// collected logInfo.
			SDKReportClientBridge.SendLog("MobaGameUnityActivity, " + logInfo, null);
		}
		catch (Throwable e)
		{
			String text = "checkLibUnity, Throwable: " + e.toString();
			if (AppInfo.isDebugMode())
			{
				Log.e("MobaGameUnityActivity", text);
			}
			unity2017_launch_log.report("MobaGameUnityActivity", text);
		}
	}

	/**
	 * Deletes the copied libunity and resets every related value: the attempt count goes to 0, so
	 * checkLibUnity returns at its count check until a positive count is stored again. The stored
	 * MD5s for three CPU folders and the saved APK id are also blanked. A null log argument
	 * becomes an empty label in the delete message.
	 */
	private void cleanLibUnity(String log)
	{
		if (AppInfo.isDebugMode())
		{
			Log.d("MobaGameUnityActivity", "cleanLibUnity...");
		}

		String text = "MobaGameUnityActivity, cleanLibUnity(" + (log == null  ? "" : log) + ")";
		String filePath = DynamicSOLoader.getInstance().getApplibFilePath("libunity");
		Utile.tryDeleteFile(text, filePath);

		// disabled
		UnityPlayerPrefs.setInt(this, "__ENABLE_LIBUNITY_COUNT__", 0);
		// The three key names follow the pattern checkLibUnity builds from the CPU folder name, so
		// whichever key was read is cleared.
		UnityPlayerPrefs.setString(this, "__LIBUNITY_MD5_armeabi-v7a__", "");
		UnityPlayerPrefs.setString(this, "__LIBUNITY_MD5_arm64-v8a__", "");
		UnityPlayerPrefs.setString(this, "__LIBUNITY_MD5_x86__", "");

		Utile.SetSharedPreferences(this, "__ENABLE_LIBUNITY_APKUUID_V2__", "");
	}

	private void checkExternalLibUnity()
	{
		try {
			if (mIsExistsDefaultLibUnity) {
				if (AppInfo.isDebugMode()) {
					Log.w("MobaGameUnityActivity", "checkExternalLibUnity, package: not support");
				}
				unity2017_launch_log.report("MobaGameUnityActivity", "checkExternalLibUnity, package: not support");
				return;
			} else if (!mIsEngineSupportLoadExternalLibUnity) {
				if (AppInfo.isDebugMode()) {
					Log.e("MobaGameUnityActivity", "checkExternalLibUnity, engine: not support");
				}
				unity2017_launch_log.report("MobaGameUnityActivity", "checkExternalLibUnity, engine: not support");
				return;
			}

			// Both calls run before any of the checks below, so they take effect even when the
			// external library is then discarded.
			SetLoadLibUnityInApk(false);
			SetLoadInternalLibUnity(false);

			try
			{
				File extractorFile = new File(mExtractorPath);
				// A missing extractor file discards any external copy and marks it as needed. An
				// exception here is only logged, and the method goes on to the APK id check.
				if (!extractorFile.exists()) 
				{
					String logMessage = "checkExternalLibUnity, extractor, not exists: " + mExtractorPath;
					if (AppInfo.isDebugMode()) {
						Log.d("MobaGameUnityActivity", logMessage);
					}
					unity2017_launch_log.report("MobaGameUnityActivity", logMessage);

					cleanExternalLibUnity("not exists: extractor");
					mNeedLoadExternalLibUnity.set(true);
					return;
				}
			} 
			catch (Throwable e)
			{
				String exceptionMessage = "checkExternalLibUnity, extractor, Throwable: " + e.toString();
				if (AppInfo.isDebugMode()) {
					Log.e("MobaGameUnityActivity", exceptionMessage);
				}
				unity2017_launch_log.report("MobaGameUnityActivity", exceptionMessage);
			}

			// This id is written by loadExternalLibUnity after a successful load and blanked by
			// cleanExternalLibUnity. The comparison ignores case, so stored "ab12" matches current
			// "AB12", while a null current id always counts as a change.
			String libUnityAPKUUId = Utile.GetSharedPreferences(this, "__EXTERNAL_LIBUNITY_APKUUID__", "");
			if (libUnityAPKUUId != null && libUnityAPKUUId.isEmpty() == false)
			{
				String currentAPKUUId = AppInfo.getAPKUUId();
				
				if (currentAPKUUId == null || currentAPKUUId.equalsIgnoreCase(libUnityAPKUUId) == false)
				{
					String logMessage = "checkExternalLibUnity, " + "__EXTERNAL_LIBUNITY_APKUUID__" + ": ";
					logMessage += libUnityAPKUUId;
					logMessage += ", currentAPKUUID: ";
					logMessage += currentAPKUUId ==  null ? "null" : currentAPKUUId;
					if (AppInfo.isDebugMode()) {
						Log.d("MobaGameUnityActivity", logMessage);
					}
					unity2017_launch_log.report("MobaGameUnityActivity", logMessage);

					cleanExternalLibUnity("apk UUID changed");
					mNeedLoadExternalLibUnity.set(true);

					return;
				}
			}

			// Only a successful load clears the need flag and schedules the player initialisation;
			// any failure leaves the flag set.
			if (loadExternalLibUnity("checkExternalLibUnity")) {
				mNeedLoadExternalLibUnity.set(false);
				checkInitUnityPlayer();
			} else {
				mNeedLoadExternalLibUnity.set(true);
			}
		} catch (Throwable e) {
			String exceptionMessage = "checkExternalLibUnity, Throwable: " + e.toString();
			if (AppInfo.isDebugMode()) {
				Log.e("MobaGameUnityActivity", exceptionMessage);
			}
			unity2017_launch_log.report("MobaGameUnityActivity", exceptionMessage);
		}

		return;
	}

	private boolean loadExternalLibUnity(String logTag)
	{
		boolean result = false;

		try {
			String logMessage = "loadExternalLibUnity(" + (logTag != null ? logTag : "") + ")";

			// Copy is the first link of the chain; if it fails, verification and load are skipped
			// and the extractor file is deleted.
			mCopyExternalLibUnity = DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary("libunity", false);
			if (mCopyExternalLibUnity) {
				logMessage += ", copy: succeeded";
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", logMessage);
				}

				boolean checkMD5Ok = false;
				// Only the RepackIL2CPP backend verifies. For any other backend checkMD5Ok stays
				// false, so the copied library takes the verify-failed branch and is cleaned up.
				if ("RepackIL2CPP".equals(UnityConfig.getScriptingBackend(this))) {
					String cpuArch = CPUArch.getFolderName(this);
					String libunity_checksum = "";
					try {
						libunity_checksum = readExternalLibUnityMD5(this, cpuArch);
						logMessage += ", CPUArch: " + cpuArch + ", libunity_checksum: " + libunity_checksum;
						if (AppInfo.isDebugMode()) {
							Log.d("MobaGameUnityActivity", logMessage);
						}
					} catch (Throwable e) {
						logMessage += ", CPUArch: " + cpuArch + ", libunity_checksum, Throwable: " + e.toString();
						if (AppInfo.isDebugMode()) {
							Log.e("MobaGameUnityActivity", logMessage);
						}
					}

					// The result is kept in a field; only kSucceeded lets the load go ahead.
					mCheckExternalLibUnity = DynamicSOLoader.getInstance().verifyDynamicLibraryMD5("libunity", libunity_checksum);
					if (mCheckExternalLibUnity == DynamicSOLoader.VerifyResult.kSucceeded) {
						checkMD5Ok = true;
						logMessage += ", verify: succeeded";
						if (AppInfo.isDebugMode()) {
							Log.d("MobaGameUnityActivity", logMessage);
						}
					} else {
						logMessage += ", verify: failed(" + mCheckExternalLibUnity.toString() + ")";
						if (AppInfo.isDebugMode()) {
							Log.e("MobaGameUnityActivity", logMessage);
						}
					}
				}

				if (checkMD5Ok) 
				{
					if (AppInfo.isDebugMode()) {
						Log.d("MobaGameUnityActivity", "loadExternalLibUnity, load: libunity, ...");
					}
					mLoadExternalLibUnity = DynamicSOLoader.getInstance().loadDynamicLibrary("libunity");

					if (mLoadExternalLibUnity) {
						logMessage += ", load: succeeded";
						if (AppInfo.isDebugMode()) {
							Log.d("MobaGameUnityActivity", logMessage);
						}

						// Recording the current APK id here is what lets checkExternalLibUnity
						// detect an APK change on a later launch.
						String currentAPKUUId = AppInfo.getAPKUUId();
						Utile.SetSharedPreferences(this, "__EXTERNAL_LIBUNITY_APKUUID__", currentAPKUUId);
						if (AppInfo.isDebugMode()) {
							Log.d("MobaGameUnityActivity", "loadExternalLibUnity, save " + "__EXTERNAL_LIBUNITY_APKUUID__" + ": " + currentAPKUUId);
						}

						String eventMessage_str = "UnityPlayer-unity.so_loaded_byJava";
						ReportColdStartForUnityEngine(eventMessage_str);

						result = true;
					} else {
						logMessage += ", load: failed";
						if (AppInfo.isDebugMode()) {
							Log.e("MobaGameUnityActivity", logMessage);
						}

						// Deleting both the copied library and the extractor file makes the next
						// checkExternalLibUnity discard at once instead of retrying this copy.
						cleanExternalLibUnity("load so failed");

						try {
							File extractorFile = new File(mExtractorPath);
							if (extractorFile.exists()) {
								extractorFile.delete();
							}
						} catch (Throwable e) {
						}
					}
				} else {
					cleanExternalLibUnity("verify MD5 failed");

					try {
						File extractorFile = new File(mExtractorPath);
						if (extractorFile.exists()) {
							extractorFile.delete();
						}
					} catch (Throwable e) {
					}
				}
			} else {
				logMessage += ", copy: failed";
				if (AppInfo.isDebugMode()) {
					Log.w("MobaGameUnityActivity", logMessage);
				}

				try {
					File extractorFile = new File(mExtractorPath);
					if (extractorFile.exists()) {
						extractorFile.delete();
					}
				} catch (Throwable e) {
				}
			}

			// The accumulated step log is sent on every path that does not throw, whatever the
			// outcome; a thrown exception skips it and leaves result false.
			String reportMessage = "MobaGameUnityActivity" + ", " + logMessage;
			SDKReportClientBridge.SendLog(reportMessage, null);
		} catch (Throwable e) {
			String exceptionMessage = "loadExternalLibUnity";
			exceptionMessage += ", tag: ";
			exceptionMessage += (logTag != null ? logTag : "");
			exceptionMessage += ", Throwable: " + e.toString();
			if (AppInfo.isDebugMode()) {
				Log.e("MobaGameUnityActivity", exceptionMessage);
			}
			unity2017_launch_log.report("MobaGameUnityActivity", exceptionMessage);
		}

		return result;
	}

	private String readExternalLibUnityMD5(Context context, String cpuarchname)
	{
		String result = "";
		BufferedReader reader = null;
		InputStream is = null;
		try {
			// The checksum comes from a per-architecture asset, for example MLSDK/android/<folder
			// from CPUArch.getFolderName>/libunity_checksum.
			String assetsPath = "MLSDK/android/" + cpuarchname + "/libunity_checksum";
			is = context.getAssets().open(assetsPath);
			reader = new BufferedReader(new InputStreamReader(is));

			// The first non-empty line holds the checksum, cut to 32 characters.
			while (true) {
				// Example: a first non-blank line of 40 hex characters with spaces around it is
				// trimmed and cut to 32. A 10-character line is returned whole. A missing asset,
				// or a file of only blank lines, returns the initial result.
				String line = reader.readLine();
				if (line != null) {
					line = line.trim();
					if (!line.isEmpty()) {
						if (line.length() >= 32) {
							result = line.substring(0, 32);
						} else {
							result = line;
						}
						break;
					}
				} else {
					break;
				}
			}
		} catch (Throwable e) {
		}

		// Reader and stream are closed separately, each swallowing its own error, whether or not
		// the read succeeded.
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (Throwable e) {
		}

		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Throwable e) {
		}

		return result;
	}

	/**
	 * Removes the copied libunity from the app lib path and blanks the recorded APK id, so the APK
	 * id check is skipped until the next successful load records a new one.
	 */
	private void cleanExternalLibUnity(String logTag)
	{
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "cleanExternalLibUnity...");
		}

		Utile.tryDeleteFile("MobaGameUnityActivity, cleanExternalLibUnity(" + (logTag != null ? logTag : "") + ")", DynamicSOLoader.getInstance().getApplibFilePath("libunity"));
		Utile.SetSharedPreferences(this, "__EXTERNAL_LIBUNITY_APKUUID__", "");
	}

	/**
	 * Posts to the main looper with a 30 ms delay. The early return only covers calls made after
	 * an initialisation has finished, so several runnables can be queued before the first one
	 * runs.
	 */
	private void checkInitUnityPlayer()
	{
		if (mIsInitUnityPlayery.get()) {
			return;
		}

		try {
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() 
				{
					// Wait until the engine has created its player instance.
					while (UnityPlayer.currentPlayer == null) {
					}

					// Rechecked here because earlier queued runnables may already have run the
					// initialisation. The flag is set after the call, so if the call throws, the
					// flag stays false.
					if (!MobaGameUnityActivity.this.mIsInitUnityPlayery.get()) {
						MobaGameUnityActivity.this.InitUnityPlayerAfterLoadExternalLibUnity();
						MobaGameUnityActivity.this.mIsInitUnityPlayery.set(true);
					}
				}
			};
			handler.postDelayed(runnable, 30);
		} catch (Throwable e) {
			String exceptionMessage = "checkInitUnityPlayer, Throwable: " + e.toString();
			if (AppInfo.isDebugMode()) {
				Log.e("MobaGameUnityActivity", exceptionMessage);
			}
			unity2017_launch_log.report("MobaGameUnityActivity", exceptionMessage);
		}
	}

	/**
	 * Probes support by calling setLibLogicLoaded(false): whether the reflective call succeeds is
	 * the signal, and the probe also leaves that value set to false.
	 */
	private void UnityPlayerCheckSupportLazyLogic()
	{
		mIsUnityPlayerPreEngine = true;

		if (UnityPlayerSetLibLogicLoaded(false)) {
			mIsUnityPlayerSupportLazyLogic = true;
		}

		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "Engine, UnityPlayerCheckSupportLazyLogic: " + mIsUnityPlayerSupportLazyLogic);
		}
	}

	/**
	 * Returns true only when the method is found and invoked without throwing; a missing method or
	 * any invocation error gives false.
	 */
	private boolean UnityPlayerSetLibLogicLoaded(boolean value)
	{
		boolean result = false;

		try {
			Method setLibLogicLoadedMethod = UnityPlayer.class.getMethod("setLibLogicLoaded", boolean.class);
			setLibLogicLoadedMethod.setAccessible(true);
			setLibLogicLoadedMethod.invoke(UnityPlayer.class, value);

			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "Engine, UnityPlayerSetLibLogicLoaded: " + value);
			}

			result = true;
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e("MobaGameUnityActivity", "Engine, UnityPlayerSetLibLogicLoaded, Throwable: " + e.toString());
			}
		}

		return result;
	}

	/**
	 * Invokes the method on the inherited mUnityPlayer instance; failures are only logged in debug
	 * mode.
	 */
	private void UnityPlayerDispatchNextFrame()
	{
		try {
			Method dispatchNextFrameMethod = UnityPlayer.class.getMethod("dispatchNextFrame");
			dispatchNextFrameMethod.setAccessible(true);
			dispatchNextFrameMethod.invoke(mUnityPlayer);

			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "Engine, UnityPlayerDispatchNextFrame");
			}
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e("MobaGameUnityActivity", "Engine, UnityPlayerDispatchNextFrame, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Stored "1" or "2" becomes the mode and is reset to "0" so it is used once; any other value
	 * gives 0. The field is written even when the value is 0. Example: stored "2" sets
	 * enableMTRendering to 2 and stores "0".
	 */
	private void CheckOpenMultiThreadRending()
	{
		try {
			int mtr = 0;

			String multithread_rending = Utile.GetSharedPreferences(this, "_MULTITHREAD_RENDING_");

			if (multithread_rending.equals("1")) {
				mtr = 1;
				
				Utile.SetSharedPreferences(this, "_MULTITHREAD_RENDING_", "0", true);
			}
			else if (multithread_rending.equals("2")) {
				mtr = 2;

				Utile.SetSharedPreferences(this, "_MULTITHREAD_RENDING_", "0", true);
			}

			Log.d("MobaGameUnityActivity", "Engine, CheckOpenMultiThreadRending: " + mtr);

			// Directly use field:
			UnityPlayer.class.getField("enableMTRendering").set(null, mtr);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckOpenMultiThreadRending, Throwable: " + e.toString());
		}
	}

	/**
	 * Same one-shot pattern as the multi-thread check, but only "1" turns the value on.
	 */
	private void CheckColorSpaceLinear()
	{
		try {
			int colorSpaceLinear = 0;

			String check_colorspacelinear = Utile.GetSharedPreferences(this, "_COLOR_SPACE_LINEAR_");

			if (check_colorspacelinear.equals("1")) {
				colorSpaceLinear = 1;
				
				Utile.SetSharedPreferences(this, "_COLOR_SPACE_LINEAR_", "0", true);
			}

			Log.d("MobaGameUnityActivity", "Engine, CheckColorSpaceLinear: " + colorSpaceLinear);

			// Directly use field:
			UnityPlayer.class.getField("enableColorspaceLinear").set(null, colorSpaceLinear);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckColorSpaceLinear, Throwable: " + e.toString());
		}
	}

	/**
	 * Does nothing, leaving blitType untouched, unless a colour-space check request has been
	 * stored.
	 */
	private void CheckBlitType()
	{
		try {
			String check_colorspacelinear = Utile.GetSharedPreferences(this, "_CHECK_COLOR_SPACE_LINEAR_", "");

			if (check_colorspacelinear.equals("")) {
				return;
			}

			boolean enableColorspaceLinear = false;

			try {
				// Reads the field's current value, so a value set earlier in the same launch by
				// CheckColorSpaceLinear is seen here.
				String value = UnityPlayer.class.getField("enableColorspaceLinear").get(mUnityPlayer).toString();

				if (value.equals("1")) {
					enableColorspaceLinear = true;
				}
			} catch (Throwable e) {
				Log.e("MobaGameUnityActivity", "CheckBlitType, enableColorspaceLinear Throwable: " + e.toString());
			}
			
			boolean underandroid19 = false;

			if (AndroidUtile.GetAndroidVersionCode() < 19) {
				underandroid19 = true;
			}

			boolean isemulator = false;

			isemulator = AndroidUtile.CheckEmulator();

			String check_underandroid19 = Utile.GetSharedPreferences(this, "_CHECK_UNDERANDROID19_", "");
			String check_isemulator = Utile.GetSharedPreferences(this, "_CHECK_ISEMULATOR_", "");

			int blitType = 1; // 1 never, 2 auto

			// Each condition applies unless its stored flag is exactly "0". Example: on an
			// emulator running Android 21 with linear colour off and flags "1", "", "", only the
			// emulator condition holds, so blitType becomes 2.
			if (
				(!check_colorspacelinear.equals("0") && enableColorspaceLinear)
				||
				(!check_underandroid19.equals("0") && underandroid19)
				||
				(!check_isemulator.equals("0") && isemulator)
				) {
				blitType = 2;
			}

			// All three requests are blanked, so the next launch returns early unless a request is
			// stored again.
			Utile.SetSharedPreferences(this, "_CHECK_COLOR_SPACE_LINEAR_", "", true);
			Utile.SetSharedPreferences(this, "_CHECK_UNDERANDROID19_", "", true);
			Utile.SetSharedPreferences(this, "_CHECK_ISEMULATOR_", "", true);

			Log.d("MobaGameUnityActivity", "Engine, CheckBlitType(never1, auto2): " + blitType);

			// Directly use field:
			UnityPlayer.class.getField("blitType").set(null, blitType);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckBlitType, blitType Throwable: " + e.toString());
		}
	}

	/**
	 * Only a stored "1" gives 1; any other value gives 2, and the stored value is always reset to
	 * "2".
	 */
	private void CheckEnableSwappy()
	{
		try {
			int enableSwappy = 2;

			String check_enableswappy = Utile.GetSharedPreferences(this, "_ENABLE_SWAPPY_", "2");

			if ("1".equals(check_enableswappy)) {
				enableSwappy = 1;
			}

			Utile.SetSharedPreferences(this, "_ENABLE_SWAPPY_", "2", false);

			Log.d("MobaGameUnityActivity", "Engine, CheckEnableSwappy(default0, enable1, disable2): " + enableSwappy);

			// Directly use field:
			UnityPlayer.class.getField("swappyMode").set(null, enableSwappy);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckEnableSwappy, Throwable: " + e.toString());
		}
	}

	/**
	 * An unparseable value such as "abc" gives 0, while a parseable negative such as "-5" is
	 * passed through unchanged. The stored value is reset to "0" after reading.
	 */
	private void CheckGCMaxTimeSlice()
	{
		try {
			int gcMaxTimeSlice = 0;

			String check_gcmaxtimeslice = Utile.GetSharedPreferences(this, "_CHECK_GCMAXTIMESLICE_", "0");

			try {
				gcMaxTimeSlice = Integer.parseInt(check_gcmaxtimeslice);
			} catch (Throwable e) {
				gcMaxTimeSlice = 0;
			}

			Utile.SetSharedPreferences(this, "_CHECK_GCMAXTIMESLICE_", "0", true);

			Log.d("MobaGameUnityActivity", "Engine, CheckGCMaxTimeSlice: " + gcMaxTimeSlice);

			// Directly use field:
			UnityPlayer.class.getField("gcMaxTimeSlice").set(null, gcMaxTimeSlice);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckGCMaxTimeSlice, Throwable: " + e.toString());
		}
	}

	/**
	 * Reads the field back by parsing its string form. A missing field or a parse error gives 0,
	 * and the result is logged on every call.
	 */
	public static int GetGCMaxTimeSlice()
	{
		int gcMaxTimeSlice = 0;

		try {
			Field field = UnityPlayer.class.getField("gcMaxTimeSlice");
			if (field != null) {
				field.setAccessible(true);
				Object result = field.get(null);
				if (result != null) {
					gcMaxTimeSlice = Integer.parseInt(result.toString());
				}
			}
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "GetGCMaxTimeSlice, Throwable: " + e.toString());
			gcMaxTimeSlice = 0;
		}

		Log.d("MobaGameUnityActivity", "Engine, GetGCMaxTimeSlice: " + gcMaxTimeSlice);

		return gcMaxTimeSlice;
	}

	/**
	 * Each value is applied, and its stored value reset, only when it parses to a positive number.
	 * A stored "0" or an unparseable value leaves the field untouched and keeps the stored value,
	 * and the log then shows the default or that parsed value.
	 */
	private void CheckEngineMemoryConfig()
	{
		try {
			int blockSize = 1024;
			int blockCount = 1;
			
			try {
				blockSize = Integer.parseInt(Utile.GetSharedPreferences(this, "__allocator_blocksize__", "1024"));
				
				if (blockSize > 0) {
					UnityPlayer.class.getField("blockSize").set(null, blockSize);
					Utile.SetSharedPreferences(this, "__allocator_blocksize__", "1024", false);
				}
			} catch (Throwable e) {
				Log.e("MobaGameUnityActivity", "CheckEngineMemoryConfig, blockSize Error, Throwable: " + e.toString());
			}
			
			try {
				blockCount = Integer.parseInt(Utile.GetSharedPreferences(this, "__allocator_blockcount__", "1"));
				
				if (blockCount > 0) {
					UnityPlayer.class.getField("blockCount").set(null, blockCount);
					Utile.SetSharedPreferences(this, "__allocator_blockcount__", "1", false);
				}
			} catch (Throwable e) {
				Log.e("MobaGameUnityActivity", "CheckEngineMemoryConfig, blockCount Error, Throwable: " + e.toString());
			}
			
			Log.d("MobaGameUnityActivity", "Engine, CheckEngineMemoryConfig, blockSize: " + blockSize + ", blockCount: " + blockCount);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckEngineMemoryConfig, Throwable 2: " + e.toString());
		}
	}

	private void CheckGCAllInteriorPointers()
	{
		int gcAllInteriorPointers = 0;

		// The value is read and immediately reset to "1", so a stored "0" disables the setting for
		// one read only. setInt requires the UnityPlayer field to be an int.
		String check_gcallinteriorpointers = Utile.GetSharedPreferences(this, "_CHECK_GCALLINTERIORPOINTERS_", "1");
		Utile.SetSharedPreferences(this, "_CHECK_GCALLINTERIORPOINTERS_", "1", true);
		if ("1".equals(check_gcallinteriorpointers)) {
			gcAllInteriorPointers = 1;
		}

		Log.d("MobaGameUnityActivity", "Engine, CheckGCAllInteriorPointers(default1, enable1, disable0): " + gcAllInteriorPointers);

		try {
			UnityPlayer.class.getField("GCAllInteriorPointers").setInt(null, gcAllInteriorPointers);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckGCAllInteriorPointers, Throwable: " + e.toString());
		}
	}

	private void CheckSetEnableRunInBackGround()
	{
		// The stored value works as a countdown. Example: 3 is stored as 2 and run-in-background
		// is enabled; at 0 or below, nothing is called.
		int runInBackgroundInt = UnityPlayerPrefs.getInt(this, "__unityplayer_runinbackground__", 0);
		if (runInBackgroundInt <= 0) {
			return;
		}
		
		UnityPlayerPrefs.setInt(this, "__unityplayer_runinbackground__", runInBackgroundInt - 1, false);
		
		try {
			Method setEnableRunInBackGroundMethod = UnityPlayer.class.getDeclaredMethod("SetEnableRunInBackGround", boolean.class);
			setEnableRunInBackGroundMethod.invoke(null, true);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "CheckSetEnableRunInBackGround, Throwable: " + e.toString());
		}
	}

	private void SetUnityEngineSDKReporter()
	{
		try {
			// The engine receives this class and the reporting method as plain strings, so these
			// strings must match the real class and method names. Any failure is only logged.
			Method setSDKReporterMethod = UnityPlayer.class.getMethod("SetSDKReporter", String.class, String.class);
			String className = "com.privotix.unityplugin.MobaGameUnityActivity";
			String methodName = "ReportColdStartForUnityEngine";
			setSDKReporterMethod.invoke(null, className, methodName);
		} catch (Throwable e) {
			Log.d("MobaGameUnityActivity", "SetUnityEngineSDKReporter, Throwable: " + e.toString());
		}
	}

    /**
     * Consumes the _COMMON_STARTPARM_ preference by reading it and then removing it, so stored
     * args apply to a single launch; the result goes into UnityPlayer's static nativeArgs field.
     */
    private void CheckCommonArgs() {
        try {
            String nativeArgs = Utile.GetSharedPreferences(this, "_COMMON_STARTPARM_", "");


            // For channel and_taptap_test, this fixed string replaces whatever value was stored.
            if ("and_taptap_test".equals(AppInfo.getChannel())) {
                nativeArgs = "SDKReportEnable=1;SDKReportDebug=1;engineInitOptimize=1";
            }


            // Removed right after reading, so the next launch sees the "" default unless something
            // writes the preference again.
            Utile.RemoveSharedPrefrences(this, "_COMMON_STARTPARM_", true);
            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "Engine, CheckCommonArgs: " + nativeArgs);
            }

            String libUnityName = "nativeArgs";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            // getField finds only public fields, and set(null, ...) needs a static field; a
            // missing or mismatched field throws, is caught, and leaves the engine's own value in
            // place.
            Field fieldLogo = clazz.getField(libUnityName);
            fieldLogo.set(null, nativeArgs);


            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "Engine, CheckCommonArgs, nativeArgs for libunity: " + fieldLogo.get(null).toString());
            }
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "CheckCommonArgs, Throwable: " + th.toString());
        }
    }

    /**
     * Can only turn mIsEngineSupportLibUnity on; a false value or a missing field leaves the flag
     * as it was.
     */
    private void CheckLoadInternalLibUnity() {
        try {

            String libUnityName = "s_loadInternalLibUnity";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Field fieldLogo = clazz.getField(libUnityName);
            boolean defaultValue = fieldLogo.getBoolean(null);
            if (defaultValue) {
                mIsEngineSupportLibUnity = true;
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", "Engine, CheckLoadInternalLibUnity: " + fieldLogo.get(null).toString());
                }
            }
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "CheckLoadInternalLibUnity, Throwable: " + th.toString());
        }
    }

    /**
     * Writes the static flag directly, whether or not CheckLoadInternalLibUnity found it earlier;
     * a missing field is only logged.
     */
    private void SetLoadInternalLibUnity(boolean isLoadInternal) {
        try {

            String libUnityName = "s_loadInternalLibUnity";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Field fieldLogo = clazz.getField(libUnityName);
            fieldLogo.setBoolean(null, isLoadInternal);
            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "Engine, SetLoadInternalLibUnity: " + fieldLogo.get(null).toString());
            }
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "SetLoadInternalLibUnity, Throwable: " + th.toString());
        }
    }

    /**
     * Only probes for a public static SetLibUnityInApk(boolean) without calling it. Its presence
     * sets the flag, and its absence explicitly resets the flag to false.
     */
    private void CheckLoadExternalLibUnity() {
        try {
            String methodName = "SetLibUnityInApk";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Method method = clazz.getMethod(methodName, boolean.class);
            /// 存在
            mIsEngineSupportLoadExternalLibUnity = true;
        }
        catch (Throwable th) {
            mIsEngineSupportLoadExternalLibUnity = false;
            Log.e("MobaGameUnityActivity", "CheckLoadLibUnityInApk, Throwable: " + th.toString());
        }
    }

    private void SetLoadLibUnityInApk(boolean isInAPK) {
        try {
            String methodName = "SetLibUnityInApk";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Method method = clazz.getMethod(methodName, boolean.class);

            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "Engine, SetLoadLibUnityInApk: " + isInAPK);
            }

            // A null receiver works only for a static method; any reflective or invocation failure
            // lands in the catch and is logged.
            method.invoke(null, isInAPK);
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "SetLoadLibUnityInApk, Throwable: " + th.toString());
        }
    }

    /**
     * Calls the public no-argument static InitUnityPlayer_AfterLibUnity; if it is absent, the only
     * effect is a log line.
     */
    private void InitUnityPlayerAfterLoadExternalLibUnity() {
        try {
            String methodName = "InitUnityPlayer_AfterLibUnity";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Method method = clazz.getMethod(methodName);
            method.invoke(null);

            Log.e("MobaGameUnityActivity", "InitUnityPlayerAfterLoadExternalLibUnity, ");
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "InitUnityPlayerAfterLoadExternalLibUnity, Throwable: " + th.toString());
        }
    }

    /**
     * Both field lookups must succeed before the support flag is set; the flag is set before the
     * debug log reads the values.
     */
    private void CheckEngineSupportLoadLibLogic() {
        try {

            String libLogicPathName = "s_libLogicPath";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Field fieldLibLogicPath = clazz.getField(libLogicPathName);


            String il2cppDataPathName = "s_il2cppDataPath";
            Field fieldIl2cppDataPath = clazz.getField(il2cppDataPathName);

            mIsEngineSupportLoadLibLogic = true;
            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "Engine, CheckEngineSupportLoadLibLogic, libLogicPath: " + fieldLibLogicPath.get(null).toString()
                        + ", il2cppDataPath: " + fieldIl2cppDataPath.get(null).toString());
            }
        }
        catch (Throwable th) {

            Log.e("MobaGameUnityActivity", "CheckEngineSupportLoadLibLogic, Throwable: " + th.toString());
        }
    }

    /**
     * Returns true only when both fields were written. If s_libLogicPath is set and the
     * s_il2cppDataPath lookup then fails, the first field keeps its new value while the result
     * stays false.
     */
    private boolean SetEngineLoadLibLogicPath(String libLogicPath, String il2cppDataPath) {
        boolean result = false;
        try {

            String libLogicPathName = "s_libLogicPath";

            Class<com.unity3d.player.UnityPlayer> clazz = com.unity3d.player.UnityPlayer.class;
            Field fieldLibLogicPath = clazz.getField(libLogicPathName);
            fieldLibLogicPath.set(null, libLogicPath);

            String il2cppDataPathName = "s_il2cppDataPath";
            Field fieldIl2cppDataPath = clazz.getField(il2cppDataPathName);
            fieldIl2cppDataPath.set(null, il2cppDataPath);

            result = true;

            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "Engine, SetEngineLoadLibLogicPath, libLogicPath: " + fieldLibLogicPath.get(null).toString()
                        + ", il2cppDataPath: " + fieldIl2cppDataPath.get(null).toString());
            }
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "SetEngineLoadLibLogicPath, Throwable: " + th.toString());
        }
        return result;
    }

    /**
     * Unity's hook for adjusting the launch command line; all the work is in
     * appendCommandLineArgument.
     */
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return appendCommandLineArgument(cmdLine);
    }

    private String appendCommandLineArgument(String cmdLine) {
        try {
            // A stored value of "1" is a one-shot bypass: it is reset to "-1" and cmdLine is
            // returned unchanged, so the asset file is skipped for this launch only. A non-numeric
            // value makes parseInt throw, which is caught, and the normal path follows.
            String allocatorType = Utile.GetSharedPreferences(this, "__allocator_type__", "-1");
            int itemp = Integer.parseInt(allocatorType);
            if (itemp == 1) {
                Utile.SetSharedPreferences(this, "__allocator_type__", "-1", false);
                Log.d("MobaGameUnityActivity", "Engine, CheckEngineMemoryConfig, allocatorType: " + itemp + " cmdLine " + cmdLine);
                return cmdLine;
            }
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "CheckEngineMemoryConfig, allocatorType Error, Throwable: " + th.toString());
        }

        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String content = "";
        try {
            // Reads the whole asset in 1 KB chunks into memory; if the asset is missing, the catch
            // below leaves content empty and cmdLine is returned as it came in.
            inputStream = getResources().getAssets().open("unity_commands.txt");

            byteArrayOutputStream = new ByteArrayOutputStream();
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();

            // ISO-8859-1 maps every byte to exactly one char, so this decoding cannot fail on
            // arbitrary bytes.
            content = new String(byteArrayOutputStream.toByteArray(), "ISO-8859-1");

            if (content.isEmpty() == false) {
                // Turns every line break and tab into a space. For example, "-a\r\n\t-b" becomes
                // "-a  -b", the split yields "-a", "" and "-b", and the empty token is skipped,
                // giving "-a -b".
                content = content.replace("\r\n", " ");
                content = content.replace("\r", " ");
                content = content.replace("\n", " ");
                content = content.replace("\t", " ");

                // The content is rebuilt from non-empty tokens joined by single spaces, so the
                // leading, trailing and repeated whitespace from the file never reaches the
                // command line.
                String[] commonArgs = content.split(" ");
                content = "";
                if (commonArgs != null && commonArgs.length > 0) {
                    int totalLen = commonArgs.length;
                    boolean hasArgs = false;
                    for (int i = 0; i < totalLen; ++i) {
                        String arg = commonArgs[i];
                        if (arg != null && arg.isEmpty() == false) {

                            /// 记录 UnityMemoryAllocator 是否为 Default
                            if (arg.equals("-systemallocator")) {
                                mUnityMemoryAllocatorType = "Default";
                            }

                            if (hasArgs) {
                                content += " ";
                            }
                            content += arg;
                            hasArgs = true;
                        }
                    }
                }
            }

        }
        catch (Throwable th) {

        }

        if (byteArrayOutputStream != null) {
            try {
                byteArrayOutputStream.close();
            }
            catch (Throwable th) {
                Log.e("MobaGameUnityActivity", "appendCommandLineArgument, close Throwable: " + th.toString());
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Throwable th) {
                Log.e("MobaGameUnityActivity", "appendCommandLineArgument, close Throwable: " + th.toString());
            }
        }

        // The tokens are appended after one space; empty content leaves cmdLine untouched, and a
        // null or empty cmdLine is simply replaced by the content.
        if (content != null && content.isEmpty() == false) {
            Log.d("MobaGameUnityActivity", "appendCommandLineArgument: " + content);
            if (cmdLine != null && cmdLine.isEmpty() == false) {
                cmdLine += " " + content;
            } else {
                cmdLine = content;
            }
        }

        return cmdLine;
    }

    private void checkThemeAndDismissSystemBar(String from) {
        try {
            // Always forces the flags to be reapplied; any failure is logged rather than thrown.
            dismissSystemBar(from, true);
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "checkThemeAndDismissSystemBar, Throwable: " + th.toString());
        }
    }

    private void dismissSystemBar(String from, boolean force) {
        if (AndroidUtile.GetAndroidVersionCode() < 19) {
            /// 19 以上才有此属性
            return;
        }

        try {
            if (from == null) {
                from = "null";
            }
            if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "dismissSystemBar, from: " + from + ", forceSet: " + force);
            }
            // Clearing to VISIBLE first, together with skipping the equality shortcut below, means
            // a forced call always writes the new flags again.
            if (force) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            // When not forced, the current flags are compared with the wanted ones so that an
            // identical value is not set again.
            int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            int newSystemUiVisibility = getNewSystemUiVisibility();
            if (newSystemUiVisibility == systemUiVisibility && force == false) {
                /// 系统状态 和 新状态相同，且不强制设置，则直接返回
                return;
            }
            getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
        }
        catch (Throwable th) {
            Log.e("MobaGameUnityActivity", "dismissSystemBar, from: " + from + ", Throwable: " + th.toString());
        }
    }

    private void checkResources() {

        // The first match wins in this order. For example, if only Resources4-1.dat exists, the
        // name becomes Resources4-1.dat and the count 4. If none exist, UnityConfig keeps whatever
        // values it already held.
        if (FileUtile.IsFileExist("Resources.dat")) {
            UnityConfig.Z7RESOURCE_NAME = "Resources.dat";
            UnityConfig.kZ7RESOURCE_COUNT = 1;
        } else if (FileUtile.IsFileExist("Resources2-1.dat")) {
            UnityConfig.Z7RESOURCE_NAME = "Resources2-1.dat";
            UnityConfig.kZ7RESOURCE_COUNT = 2;
        } else if (FileUtile.IsFileExist("Resources4-1.dat")) {
            UnityConfig.Z7RESOURCE_NAME = "Resources4-1.dat";
            UnityConfig.kZ7RESOURCE_COUNT = 4;
        } else if (FileUtile.IsFileExist("Resources8-1.dat")) {
            UnityConfig.Z7RESOURCE_NAME = "Resources8-1.dat";
            UnityConfig.kZ7RESOURCE_COUNT = 8;
        }
    }

    /**
     * Starts one extraction run; a null or empty info becomes "Extract With" in logs and reports,
     * and a second call while a run is in progress is ignored.
     */
    private void extractAll(String info) {
        String useInfo = "Extract With";
        if (info != null && info.isEmpty() == false) {
            useInfo = info;
        }
        if (mIsExtracting) {
            Log.w("MobaGameUnityActivity", "extractAll, info: " + useInfo + ", extracting...");
            return;
        }

        ///显示进度条
        showExtractScreen();


        // Set only after showExtractScreen, because that method returns early while the flag is
        // true; setting it first would leave the screen hidden and the timer never started.
        mIsExtracting = true;
        mExtractRealPercent = 0;
        mExtractFakePercent = 0;

        mResourceTotalCount = 0;
        mResourceSucceededCount = 0;
        mResourceFailedCount = 0;

        if (mExtractTaskMap != null && mExtractTaskMap.size() > 0) {
            Log.d("MobaGameUnityActivity", "extractAll, clear tasks");
            mExtractTaskMap.clear();
        }
        mExtractTaskCount = 0;

        mExtractTotalFileCount = 0;
        mExtractProgressFileCount = 0;

        // The stored result is cleared before any task is queued.
        Utile.SetSharedPreferences(this, "__Extracted_Result__", "", true);

        try {
            // The extract id joins the APK id, install id and scene session id with "&". It is
            // stored, the first-start-after-extract marker is cleared, and AppInfo is updated; a
            // failure here is reported but does not stop extraction.
            String extractUUId = (AppInfo.getAPKUUId()) + "&" + AppInfo.getInstallUUID(this) + "&" + AppInfo.getSceneSessionId();
            Utile.SetSharedPreferences(this, "__Extracted_UUID__", extractUUId, true);
            Utile.SetSharedPreferences(this, "__First_Start_After_Extracted__", "", true);
            AppInfo.setExtractUUId(extractUUId);
        }
        catch (Throwable th) {
            String errInfo = "extractAll, info: " + useInfo + ", SetExtractInfo, Throwable: " + th.toString();
            Log.e("MobaGameUnityActivity", errInfo);
            unity2017_launch_log.report("MobaGameUnityActivity", errInfo);
        }

        ///记录开始时间
        mBeginExtractTime = SystemClock.elapsedRealtime();
        ///记录开始时的物理内存
        if (AndroidUtile.GetAndroidVersionCode() <= 28) {
            // PSS is sampled only on API 28 and below; on newer systems mBeginExtractPSS keeps its
            // previous value, which is initially 0.
            mBeginExtractPSS = AndroidUtile.GetTotalPSS(this);
        }

        // 0x1000000 is 16,777,216 bytes, divided evenly by the part count; with 4 parts each task
        // gets 4,194,304. A count of 0 or less uses the full value, which avoids dividing by zero.
        long splitSize = UnityConfig.kZ7RESOURCE_COUNT > 0 ? 0x1000000L / UnityConfig.kZ7RESOURCE_COUNT : 0x1000000L;

        mZ7Version = SevenZipInterface.getVersion();

        Utile.SetSharedPreferences(this, "__Extracted_Version__", mZ7Version, true);

        unity2017_launch_log.reportExtract("Extract Start", 0
                , useInfo, mBeginExtractPSS, 0
                , UnityConfig.kZ7RESOURCE_COUNT, mZ7Version);

        // Task callbacks are delivered on the looper of the thread calling extractAll, which must
        // therefore have one.
        SevenZipManager.getInstance().setHandlerCallback(Looper.myLooper(), this);
        try {
            String resourceBeforeSplit = UnityConfig.Z7RESOURCE_NAME;
            String resourcesFormat = String.valueOf(UnityConfig.kZ7RESOURCE_COUNT) + "-1";
            for (int i = 1; i <= UnityConfig.kZ7RESOURCE_COUNT; ++i) {
                /// id = i, 意味着 1 开始的，与 kZ7RESOURCE_COUNT 相对应的 id
                ++mResourceTotalCount;
                // Builds the name of part i. With Resources4-1.dat and i = 3, "4-1" becomes "4-3",
                // giving Resources4-3.dat. For Resources.dat, "1-1" is not found, so the single
                // task uses the name unchanged.
                String fullSourceName = resourceBeforeSplit.replace(resourcesFormat, String.valueOf(UnityConfig.kZ7RESOURCE_COUNT) + "-" + i);
                // Used only for reporting: 5,000,000 bytes times about 1/1,048,576 is 4.77, which
                // rounds up to 5. It stays 0 if the size lookup throws.
                int fileSize = 0;
                try {
                    long realFileSize = FileUtile.GetFileSize(fullSourceName);
                    // size in MB, rounded up
                    fileSize = (int) Math.ceil(realFileSize * 9.536743e-7f);
                }
                catch (Throwable th) {
                    Log.e("MobaGameUnityActivity", "extractAll, info: " + useInfo + ", Extract Resources.dat GetFileSize, Throwable: " + th.toString());
                }
                // The task id equals the part number, from 1 to kZ7RESOURCE_COUNT, so the ids are
                // unique within a run.
                SevenZipManager.getInstance().addAssetTask(i, getAssets(), fullSourceName, mPersistentAssetsDataPath, splitSize);

                unity2017_launch_log.reportExtract(useInfo, fileSize, fullSourceName
                        , mBeginExtractPSS, mEndExtractPSS
                        , UnityConfig.kZ7RESOURCE_COUNT, mZ7Version);
            }
        }
        catch (Throwable th) {
            // An exception here stops queuing the remaining parts, but the ResourcesExtractor
            // below is still started.
            String errInfo = "extractAll, info: " + useInfo + ", Extract Resources.dat, Throwable: " + th.toString();
            Log.e("MobaGameUnityActivity", errInfo);
            unity2017_launch_log.report("MobaGameUnityActivity", errInfo);
        }

        try {
            // Receives the same output path, split size, starting PSS and 7z version as the queued
            // tasks; a failure to start it is logged and reported.
            mResourcesExtractor = new ResourcesExtractor(this, useInfo, mPersistentAssetsDataPath, splitSize, mBeginExtractPSS, mZ7Version);
            mResourcesExtractor.execute();
        }
        catch (Throwable th) {
            String errInfo = "extractAll, info: " + useInfo + ", exec ResourcesExtractor, Throwable: " + th.toString();
            Log.e("MobaGameUnityActivity", errInfo);
            unity2017_launch_log.report("MobaGameUnityActivity", errInfo);
        }
    }

    /// 支持进度条
    private void showExtractScreen() {
        // A no-op while a run is active. The view is inflated once and reused by later runs, and
        // its widgets and timer are set up again each time.
        if (mIsExtracting) {
            Log.d("MobaGameUnityActivity", "showExtractScreen, showing...");
            return;
        }
        Log.d("MobaGameUnityActivity", "showExtractScreen...");
        // Inflated and attached only on the first call, wrapped in content and placed at the top
        // centre above the Unity view.
        if (mExtractScreenView == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 0;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            mExtractScreenView = getLayoutInflater().inflate(R.layout.extract_screen, null);
            addContentView(mExtractScreenView, params);
        }

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        View extractParent = findViewById(R.id.extrator_parent);
        // Made visible at full alpha before the fade-in starts, so a screen hidden by an earlier
        // run shows again.
        extractParent.setVisibility(View.VISIBLE);
        extractParent.setAlpha(1.0f);
        extractParent.startAnimation(fadeInAnimation);


        ImageView progressbar = findViewById(R.id.progress_bar);
        mExtractProgressBar = (ClipDrawable) (progressbar.getDrawable());
        // ClipDrawable levels run from 0 to 10000; starting at 0 shows an empty bar.
        mExtractProgressBar.setLevel(0);

        mExtractProgressBarLabel = findViewById(R.id.progress_number_label);
        mExtractProgressBarLabel.setText("");

        /// 0.05 秒刷新屏幕
        mExtractRunnable = new Runnable() {
            @Override
            public void run() {
                ///假人的实际值往上走
                mExtractFakePercent++;
                // Each tick adds 1 to the fake value, and 2 more while it is behind the real
                // value. For example, with real at 40 and fake at 10, the fake value becomes 13
                // and the display shows 6 + 20 = 26.
                if (mExtractFakePercent < mExtractRealPercent) {
                    /// 假人的实际值快速追赶真人
                    mExtractFakePercent += 2;
                }
                // Once real reaches 99, or 100, the fake value jumps by a further 5, or 20, so the
                // bar closes out quickly; it is then capped at 100.
                if (mExtractRealPercent >= 100) {
                    mExtractFakePercent += 20;
                } else if (mExtractRealPercent >= 99) {
                    mExtractFakePercent += 5;
                }


                if (mExtractFakePercent > 100) {
                    mExtractFakePercent = 100;
                }

                // Each half is truncated on its own: fake 99 and real 100 give 49 + 50 = 99, and
                // only fake 100 with real 100 gives 100.
                int percent = (int) (mExtractFakePercent * 0.5f) + (int) (mExtractRealPercent * 0.5f);

                // Multiplying by 100 maps 0..100 percent onto ClipDrawable's 0..10000 level range.
                mExtractProgressBar.setLevel((int) (percent * 100));
                mExtractProgressBarLabel.setText("" + percent + "%");

                // With fake capped at 100 it contributes at most 50, so completion also needs the
                // real value to be at least 100.
                if (percent >= 100) {
                    ///完成了
                    if (mExtractHandler != null && mExtractRunnable != null) {
                        mExtractHandler.removeCallbacks(mExtractRunnable);
                        mExtractHandler = null;
                        mExtractRunnable = null;
                    }
                    // Cleared before hideExtractScreen and preSetup run, so a new extractAll
                    // started from them is not rejected.
                    mIsExtracting = false;

                    hideExtractScreen();
                    ///执行后续的预操作
                    preSetup("onExtractFinished");
                } else {
                    if (mExtractHandler != null && mExtractRunnable != null) {
                        /// 0.05 秒刷新一次
                        mExtractHandler.postDelayed(mExtractRunnable, 50);
                    }
                }
            }
        };

        // Bound to the main looper, so the bar and label are updated on the UI thread whichever
        // thread started the run.
        mExtractHandler = new Handler(Looper.getMainLooper());

        /// 0.05 秒刷新一次
        mExtractHandler.postDelayed(mExtractRunnable, 50);
    }

	/**
	 * Idempotent: once the view field has been cleared, later calls return here without touching
	 * tasks or counters.
	 */
	private void hideExtractScreen() {
		if (mExtractScreenView == null) {
			Log.d("MobaGameUnityActivity", "hideExtractScreen, hided...");
			return;
		}
		Log.d("MobaGameUnityActivity", "hideExtractScreen...");

		try {
			// Pending callbacks are removed first so the progress runnable cannot fire after
			// teardown; the extractor is then cancelled and its temporary resources deleted.
			if (mExtractHandler != null && mExtractRunnable != null) {
				mExtractHandler.removeCallbacks(mExtractRunnable);
			}
			mExtractHandler = null;
			mExtractRunnable = null;
			if (mResourcesExtractor != null) {
				try {
					mResourcesExtractor.cancel(true);
				} catch (Throwable e) {
				}
				ResourcesExtractor.delTmpResources();
				mResourcesExtractor = null;
			}
		} catch (Throwable e) {
		}

		if (mExtractScreenView != null) {
			// The field is cleared before posting, so a second call takes the early return; the
			// actual hide and removal run later on the view's own message queue.
			final View scrView = mExtractScreenView;
			mExtractScreenView = null;
			scrView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrView.setVisibility(View.GONE);
					ViewParent parent = scrView.getParent();
					if (parent != null) {
						Log.d("MobaGameUnityActivity", "hideExtractScreen, remove extractScreenView from parent: " + parent.toString());
						try {
							((ViewGroup) parent).removeView(scrView);
						} catch (Throwable e) {
						}
					}
					System.gc();
				}
			}, 1);
		}

		// Counters are reset so a later insertOrReplaceTask rebuilds them from an empty map.
		if (mExtractTaskMap != null && mExtractTaskMap.size() > 0) {
			Log.d("MobaGameUnityActivity", "hideExtractScreen, clear tasks");
			mExtractTaskMap.clear();
		}
		mExtractTaskCount = 0;
		mExtractTotalFileCount = 0;
		mExtractProgressFileCount = 0;
	}

	/**
	 * Inserts or replaces the task and resums every task's counts; for example tasks at 40 of 100
	 * and 10 of 50 files give progress 50 and total 150. The inner catch swallows map errors so
	 * the unlock below is still reached.
	 */
	private void insertOrReplaceTask(SevenZipTask task) {
		try {
			mExtractTaskMapLock.lock();
			try {
				mExtractTaskMap.put(String.valueOf(task.getId()), task);
				mExtractTaskCount = mExtractTaskMap.size();
				mExtractTotalFileCount = 0;
				mExtractProgressFileCount = 0;
				Iterator<Map.Entry<String, SevenZipTask>> iterTask = mExtractTaskMap.entrySet().iterator();
				Map.Entry<String, SevenZipTask> entryTask = null;
				SevenZipTask task1 = null;
				while (iterTask.hasNext()) {
					entryTask = iterTask.next();
					task1 = entryTask.getValue();
					mExtractTotalFileCount += task1.getTotalFileCount();
					mExtractProgressFileCount += task1.getCurrentFileCount();
				}
			} catch (Throwable e) {
				Log.e("MobaGameUnityActivity", "insertOrReplaceTask, Map, Throwable: " + e.toString());
			}
			mExtractTaskMapLock.unlock();
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "insertOrReplaceTask, Throwable: " + e.toString());
		}
	}

	@Override
	public void onSevenZipTaskStart(SevenZipTask task) {
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "onSevenZipTaskStart, id: " + task.getId() + ", filePath: " + task.getFilePath());
		}
	}

	@Override
	public void onSevenZipTaskSetTotalFileCount(SevenZipTask task) {
		insertOrReplaceTask(task);
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "onSevenZipTaskSetTotalFileCount, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", totalFileCount: "
					+ task.getTotalFileCount() + "/" + mExtractTotalFileCount + ", taskCount: " + mExtractTaskCount + "/" + mResourceTotalCount);
		}
	}

	@Override
	public void onSevenZipTaskSetProgress(SevenZipTask task) {
		insertOrReplaceTask(task);
		// Until every expected archive has reported, the total covers only some archives and the
		// percentage would overstate progress, so nothing is computed.
		if (mExtractTaskCount < mResourceTotalCount) {
			return;
		}

		// Done in float to avoid integer truncation before the division, e.g. 75 of 300 files
		// gives 25.
		mExtractRealPercent = (int) (((float) mExtractProgressFileCount * 100.0f) / (float) mExtractTotalFileCount);
		// Held at 99 so that 100 is reached only after checkAllExtractFinished has written its
		// markers.
		if (mExtractRealPercent >= 100) {
			Log.d("MobaGameUnityActivity", "Extract Real Percent is 100");
			mExtractRealPercent = 99;
		}
	}

	@Override
	public void onSevenZipTaskFailed(SevenZipTask task) {
		int errorCode = 0;
		String errorMessage = null;
		// The failure lock is held across the disk probe, so concurrent failures bump the counter
		// and probe the disk one at a time.
		mExtractFailedLock.lock();
		++mResourceFailedCount;
		errorCode = task.getErrorCode();
		errorMessage = task.getErrorMsg();
		if (errorMessage == null) {
			errorMessage = "";
		}
		String diskMsg = "";
		// Probes the disk by rewriting a one-byte checkDiskMsg.dat; if that throws, the exception
		// text goes into the report, shortened to just "No space left on device" when it contains
		// that phrase.
		try {
			File checkFile = new File(mPersistentAssetsDataPath + "/checkDiskMsg.dat");
			if (checkFile.exists()) {
				checkFile.delete();
			}
			checkFile.createNewFile();
			try (FileOutputStream outStr = new FileOutputStream(checkFile, true)) {
				outStr.write(1);
				outStr.flush();
			}
		} catch (Throwable tm) {
			diskMsg = tm.toString();
			if (diskMsg.contains("No space left on device")) {
				diskMsg = "No space left on device";
			}
		}
		mExtractFailedLock.unlock();
		// The persistent data path is removed from the task's error message so only the relative
		// part is reported.
		String failedMsg = "Extract Failed. (ErrorCode: " + errorCode + ", ErrorMessage: " + errorMessage.replace(mPersistentAssetsDataPath, "")
				+ ", CheckDisk: [" + diskMsg + "], RetryCount: " + task.getRetryCount() + "/" + task.getMaxRetryCount() + ")";
		Log.e("MobaGameUnityActivity", "onSevenZipTaskFailed, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", " + failedMsg);
		long usedTime = SystemClock.elapsedRealtime() - mBeginExtractTime;
		int endExtractPSS = 0;
		// PSS is read only when the reported version code is 28 or lower; otherwise 0 is reported
		// as the end value.
		if (AndroidUtile.GetAndroidVersionCode() <= 28) {
			endExtractPSS = AndroidUtile.GetTotalPSS(MobaGameUnityActivity.this);
		}
		unity2017_launch_log.reportExtract(failedMsg, usedTime, task.getFilePath(), mBeginExtractPSS, endExtractPSS, UnityConfig.kZ7RESOURCE_COUNT,
				mZ7Version);
		// The failure still counts toward completion, so a batch with failures reaches the final
		// check.
		checkAllExtractFinished();
		try {
			// Toast creation is posted to the UI thread, since this callback comes from a task,
			// and is shown only while the app is in the foreground.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (AndroidUtile.isAppInForeground(MobaGameUnityActivity.this, MobaGameUnityActivity.this.getPackageName())) {
							Toast.makeText(MobaGameUnityActivity.this, com.privotix.unityplugin.unitylauncher.R.string.SpaceTipsNew, Toast.LENGTH_LONG).show();
						}
					} catch (Throwable e) {
						Log.e("MobaGameUnityActivity", "onSevenZipTaskFailed, makeText, Throwable: " + e.toString());
					}
				}
			});
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "onSevenZipTaskFailed, Throwable: " + e.toString());
		}
	}

	@Override
	public void onSevenZipTaskSucceeded(SevenZipTask task) {
		mExtractSucceededLock.lock();
		++mResourceSucceededCount;
		mExtractSucceededLock.unlock();
		if (AppInfo.isDebugMode()) {
			if (task.getRetryCount() > 0) {
				Log.d("MobaGameUnityActivity", "onSevenZipTaskSucceeded, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", retryCount: "
						+ task.getRetryCount() + "/" + task.getMaxRetryCount());
			} else {
				Log.d("MobaGameUnityActivity", "onSevenZipTaskSucceeded, id: " + task.getId() + ", filePath: " + task.getFilePath());
			}
		}
		long usedTime = SystemClock.elapsedRealtime() - mBeginExtractTime;
		int endExtractPSS = 0;
		if (AndroidUtile.GetAndroidVersionCode() <= 28) {
			endExtractPSS = AndroidUtile.GetTotalPSS(MobaGameUnityActivity.this);
		}
		unity2017_launch_log.reportExtract("Extract Succeeded", usedTime, task.getFilePath(), mBeginExtractPSS, endExtractPSS, UnityConfig.kZ7RESOURCE_COUNT,
				mZ7Version);
		// Runs the completion check after every success; only the call that sees the full count
		// goes on past its early return.
		checkAllExtractFinished();
	}

	/**
	 * Proceeds only when succeeded plus failed reaches the expected total; with 4 archives, 3
	 * successes and 1 failure reach the failure branch.
	 */
	private void checkAllExtractFinished() {
		mExtractSucceededLock.lock();
		int succeededCount = mResourceSucceededCount;
		mExtractSucceededLock.unlock();
		mExtractFailedLock.lock();
		int failedCount = mResourceFailedCount;
		mExtractFailedLock.unlock();
		int finishCount = succeededCount + failedCount;
		if (Utile.isDebug()) {
			Log.d("MobaGameUnityActivity", "checkAllExtractFinished, " + succeededCount + " + " + failedCount + "/" + mResourceTotalCount);
		}
		if (finishCount < mResourceTotalCount) {
			return;
		}
		// The override-install marker is set and three preference keys are cleared whatever the
		// outcome, before the failed and succeeded paths split.
		String checkOverrideUUID = AppInfo.getOverrideInstallUUID(true);
		AppInfo.setOverrideInstall(MobaGameUnityActivity.this, checkOverrideUUID, true);
		Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__LastCopyPlatform__", "", true);
		Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__ENABLE_LIBUNITY_APKUUID_V2__", "", true);
		Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__EXTERNAL_LIBUNITY_APKUUID__", "", true);
		// Any failure records result "1" and shows the error, then returns before the version file
		// and marker files are written.
		if (failedCount > 0) {
			client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kExtract, client_loginv2_data.ministep.kExtractFailed);
			Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__Extracted_Result__", "1", true);
			showNoSpaceError("checkAllExtractFinished, failedCount: " + failedCount, "", true);
			return;
		}
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kExtract, client_loginv2_data.ministep.kExtractEnd);
		try {
			// File writes and result flags for the success path run on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean writeFileError = false;
					try {
						String assetDataPath = mPersistentAssetsDataPath;
						String assetsPathName = "version/android/realversion.xml";
						String assetsSavePath = assetDataPath + "version/android";
						// Copies realversion.xml from the APK assets into the persistent data
						// path; a failed copy is treated like a write failure.
						if (!AndroidUtile.CopyAsset(getAssets(), assetsPathName, assetsSavePath, "realversion.xml")) {
							showNoSpaceError("checkAllExtractFinished, Utils.CopyAsset realversion.xml failed", "", true);
							writeFileError = true;
						}

						try {
							// The _extractor_ marker is deleted and rewritten with a single byte;
							// if this fails, the error is shown and flagged like the copy failure.
							File checkFile = new File(mExtractorPath);
							try {
								if (checkFile.exists()) {
									checkFile.delete();
								}
							} catch (Throwable t) {
							}
							checkFile.createNewFile();
							try (FileOutputStream outStr = new FileOutputStream(checkFile, true)) {
								outStr.write(1);
								outStr.flush();
							}
							if (Utile.isDebug()) {
								Log.d("MobaGameUnityActivity", "Extract Stop, write _extractor_: " + mExtractorPath);
							}
						} catch (Throwable e) {
							String errInfo = "checkAllExtractFinished, write extrator Throwable: " + e.toString();
							Log.e("MobaGameUnityActivity", errInfo);
							showNoSpaceError(errInfo, "", true);
							writeFileError = true;
						}

						// If either write failed, the marker is removed so it exists only when
						// both succeeded, and result "2" is stored instead of "0".
						if (writeFileError) {
							try {
								File extractor = new File(mExtractorPath);
								if (extractor.exists()) {
									extractor.delete();
								}
							} catch (Throwable e) {
							}
							Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__Extracted_Result__", "2", true);
							return;
						}

						// Success records the persistent files path and result "0" before the
						// once-flag is written.
						Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__Extracted_PersistentFilesPath__", mPersistentFilesPath, true);
						Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__Extracted_Result__", "0", true);

						try {
							File onceflag = new File(mPersistentAssetsDataPath + "/onceflag.dat");
							if (onceflag.exists()) {
								onceflag.delete();
							}
							onceflag.createNewFile();
							try (FileOutputStream outStr = new FileOutputStream(onceflag, true)) {
								outStr.write(1);
								outStr.flush();
							}
						} catch (Throwable e) {
							String checkDiskMsg = "checkAllExtractFinished, write onceflag Throwable: " + e.toString();
							Log.e("MobaGameUnityActivity", checkDiskMsg);
							unity2017_launch_log.report("MobaGameUnityActivity", checkDiskMsg);
						}

						mEndExtractTime = SystemClock.elapsedRealtime();
						// Unzip timestamp is stored in whole seconds since the epoch.
						AndroidUtile.SetUnzipTimestamp(MobaGameUnityActivity.this, System.currentTimeMillis() / 1000);
						if (AndroidUtile.GetAndroidVersionCode() <= 28) {
							mEndExtractPSS = AndroidUtile.GetTotalPSS(MobaGameUnityActivity.this);
						}
						long usedTime = mEndExtractTime - mBeginExtractTime;
						Log.d("MobaGameUnityActivity", "Extract Stop. Total time: " + usedTime + " MS, extractBeginPss: " + mBeginExtractPSS + " MB, extractEndPss: "
								+ mEndExtractPSS + " MB, threadCount: " + UnityConfig.kZ7RESOURCE_COUNT + ", checkOverrideUUID: " + checkOverrideUUID);
						unity2017_launch_log.reportExtract("Extract Stop", usedTime, mExtractorPath, mBeginExtractPSS, mEndExtractPSS,
								UnityConfig.kZ7RESOURCE_COUNT, mZ7Version);
						// The only place the percentage reaches 100.
						mExtractRealPercent = 100;
					} catch (Throwable e) {
						String checkDiskMsg = "checkAllExtractFinished, 2 Throwable: " + e.toString();
						Log.e("MobaGameUnityActivity", checkDiskMsg);
						showNoSpaceError(checkDiskMsg, "", true);
					}

					try {
						// The background check only writes a log line; nothing else is done for a
						// backgrounded app.
						if (!AndroidUtile.isAppInForeground(MobaGameUnityActivity.this, MobaGameUnityActivity.this.getPackageName())) {
							Log.d("MobaGameUnityActivity", "checkAllExtractFinished, create background push notification");
						}
					} catch (Throwable e) {
						String checkDiskMsg = "checkAllExtractFinished, create background push notification Throwable: " + e.toString();
						Log.e("MobaGameUnityActivity", checkDiskMsg);
						unity2017_launch_log.report("MobaGameUnityActivity", checkDiskMsg);
					}
				}
			});
		} catch (Throwable e) {
			String checkDiskMsg = "checkAllExtractFinished, 1 Throwable: " + e.toString();
			Log.e("MobaGameUnityActivity", checkDiskMsg);
			unity2017_launch_log.report("MobaGameUnityActivity", checkDiskMsg);
			showNoSpaceError("checkAllExtractFinished", checkDiskMsg, true);
		}
	}

	/**
	 * Defaults to fake IL2CPP, and switches only when the backend is "RepackIL2CPP" and the engine
	 * supports load-lib logic. After this the two flags are always opposite.
	 */
	private void loadIL2CPP() {
		try {
			int arch = CPUArch.get(MobaGameUnityActivity.this);
			String scritptingBackend = UnityConfig.getScriptingBackend(MobaGameUnityActivity.this);
			mIsUseFakeIL2CPP = true;
			mIsEngineNeedLoadLibLogic = false;
			if ("RepackIL2CPP".equals(scritptingBackend) && mIsEngineSupportLoadLibLogic) {
				mIsUseFakeIL2CPP = false;
				mIsEngineNeedLoadLibLogic = true;
			}
			// Stores 0 when the engine needs load-lib logic and 1 otherwise.
			UnityPlayerPrefs.setInt(MobaGameUnityActivity.this, "newcoldstart_cpp_use_fake_il2cpp", mIsEngineNeedLoadLibLogic ? 0 : 1, true);
			UnityConfig.setPersistentAssetsDataPath(mPersistentAssetsDataPath);
			// Both init and the version lookup receive true whenever fake IL2CPP is kept.
			UnityConfig.init(MobaGameUnityActivity.this, !mIsEngineNeedLoadLibLogic);
			int repackILK2CPPVersion = UnityConfig.getRepackIL2CPPVersion(MobaGameUnityActivity.this, !mIsEngineNeedLoadLibLogic);
			String debugInfo = "loadIL2CPP, CPUArchitecture: " + arch;
			// Architecture codes 1, 3 and 2 are labelled x86, arm64 and arm in the log; other
			// codes get no label.
			if (arch == 1) {
				debugInfo += "(x86)";
			} else if (arch == 3) {
				debugInfo += "(arm64)";
			} else if (arch == 2) {
				debugInfo += "(arm)";
			}
			if ("RepackIL2CPP".equals(scritptingBackend)) {
				debugInfo += ", This is Repack IL2CPP version: " + repackILK2CPPVersion;
			} else if ("IL2CPP".equals(scritptingBackend)) {
				debugInfo += ", This is Unity IL2CPP version";
			} else if ("Mono".equals(scritptingBackend)) {
				debugInfo += ", This is Unity Mono version";
			}
			// The assembled line records allocator type, hash settings from DynamicSOLoader and
			// the backend flags, and is both logged and reported.
			debugInfo += ", allocator: " + mUnityMemoryAllocatorType
					+ ", useMD5: " + DynamicSOLoader.getInstance().useMD5()
					+ ", useXXHash: " + DynamicSOLoader.getInstance().checkUseXXHash() + ", lXXHashSeed: " + DynamicSOLoader.getInstance().getXXHashSeed()
					+ ", useFakeIL2CPP: " + mIsUseFakeIL2CPP
					+ ", isEngineSupportLoadLibLogic: " + mIsEngineSupportLoadLibLogic
					+ ", isEngineNeedLoadLibLogic: " + mIsEngineNeedLoadLibLogic;
			Log.d("MobaGameUnityActivity", debugInfo);
			unity2017_launch_log.setScriptingBackend(scritptingBackend);
			unity2017_launch_log.report("MobaGameUnityActivity", debugInfo);
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "loadIL2CPP, Throwable: " + e.toString());
		}
	}

	/**
	 * Applies only on API 28 and above: content extends into display-cutout short edges, and
	 * status and navigation bars are hidden with a translucent navigation bar.
	 */
	private void setFullScreenWindowsAndroidP() {
		try {
			//全面屏适配 start
			if (Build.VERSION.SDK_INT >= 28) {
				Window mWindow = getWindow();
				WindowManager.LayoutParams attrs = mWindow.getAttributes();
				int LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = 0x00000003;
				attrs.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				mWindow.setAttributes(attrs);

				View decorView = mWindow.getDecorView();
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
								View.SYSTEM_UI_FLAG_FULLSCREEN |
								View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

				mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
			//全面屏适配 end
		} catch (Throwable e) {
			Log.e("MobaGameUnityActivity", "setFullScreenWindowsAndroidP, Throwable: " + e.toString());
		}
	}

	private void initWebViewSettings() {
		try {
			// WebView.setDataDirectorySuffix exists from API 28, and Android requires each process
			// that uses WebView to have its own data directory, so the main process (name equal to
			// the package) keeps the default and other processes get their process name as a
			// suffix.
			if (Build.VERSION.SDK_INT >= 28) {
				String processName = AndroidUtile.getProcessName(this);
				if (processName != null && !processName.equals(getPackageName())) {
					WebView.setDataDirectorySuffix(processName);
				}
			}
		} catch (Throwable exception) {
			Log.e("MobaGameUnityActivity",
					"initWebViewSettings, setDataDirectorySuffix, Throwable: " + exception.toString());
		}
	}

	private void showSplashLogo() {
		if (this.mIsSplashLogoPlaying.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, showSplashLogo, showing...");
			}
			return;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, showSplashLogo");
		}
		this.mIsSplashLogoPlaying.set(true);
		// Only the stay value is read with false here; it is read again with true in
		// onAnimationEnd once the fade-in ends.
		String startDurationText = this.getAndResetSharedPreferences("__SplashLogoStartDuration__", "0", true);
		String endDurationText = this.getAndResetSharedPreferences("__SplashLogoEndDuration__", "0", true);
		String stayDurationText = this.getAndResetSharedPreferences("__SplashLogoStayDuration__", "0", false);
		long endDuration = 0L;
		long stayDuration = 0L;
		long startDuration = 0L;
		// A single parse failure leaves that value and every later value in this block at 0, which
		// falls back to the defaults below.
		try {
			startDuration = Long.parseLong(startDurationText);
			stayDuration = Long.parseLong(stayDurationText);
			endDuration = Long.parseLong(endDurationText);
		} catch (Throwable throwable) {
			// empty catch block
		}
		// Fallback deadline; for example start 300, end 200 and stay 2000 give 2500 ms, while a
		// missing start or end keeps 1200 ms.
		long totalDuration = 1200L;
		if (startDuration != 0L && endDuration != 0L) {
			totalDuration = startDuration + endDuration + stayDuration;
		}
		try {
			// The deadline is capped so the splash can never last past 5000 ms, and the timer
			// fires 100 ms after it (5100 ms at most).
			if (totalDuration > 5000L) {
				totalDuration = 5000L;
			}
			Handler handler = new Handler(Looper.getMainLooper());
			// Fallback that ends the splash even if the animation callbacks never arrive;
			// stopSplashLogo ignores it when the fade-out already ended the splash.
			handler.postDelayed(new Runnable() {

				public void run() {
					MobaGameUnityActivity.this.stopSplashLogo("onDelayed");
				}
			}, totalDuration + 100L);
		} catch (Throwable throwable) {
			Log.e("MobaGameUnityActivity",
					"UnityPlayer, SplashScreen, showSplashLogo, postDelayed, Throwable: "
							+ throwable.toString());
		}
		client_report_init.analysisStart(NLNodeTypeJ.kShowSplashLogo);
		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kShowSplashLogo);
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kShowSplashLogo,
				client_loginv2_data.ministep.kShowSplashLogoStart);
		try {
			// -1 is MATCH_PARENT for both sizes and gravity 17 is Gravity.CENTER.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
			layoutParams.gravity = 17;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			this.mSplashLogoView = this.getLayoutInflater()
					.inflate(com.privotix.unityplugin.unitylauncher.R.layout.splash_screen, null);
			this.mSplashLogoView.setAlpha(1.0f);
			// Visibility 0 is View.VISIBLE.
			this.mSplashLogoView.setVisibility(0);
			this.mViewContainer.addView(this.mSplashLogoView, layoutParams);
			this.mSplashLogoAnimationFadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(),
					com.privotix.unityplugin.unitylauncher.R.anim.fade_in);
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, showSplashLogo"
						+ ", startDuration: " + startDuration
						+ ", endDuration: " + endDuration);
			}
			long defaultDuration = this.mSplashLogoAnimationFadeIn.getDuration();
			// A configured start duration wins; otherwise the fade-in is capped at 1000 ms, and a
			// shorter resource duration is kept.
			if (startDuration != 0L) {
				this.mSplashLogoAnimationFadeIn.setDuration(startDuration);
			} else if (defaultDuration > 1000L) {
				this.mSplashLogoAnimationFadeIn.setDuration(1000L);
			}
			this.mSplashLogoAnimationFadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(),
					com.privotix.unityplugin.unitylauncher.R.anim.fade_out);
			defaultDuration = this.mSplashLogoAnimationFadeOut.getDuration();
			// Same rule for the fade-out, with a 200 ms cap when no end duration is configured.
			if (endDuration != 0L) {
				this.mSplashLogoAnimationFadeOut.setDuration(endDuration);
			} else if (defaultDuration > 200L) {
				this.mSplashLogoAnimationFadeOut.setDuration(200L);
			}
			// Both animations report to this activity, whose onAnimationEnd chains fade-in, stay
			// delay and fade-out.
			this.mSplashLogoAnimationFadeIn.setAnimationListener(this);
			this.mSplashLogoAnimationFadeOut.setAnimationListener(this);
			this.mSplashLogoView.startAnimation(this.mSplashLogoAnimationFadeIn);
			// Brings the logo above the Unity player view that is already in the container.
			this.mSplashLogoView.bringToFront();
		} catch (Throwable throwable) {
			String message = "UnityPlayer, SplashScreen, showSplashLogo, Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
			// Any failure while building the splash ends it at once, so the launch sequence still
			// reaches onSplashLogoFinished.
			this.stopSplashLogo("Throwable");
		}
	}

	private void stopSplashLogo(String from) {
		if (!this.mIsSplashLogoPlaying.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from)
								+ ", stopSplashLogo, stoped");
			}
			return;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, from: "
					+ (from == null ? "null" : from)
					+ ", stopSplashLogo");
		}
		// The flag is cleared and views are touched on the UI thread because the timer or
		// animation callbacks may call this from elsewhere. Repeated calls are absorbed because
		// removeSplashLogoView returns when the view is already gone and onSplashLogoFinished is
		// latched.
		this.runOnUiThread(new Runnable() {

			public void run() {
				MobaGameUnityActivity.this.mIsSplashLogoPlaying.set(false);
				client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kShowSplashLogo,
						client_loginv2_data.ministep.kShowSplashLogoEnd);
				MobaGameUnityActivity.this.removeSplashLogoView("stopSplashLogo");
				MobaGameUnityActivity.this.onSplashLogoFinished("stopSplashLogo");
				client_report_init.analysisEnd(NLNodeTypeJ.kShowSplashLogo);
			}
		});
	}

	/**
	 * Detaches and cancels both animations before removing the view, so neither can call
	 * onAnimationEnd and restart the chain after the splash is ended.
	 */
	private void removeSplashLogoView(String from) {
		if (this.mSplashLogoView == null) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, removeSplashLogoView\uff0c from: "
								+ (from == null ? "null" : from));
			}
			return;
		}
		if (this.mSplashLogoAnimationFadeIn != null) {
			this.mSplashLogoAnimationFadeIn.setAnimationListener(null);
			this.mSplashLogoAnimationFadeIn.cancel();
			this.mSplashLogoAnimationFadeIn = null;
		}
		if (this.mSplashLogoAnimationFadeOut != null) {
			this.mSplashLogoAnimationFadeOut.setAnimationListener(null);
			this.mSplashLogoAnimationFadeOut.cancel();
			this.mSplashLogoAnimationFadeOut = null;
		}
		// The field is cleared at once so later calls return early, while the real removal runs 1
		// ms later on the view's own message queue.
		if (this.mSplashLogoView != null) {
			View view = this.mSplashLogoView;
			this.mSplashLogoView = null;
			String removeFrom = from;
			view.postDelayed(new Runnable() {

				public void run() {
					// Visibility 8 is View.GONE, which hides the view even if removing it from its
					// parent fails.
					view.setVisibility(8);
					ViewParent viewParent = view.getParent();
					if (viewParent != null) {
						if (AppInfo.isDebugMode()) {
							Log.d("MobaGameUnityActivity",
									"UnityPlayer, SplashScreen, removeSplashLogoView, from: "
											+ (removeFrom == null ? "null" : removeFrom)
											+ ", remove splashView from parent: " + viewParent.toString());
						}
						try {
							((ViewGroup) viewParent).removeView(view);
						} catch (Throwable throwable) {
							// empty catch block
						}
					}
				}
			}, 1L);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		try {
			// Only animations other than the two splash fades are logged; the splash ones need no
			// action when they start.
			if (animation != this.mSplashLogoAnimationFadeIn && animation != this.mSplashLogoAnimationFadeOut
					&& AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, SplashLogo, onAnimationStart: " + animation.toString());
			}
		} catch (Throwable throwable) {
			String message = "UnityPlayer, SplashScreen, SplashLogo, onAnimationStart, Throwable: "
					+ throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		try {
			// After the fade-in, the logo stays for the configured stay time (0 if unset or
			// unparsable) before the fade-out starts.
			if (animation == this.mSplashLogoAnimationFadeIn) {
				String stayDurationText = this.getAndResetSharedPreferences("__SplashLogoStayDuration__", "0", true);
				long stayDuration = 0L;
				try {
					stayDuration = Long.parseLong(stayDurationText);
				} catch (Throwable throwable) {
					// empty catch block
				}
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity",
							"UnityPlayer, SplashScreen, SplashLogo, onAnimationEnd staytime: " + stayDuration);
				}
				if (this.mSplashLogoView != null) {
					this.mSplashLogoView.postDelayed(new Runnable() {

						public void run() {
							// If removeSplashLogoView ran during the stay delay, the fade-in field
							// is already null and no fade-out is started on a removed view.
							if (mSplashLogoAnimationFadeIn != null) {
								mSplashLogoAnimationFadeIn.setAnimationListener(null);
								mSplashLogoAnimationFadeIn = null;
								if (mSplashLogoView != null) {
									mSplashLogoView.startAnimation(MobaGameUnityActivity.this.mSplashLogoAnimationFadeOut);
									mSplashLogoView.bringToFront();
								}
							}
						}
					}, stayDuration);
				}
			} else if (animation == this.mSplashLogoAnimationFadeOut) {
				// The fade-out ending is the normal way the splash ends, before the fallback
				// timer.
				this.stopSplashLogo("onAnimationEnd-FadeOut");
			} else if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity",
						"UnityPlayer, SplashScreen, SplashLogo, onAnimationEnd: " + animation.toString());
			}
		} catch (Throwable throwable) {
			String message = "UnityPlayer, SplashScreen, SplashLogo, onAnimationEnd, Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	private void onSplashLogoFinished(String from) {
		// Without this latch, a second path into here would run checkStartGame and the
		// splash-video check twice.
		if (this.mIsSplashLogoFinished.get()) {
			return;
		}
		this.mIsSplashLogoFinished.set(true);
		// checkStartGame runs before the splash-video check.
		this.checkStartGame("onSplashLogoFinished");
		if (from == null) {
			from = "null";
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, SplashScreen, onSplashLogoFinished, from: "
					+ from + ", isUnityPlayerRemoved: " + this.mIsUnityPlayerRemoved);
		}
		this.mSplashVideo.checkPlaySplashVideo(from);
	}

	private void showNoSpaceError(String reason, String tips, final boolean isShowPhoneStorage) {
		// The dialog is shown at most once per activity instance, even if several callers report
		// no space.
		if (this.mIsNoSpaceErrorShown) {
			return;
		}
		this.mIsNoSpaceErrorShown = true;
		if (reason == null) {
			reason = "";
		}
		if (tips == null) {
			tips = "";
		}

		final String errmsg = "Show no space error(" + reason + ")";
		Log.e("MobaGameUnityActivity", errmsg);
		unity2017_launch_log.report("MobaGameUnityActivity", errmsg);
		// An empty tip falls back to the SpaceTips string resource.
		final String fShowTips = tips == null || tips.isEmpty()
				? this.getString(com.privotix.unityplugin.unitylauncher.R.string.SpaceTips)
				: tips;
		runOnUiThread(new Runnable() {

			public void run() {
				// Any older dialog is dismissed first so only one no-space dialog is on screen.
				if (mNoSpaceErrorPromptDialog != null) {
					mNoSpaceErrorPromptDialog.dismiss();
					mNoSpaceErrorPromptDialog = null;
				}
				mNoSpaceErrorPromptDialog = new PromptDialog(MobaGameUnityActivity.this).setDialogType(4)
						.setAnimationEnable(true).setContentText(fShowTips)
						.setPositiveListener(com.privotix.unityplugin.unitylauncher.R.string.button_ok,
								new PromptDialog.OnPositiveListener() {
					@Override
					public void onClick(PromptDialog dialog) {
						dialog.dismiss();
						mNoSpaceErrorPromptDialog = null;
						// The OK button opens the system internal-storage settings when
						// isShowPhoneStorage is true; otherwise it restarts the app.
						if (isShowPhoneStorage) {
							Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
							startActivity(intent);
						} else {
							restart("showNoSpaceError");
						}
					}
				});
				mNoSpaceErrorPromptDialog.show();
			}
		});
	}

	private void restart(String from) {
		if (from == null) {
			from = "null";
		}
		// Restart runs once; later calls only log.
		if (this.mIsRestart) {
			Log.w("MobaGameUnityActivity", "restart, from: " + from + ", restart...");
			return;
		}
		this.mIsRestart = true;
		try {
			Intent intent = this.getIntent();
			if (intent != null) {
				// The launch intent is marked with -1 under "__ACTIVITY_TAG_" before the restart.
				intent.putExtra("__ACTIVITY_TAG_", -1);
			}
			Log.d("MobaGameUnityActivity", "restart"
					+ ", from: " + from
					+ ", pid: " + android.os.Process.myPid()
					+ ", tid: " + android.os.Process.myTid()
					+ ", threadId: " + Thread.currentThread().getId());
			// Pending reports get their wait before the app goes down.
			this.checkReport("restart");
			AndroidUtile.ReStart(this, 10);
		} catch (Throwable throwable) {
			String message = "restart, from: " + from + ", Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	private void killMe(String from) {
		if (from == null) {
			from = "null";
		}
		// Same one-shot guard as restart, using its own flag.
		if (this.mIsKilled) {
			Log.w("MobaGameUnityActivity", "killMe, from: " + from + ", killed...");
			return;
		}
		this.mIsKilled = true;
		try {
			Intent intent = this.getIntent();
			if (intent != null) {
				intent.putExtra("__ACTIVITY_TAG_", -1);
			}
			Log.d("MobaGameUnityActivity", "killMe"
					+ ", from: " + from
					+ ", pid: " + android.os.Process.myPid()
					+ ", tid: " + android.os.Process.myTid()
					+ ", threadId: " + Thread.currentThread().getId());
			this.checkReport("killMe");
			try {
				// Finish and kill are wrapped separately so a failure in finish still lets the
				// process be killed.
				this.finish();
			} catch (Throwable throwable) {
				Log.e("MobaGameUnityActivity",
						"killMe, from: " + from + ", finish, Throwable: " + throwable.toString());
			}
			try {
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Throwable throwable) {
				Log.e("MobaGameUnityActivity",
						"killMe, from: " + from + ", killProcess, Throwable: " + throwable.toString());
			}
		} catch (Throwable throwable) {
			String message = "killMe, from: " + from + ", Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	// Waits up to about one second for pending reports to finish.
	private void checkReport(String from) {
		if (from == null) {
			from = "null";
		}
		try {
			// Polls every 50 ms and returns as soon as ReportManager and the cold-start log are
			// both idle; this blocks the calling thread.
			long startTime = SystemClock.elapsedRealtime();
			if (ReportManager.IsRunning()) {
				Log.w("MobaGameUnityActivity", "checkReport: " + from
						+ ", ReportManager is running...");
			}
			if (sdk_coldstartapp_elapsedtime_log.IsRunning()) {
				Log.w("MobaGameUnityActivity", "checkReport: " + from
						+ ", SDKCommonReport is running...");
			}
			long waited;
			do {
				if (!ReportManager.IsRunning() && !sdk_coldstartapp_elapsedtime_log.IsRunning()) return;
				try {
					Thread.sleep(50L);
				} catch (Throwable throwable) {
					// empty catch block
				}
				// With no report finishing, the loop ends after about 20 polls, and the log then
				// shows waited/1000 as 1 because of integer division.
				waited = SystemClock.elapsedRealtime() - startTime;
			} while (waited < 1000L);
			Log.w("MobaGameUnityActivity", "checkReport: " + from
					+ ", has been waiting for " + waited / 1000L
					+ " seconds, there may be a network error!");
		} catch (Throwable throwable) {
			String message = "checkReport: " + from + ", Throwable: " + throwable.toString();
			Log.e("MobaGameUnityActivity", message);
			unity2017_launch_log.report("MobaGameUnityActivity", message);
		}
	}

	private void preSetup(String from) {
		new PreSetupLogic(this, from).start();
	}

	final void GotoPresetup() {
		// The splash starts first so it is on screen while the pre-setup checks run.
		showSplashLogo();
		// The "__SDKOverrideExec__" preference is cleared before the override account and zone are
		// reported with the "preSetup" tag.
		Utile.SetSharedPreferences(this, "__SDKOverrideExec__", "", true);
		String str = Utile.GetSharedPreferences(this, "__SDKOverrideZoneId__", "");
		sdk_coldstartapp_elapsedtime_log.Report(this, "SDKOverride",
				Utile.GetSharedPreferences(this, "__SDKOverrideAccountId__", ""),
				str, "", "preSetup");
		doPreSetup();
	}

	private boolean checkExtract(String from) {
		// A non-empty result from canStartUnity means extraction is needed; it is then recorded in
		// AppInfo and shared preferences, reported as a login step, and started, and true tells
		// the caller extraction has begun.
		String info = UnityConfig.canStartUnity("MobaGameUnityActivity", from, true, true);
		if (info != null && !info.isEmpty()) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "checkExtract, from: "
						+ (from == null ? "null" : from)
						+ ", info: " + info);
			}
			AppInfo.setExtractAll(true);
			Utile.SetSharedPreferences(this, "__If_Extracted_Resources__", "1", true);
			client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kExtract);
			client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kExtract,
					client_loginv2_data.ministep.kExtractStart);
			this.extractAll("Extract With " + info);
			return true;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity",
					"checkExtract, from: " + (from == null ? "null" : from));
		}
		return false;
	}

	private void doPreSetup() {
		// The first call reports the pre-download step and configures PreDownloadLogic logging and
		// its persistent assets path before any check runs.
		if (this.mPreDownloadLogicCheckCount <= 0) {
			client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kPreDownload);
			client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kPreDownload,
					client_loginv2_data.ministep.kPreDownloadStart);
			PreDownloadLogic.setLoggable(AppInfo.isDebugMode());
			PreDownloadLogic.setPersistentAssetsDataPath(this.mPersistentAssetsDataPath);
		}
		++this.mPreDownloadLogicCheckCount;
		// Each call runs one check until the count passes the override type count. For example,
		// with a count of 2, calls one and two run PreDownloadLogic.check and the third call
		// finishes pre-setup.
		if (this.mPreDownloadLogicCheckCount <= PreDownloadLogic.getOverrideTypeCount()) {
			this.mUsePreDownloadLogic = PreDownloadLogic.check(this, this.mPreDownloadCheckResult);
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "doPreSetup"
						+ ", PreDownloadLogic.check " + this.mPreDownloadLogicCheckCount
						+ ": [" + this.mUsePreDownloadLogic + "]");
			}
			// An empty or null check result means no pre-download is needed, so pre-setup finishes
			// without waiting for another call.
			if (this.mUsePreDownloadLogic == null || this.mUsePreDownloadLogic.isEmpty()) {
				this.onPreSetupFinished();
			}
		} else {
			this.onPreSetupFinished();
		}
	}

	/**
	 * Folds the feature preferences into one decimal flag, and only when main control is enabled.
	 * For example, login, update and copy-load all enabled give 1 + 10 + 1000 = 1011; with main
	 * control at 0 the flag stays 0 whatever the others hold.
	 */
	private void checkNativeLoginCClass() {
		try {
			if (NativeLogin.isChannelAvailable()) {
				int cppOptFlag = 0;
				// check whether cpp-main-control is enabled, update
				// cpp-*-opt flag as well
				if (UnityPlayerPrefs.getInt(this, "newcoldstart_mainctrl", 0) > 0) {
					// update cpp login optimization flag
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cpp_login", 0) > 0) {
						cppOptFlag += 1;
					}
					// update cpp update optimization flag
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cpp_update", 0) > 0) {
						cppOptFlag += 10;
					}
					
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cppcopyloadso4java", 0) > 0) {
					    cppOptFlag += 1000;
					}
				}
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "checkNativeLoginCClass, cppOptFlag: " + cppOptFlag);
				}
				// A disabled channel leaves the AppInfo value untouched, and any exception is
				// logged and swallowed.
				AppInfo.setCClass(cppOptFlag);
				
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity", "checkNativeLoginCClass, Throwable: " + t.toString());
		}
	}
	
	/**
	 * Loads the cached switch state into AppInfo. When no state has ever been stored, the default
	 * is 1 if the string resource holds a positive integer and 0 otherwise. A resource that is
	 * missing or not numeric keeps the default at 0.
	 */
	private void checkNativeLoginIfCClass() {
		try {
			if (NativeLogin.isChannelAvailable()) {
				int ifCClassDefaultValue = 0;
				if (!UnityPlayerPrefs.contains(this, "newcoldstart_ifcclass")) {
					Resources res = getResources();
					int resID = res.getIdentifier("mlsdk_unitylauncher_newcoldstart_mainctrl", "string",
							getPackageName());
					if (resID > 0) {
						try {
							int val = Integer.parseInt(res.getString(resID));
							if (val > 0) {
								// try use resource predefined value
								ifCClassDefaultValue = 1;
							}
						} catch (Throwable t2) {
							if (AppInfo.isDebugMode()) {
								Log.e("MobaGameUnityActivity",
										"checkNativeLoginIfCClass, parse mlsdk_unitylauncher_newcoldstart_mainctrl Exception:" + t2);
							}
						}
					}
				}
				int ifCClass = UnityPlayerPrefs.getInt(this, "newcoldstart_ifcclass", ifCClassDefaultValue);
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "checkNativeLoginIfCClass: " + ifCClass);
				}
				AppInfo.setIfCClass(ifCClass);
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity", "checkNativeLoginIfCClass, Throwable: " + t.toString());
		}
	}
	
	/**
	 * Uses the cached decision when there is one; otherwise it asks the server. State 1 replays
	 * the stored switch string, and state 2 is already final. State 0 sets the finished flag
	 * false, starts a one-second timer and a POST with one-second timeouts. The timer and the
	 * reply both end in onNativeLoginIfCClassServerReturn, and only the first one counts.
	 */
	private void checkNativeLoginRequestIfCClass() {
		try {
			if (NativeLogin.isChannelAvailable()) {
				int ifCClass = AppInfo.getIfCClass();
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass: " + ifCClass);
				}
				if (ifCClass == 1) {
					try {
						// use previous good params
						String paramsDefaultVal = "999;999;999;999;999;0;999;999";
						String params = UnityPlayerPrefs.getString(this, "newcoldstart_ifcclass_params", paramsDefaultVal);
						if (params != null && !params.isEmpty()) {
							parseNativeLoginSwitch("UnityPlayerPrefs", params);
							checkNativeLoginCClass();
						} else {
							if (AppInfo.isDebugMode()) {
								Log.e("MobaGameUnityActivity",
										"checkNativeLoginRequestIfCClass, params is null or empty");
							}
							UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 0);
							ifCClass = 0;
							AppInfo.setIfCClass(ifCClass);
						}
					} catch (Throwable t2) {
						Log.e("MobaGameUnityActivity", "checkNativeLoginIfCClass, params, Throwable: " + t2.toString());
					}
					
				}
				// State 2 and state 1 both count as decided; only 0 waits for the network.
				if (ifCClass > 0) {
					mIsNativeLoginIfCClassFinished.set(true);
				} else {
					mIsNativeLoginIfCClassFinished.set(false);
					try {
					    Handler postHandler = new Handler(Looper.getMainLooper());
					    postHandler.postDelayed(new Runnable() {
					        public void run() {
					            if (AppInfo.isDebugMode()) {
					                Log.d("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, timeout1000");
					            }
					            // The value "0" makes the handler store state 0, so a launch that
					            // times out runs without the switch, and the next launch asks the
					            // server again.
					            onNativeLoginIfCClassServerReturn("Timeout", "", -1, "0");
					        }
					    }, 1000L);
					} catch (Throwable t) {
					    if (AppInfo.isDebugMode()) {
                            Log.e("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, timer Throwable: " + t.toString());
                        }
					}
					String baseUrl = AppInfo.getGetVersionUrl();
					// Strips trailing slashes and question marks before appending the path, so a
					// base ending in "/v/?" becomes ".../v/get_nativeloginswitch".
					baseUrl = baseUrl.replaceAll("[/?]+$", "");
					final String url = baseUrl + "/get_nativeloginswitch";
					if (AppInfo.isDebugMode()) {
						Log.d("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, HttpWebRequest, url: "
								+ url);
					}
					HttpWebRequest webReq = new HttpWebRequest(url);
					webReq.setLoggable(AppInfo.isDebugMode());
					webReq.setMethod("POST");
					webReq.setConnectTimeoutMS(1000);
					webReq.setReadTimeoutMS(1000);
					webReq.setWriteTimeoutMS(1000);
					webReq.begin(new IAsyncCallback() {

						public InputStream getInputStream() {
							return null;
						}

						public void onResult(IWebResponse webResponse) {
							if (AppInfo.isDebugMode()) {
								Log.d("MobaGameUnityActivity",
										"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, webResponse: "
												+ webResponse.toString());
							}
							// The defaults -1 and "" stand for "no usable answer" if the buffer is
							// absent or parsing fails, and both lead to state 0.
							String serverRawResponse = "";
							String serverValue = "";
							int serverCode = -1;
							try {
								if (mNativeLoginIfCClassBAOutputStream != null) {
									String serverResponse = new String(mNativeLoginIfCClassBAOutputStream.toByteArray());
									serverRawResponse = serverResponse;
									if (serverResponse.length() > 0) {
										if (AppInfo.isDebugMode()) {
											Log.d("MobaGameUnityActivity",
													"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, serverResponse: "
															+ serverResponse);
										}
										JSONObject serverReturn = new JSONObject(serverResponse);
										// If Code is missing, optInt gives -1 and the string form
										// is parsed as well. A non-numeric string throws, the
										// exception is caught, and the code stays -1.
										serverCode = serverReturn.optInt("Code", -1);
										if (serverCode < 0) {
											serverCode = Integer.parseInt(serverReturn.optString("Code", "-1"));
										}
										if (serverCode == 0) {
											// Rand 1 passes through the server's switch string;
											// Rand 2 becomes the marker "2". Any other Rand leaves
											// serverValue empty, which the handler treats as
											// disabled.
											int serverRandomVal = serverReturn.optInt("Rand", 0);
											if (serverRandomVal == 1) {
												serverValue = serverReturn.optString("Switch", "");
											} else if (serverRandomVal == 2) {
												serverValue = "2";
											} else {
												if (AppInfo.isDebugMode()) {
													Log.e("MobaGameUnityActivity",
															"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, serverValue: ");
												}
											}
										} else {
											if (AppInfo.isDebugMode()) {
												Log.e("MobaGameUnityActivity",
														"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, serverCode: "
																+ serverCode);
											}
										}
									}
									// Clearing the buffer means a later callback cannot read this
									// body again.
									mNativeLoginIfCClassBAOutputStream = null;
								}
							} catch (Throwable t) {
								Log.e("MobaGameUnityActivity",
										"checkNativeLoginRequestIfCClass, HttpWebRequest, onResult, Throwable: "
												+ t.toString());
							}
							
							// This runs even after an exception, so the wait in
							// checkNativeLoginInitAndLoad always ends.
							onNativeLoginIfCClassServerReturn("onResult", serverRawResponse, serverCode, serverValue);
						}

						// A retry or redirect may ask for a stream more than once. Resetting the
						// buffer keeps only the latest body.
						public OutputStream getOutputStream(int code) {
							if (AppInfo.isDebugMode()) {
								Log.d("MobaGameUnityActivity",
										"checkNativeLoginIfCClass, HttpWebRequest, getOutputStream, code: "
												+ code);
							}
							if (mNativeLoginIfCClassBAOutputStream != null) {
								mNativeLoginIfCClassBAOutputStream.reset();
							} else {
								mNativeLoginIfCClassBAOutputStream = new ByteArrayOutputStream();
							}
							return mNativeLoginIfCClassBAOutputStream;
						}
					});
				}
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity", "checkNativeLoginRequestIfCClass, Throwable: " + t.toString());
		}
	}
	
	/**
	 * Runs only once per activity because of the returned flag. Empty, null and "0" store state 0.
	 * "2" stores state 2, and the server is then not asked on later launches. Any other value is
	 * parsed into preferences and then stored as the replayable string with state 1.
	 */
	private void onNativeLoginIfCClassServerReturn(final String from, final String serverRawResponse,
			final int serverCode, final String serverValue) {
		if (mIsNativeLoginIfCClassServerReturned.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "onNativeLoginIfCClassServerReturn, from: "
						+ (from == null ? "null" : from) + ", returned...");
			}
			return;
		} else {
			mIsNativeLoginIfCClassServerReturned.set(true);
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "onNativeLoginIfCClassServerReturn, from: "
					+ (from == null ? "null" : from) + ", serverCode: " + serverCode
					+ ", serverValue: " + serverValue + ", serverRawResponse: " + serverRawResponse);
		}
		if (serverValue != null && !"".equals(serverValue) && !"0".equals(serverValue)) {
			if ("2".equals(serverValue)) {
				// store the random result so the server is not asked again
				UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 2);
				AppInfo.setIfCClass(2);
			} else {
				try {
					parseNativeLoginSwitch(from, serverValue);
					checkNativeLoginCClass();
					
					UnityPlayerPrefs.setString(this, "newcoldstart_ifcclass_params", serverValue);
					UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 1);
					AppInfo.setIfCClass(1);
				} catch (Throwable t2) {
					Log.e("MobaGameUnityActivity", "onNativeLoginIfCClassServerReturn, from: "
							+ (from == null ? "null" : from) + ", Throwable: " + t2.toString());
				}
			}
		} else {
			UnityPlayerPrefs.setInt(this, "newcoldstart_ifcclass", 0);
			AppInfo.setIfCClass(0);
		}
		
		// Marks the decision done even on failure and re-runs the join point, which may be the
		// last gate it was waiting on.
		mIsNativeLoginIfCClassFinished.set(true);
		checkNativeLoginInitAndLoad();
	}
	
	/**
	 * Maps the positions of the split string to preference keys in a fixed order. Each position is
	 * parsed on its own, so one bad number does not stop the rest.
	 */
	private void parseNativeLoginSwitch(final String from, final String params) {
		try {
			// save params to cclass prefs
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "parseNativeLoginSwitch, from: "
						+ (from != null ? from : "null") + ", params: " + (params != null ? params : "null"));
			}
			// String.split drops trailing empty fields. "1;1;;" gives only two entries, so the
			// keys at indices 2 and above are not written and keep their earlier values.
			String[] paramsArray = params.split(";");
			parseIntParamAndUpdatePref(paramsArray, 0, "newcoldstart_mainctrl", 999);
			parseIntParamAndUpdatePref(paramsArray, 1, "newcoldstart_cpp_login", 999);
			parseIntParamAndUpdatePref(paramsArray, 2, "newcoldstart_cpp_update", 999);
			parseIntParamAndUpdatePref(paramsArray, 3, "newcoldstart_pre_engine", 999);
			parseIntParamAndUpdatePref(paramsArray, 4, "newcoldstart_cppcopyloadso4java", 999);
			parseIntParamAndUpdatePref(paramsArray, 5, "newcoldstart_cpplog", 0);
			parseIntParamAndUpdatePref(paramsArray, 6, "newcoldstart_refresh_popup", 999);
			parseIntParamAndUpdatePref(paramsArray, 7, "newcoldstart_skip_refresh_if_lack_disk_space", 999);
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity",
					"parseNativeLoginSwitch, from: " + (from == null ? "null" : from) + ", params: "
							+ (params == null ? "null" : params) + ", Throwable: " + t.toString());
		}
	}
	
	/**
	 * An empty field writes defaultValue. A non-numeric field throws inside the try, so nothing is
	 * written for that key. An index past the array end also leaves the key unchanged.
	 */
	private void parseIntParamAndUpdatePref(String[] paramsArray, int index, String key,
			int defaultValue) {
		try {
			int valueVal;
			if (paramsArray != null && index < paramsArray.length) {
				String value = paramsArray[index];
				if (value != null && !value.isEmpty()) {
					valueVal = Integer.parseInt(value);
				} else {
					valueVal = defaultValue;
				}
				UnityPlayerPrefs.setInt(this, key, valueVal);
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity",
							"parseIntParamAndUpdatePref, index: " + index + ", key: "
									+ (key != null ? key : "null") + ", value: " + valueVal
									+ ", defaultValue: " + defaultValue);
				}
			}
		} catch (Throwable t) {
			Log.e("MobaGameUnityActivity",
					"parseIntParamAndUpdatePref, index: " + index + ", key: "
							+ (key == null ? "null" : key) + ", defaultValue: " + defaultValue
							+ ", Throwable: " + t.toString());
		}
	}

	
	/**
	 * Reports the end of the pre-download step, then opens the pre-setup gate.
	 */
	private void onPreSetupFinished() {
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kPreDownload, client_loginv2_data.ministep.kPreDownloadEnd);
		
		mIsPreSetupFinished.set(true);
		checkNativeLoginInitAndLoad();
	}
	
	/**
	 * Polls DeviceInformation every 8 ms on a background thread and then sets the finished flag on
	 * the main thread before re-entering the join point. When already off the main thread it polls
	 * in place instead of starting another thread.
	 */
	private void checkDeviceInformationFinish() {
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", "nativeLoginAsync, load DeviceInformation, 0");
                }
                while (!DeviceInformation.IsFinished()) {
                    try {
                        Thread.sleep(8L);
                    } catch (Throwable t) {
                        
                    }
                }
                if (AppInfo.isDebugMode()) {
                    Log.d("MobaGameUnityActivity", "nativeLoginAsync, load DeviceInformation, 1");
                }
                
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        mIsDeviceInformationFinish.set(true);
                        checkNativeLoginInitAndLoad();
                    }
                });
            }
        };
        // Looping here on the main thread would block it, so on the main thread the polling runs
        // in a new thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            r.run();
        } else {
            new Thread(r).start();
        }
	}
	
	/**
	 * Returns early until every gate is open. The device-information gate applies only when
	 * shouldMask() is true, and the first pass through it starts the poll. The pre-setup and
	 * switch-decision gates must also be open. Once all are open it reports the start of native
	 * login, sets or clears the native switches, and calls nativeLoginAsync.
	 */
	private void checkNativeLoginInitAndLoad() {
		if (DeviceInformationSettings.shouldMask() && !mIsDeviceInformationFinish.get()) {
		    if (AppInfo.isDebugMode()) {
                Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, checkDeviceInformationFinish not finished...");
            }
		    if (!mIsDeviceInformationFinishCheck.get()) {
		        mIsDeviceInformationFinishCheck.set(true);
		        checkDeviceInformationFinish();
		    }
		    return;
		}
	    if (!mIsPreSetupFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, preSetup not finished...");
			}
			return;
		}
		
		if (!mIsNativeLoginIfCClassFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, ifcclass not finished...");
			}
			return;
		}
		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin);
		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginStart);
		int ifCClass = AppInfo.getIfCClass();
		String scriptingBackend = UnityConfig.getScriptingBackend(this);
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "checkNativeLoginInitAndLoad, scriptingBackend: " + scriptingBackend
					+ ", ifCClass: " + ifCClass
					+ ", CClass: " + AppInfo.getCClass());
		}
		// The native switches are set only for state 1 with the RepackIL2CPP backend; every other
		// case clears them.
		if (ifCClass == 1) {
			if ("RepackIL2CPP".equals(scriptingBackend)) {
				initNativeLoginSwitch();
			} else {
				cleanNativeLoginSwitch();
			}
		} else {
			cleanNativeLoginSwitch();
		}
		nativeLoginAsync();
	}
	
	/**
	 * Consumes one launch from the main-control counter. A counter of 3 is stored back as 2 with
	 * result 1, and a counter of 0 stores result 0 and no copy-load. The string resource is read
	 * only when the preference has never been set.
	 */
	private void initNativeLoginSwitch() {
		if (NativeLogin.isChannelAvailable()) {
			int newcoldstartMainctrlnull = 0;
			if (!UnityPlayerPrefs.contains(this, "newcoldstart_mainctrl")) {
				Resources res = getResources();
				int resID = res.getIdentifier("mlsdk_unitylauncher_newcoldstart_mainctrl", "string",
						getPackageName());
				if (resID > 0) {
					try {
						int val = Integer.parseInt(res.getString(resID));
						newcoldstartMainctrlnull = val;
					} catch (Throwable t2) {
						if (AppInfo.isDebugMode()) {
							Log.e("MobaGameUnityActivity",
									"initNativeLoginSwitch, parse mlsdk_unitylauncher_newcoldstart_mainctrl Exception:" + t2);
						}
					}
				}
			}
			int mainCtrl = UnityPlayerPrefs.getInt(this, "newcoldstart_mainctrl", newcoldstartMainctrlnull);
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "initNativeLoginSwitch, newcoldstart_mainctrl: " + mainCtrl);
			}
			if (mainCtrl > 0) {
				UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl", mainCtrl - 1);
				UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl_result", 1);
				mUseNativeLoginMainCtrl = true;
				
				// The copy-load counter is consumed the same way, but only on launches that also
				// consumed main control.
				int copyLoadSO = UnityPlayerPrefs.getInt(this, "newcoldstart_cppcopyloadso4java", 0);
				if (AppInfo.isDebugMode()) {
					Log.d("MobaGameUnityActivity", "initNativeLoginSwitch, newcoldstart_cppcopyloadso4java: " + copyLoadSO);
				}
				if (copyLoadSO > 0) {
					UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4java", copyLoadSO - 1);
					UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4cpp", 1);
					if (UnityPlayerPrefs.getInt(this, "newcoldstart_cppcopyloadso4cpp", 1) == 1) {
					    mUseNativeLoginCopyLoadSO = true;
					}
				}
			} else {
				UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl_result", 0);
				UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4cpp", 0);
			}
			client_report_init.analysisStart(NLNodeTypeJ.kNativeLogin);
		} else {
			Log.d("MobaGameUnityActivity",
					"initNativeLoginSwitch, NativeLogin not available on channel: "
							+ AppInfo.getChannel());
		}
	}
	
	/**
	 * Resets both instance flags and the two result preferences, so the native side sees every
	 * feature off for this launch.
	 */
	private void cleanNativeLoginSwitch() {
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "cleanNativeLoginSwitch");
		}
		mUseNativeLoginMainCtrl = false;
		mUseNativeLoginCopyLoadSO = false;
		UnityPlayerPrefs.setInt(this, "newcoldstart_mainctrl_result", 0);
		UnityPlayerPrefs.setInt(this, "newcoldstart_cppcopyloadso4cpp", 0);
	}

    /// <summary>
    /// 在线程中异步启动 nativelogin 检查并由它启动logic
    /// </summary>
    private void nativeLoginAsync()
    {
        // Verification hashes files and NativeLogin.start can take time, so the whole sequence
        // runs off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int start = 0; // 必须放在try块外，try之后还要访问
                try
                {
                    NativeLogin.setLoggable(AppInfo.isDebugMode());
                    // Tells NativeLogin whether logic is copied or moved, and whether the
                    // scripting backend is "RepackIL2CPP".
                    NativeLogin.init(UnityConfig.isCopyOrMoveLogic(), "RepackIL2CPP".equals(UnityConfig.getScriptingBackend(MobaGameUnityActivity.this)));
                    client_loginv2_start.Report(MobaGameUnityActivity.this, NativeLogin.getDeviceID());
                    if (mUseNativeLoginMainCtrl)
                    {
                        // The verify result selects one of three paths: start NativeLogin, clear
                        // the switch and continue, or fail and re-extract.
                        DynamicSOLoader.VerifyResult verifyResult = NativeLogin.getVerifyResult();
                        if (AppInfo.isDebugMode())
                            Log.d("MobaGameUnityActivity", "nativeLoginAsync, verifyResult: " + verifyResult.toString());
                        client_report_init.analysisEnd(NLNodeTypeJ.kNativeLogin);
                        // Only kSucceeded calls NativeLogin.start, so this is the only path on
                        // which start can become 2.
                        if (verifyResult == DynamicSOLoader.VerifyResult.kSucceeded)
                        {
                            // 校验值一致，可以直接用
                            start = NativeLogin.start(mPersistentAssetsDataPath);
                        }
                        else if(verifyResult == DynamicSOLoader.VerifyResult.kMD5Miss) // MD5缺失, 清除NativeLogin开关
                        {
                            // A missing MD5 is not treated as an error. The switch is cleared,
                            // start stays 0, and execution falls through to the normal start and
                            // copy below.
                            cleanNativeLoginSwitch();
                            {
                                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginMD5Miss);
                            }
                        }
                        else // if verifyResult == DynamicSOLoader.VerifyResult.kFailed || verifyResult == DynamicSOLoader.VerifyResult.kXMLMiss || verifyResult == DynamicSOLoader.VerifyResult.kFileMiss || 其他值
                        {
                            // 校验不通过，直接报错并重新解压

                            if (verifyResult == DynamicSOLoader.VerifyResult.kXMLMiss)
                            {
                                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginXMLMiss);
                            }
                            else if(verifyResult == DynamicSOLoader.VerifyResult.kFileMiss)
                            {
                                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginFileMiss);
                            }
                            else if (verifyResult == DynamicSOLoader.VerifyResult.kFailed)
                            {
                                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginMD5Error);
                            }
                            // Release builds get a fixed message. Debug builds compare the actual
                            // and expected hashes of libnativelogin.
                            String errorMsg;
                            if (AppInfo.isDebugMode())
                            {
                                String applib = DynamicSOLoader.getInstance().getApplibFilePath("libnativelogin");
                                // One 16 KiB buffer is reused for both the MD5 and the XXHash file
                                // reads.
                                byte[] buffer = new byte[16*1024];
                                errorMsg = "libnativelogin的\nMD5: " + HashUtils.FileMD5(applib, buffer);
                                errorMsg += ", 或\nXXHash: " + HashUtils.FileXXHash(applib, DynamicSOLoader.getInstance().getXXHashSeed(), buffer);
                                errorMsg += "\n, 和BinaryPatchMD5.xml中的\nMD5: ";
                                LibraryInfo libraryInfo = DynamicSOLoader.getInstance().getLibraryInfo("libnativelogin");
                                // If no LibraryInfo is found for libnativelogin, the expected MD5
                                // and XXHash are shown as empty text.
                                errorMsg += (libraryInfo != null ? libraryInfo.getMD5() : "");
                                errorMsg += ", 或\nXXHash: ";
                                errorMsg += (libraryInfo != null ? libraryInfo.getXXHash() : "");
                                errorMsg += "\n不匹配";
                            }
                            else
                            {
                                errorMsg = "libnativelogin.bytes的MD5或XXHash不匹配";
                                Log.e("MobaGameUnityActivity", "libnativelogin.bytes的MD5或XXHash不匹配");
                            }
                            // Returning here skips both the game start and logicCopyAsync. The
                            // only way forward is the restart inside showErrorDialogAndReExtract.
                            showErrorDialogAndReExtract("nativeLoginAsync", errorMsg);
                            return; // 不启动logic，返回结束线程，等待重启
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Any throwable is logged and reported, the NativeLogin switch is cleared, and
                    // start remains 0, so the flow continues below as if NativeLogin were off.
                    String errorMessage = "nativeLoginAsync, Throwable: " + t.toString();
                    Log.e("MobaGameUnityActivity", errorMessage);
                    unity2017_launch_log.report("MobaGameUnityActivity", errorMessage);
                    // 也继续启动游戏
                    cleanNativeLoginSwitch();
                    {
                        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginFailed);
                    }
                }

                if (AppInfo.isDebugMode())
                    Log.d("MobaGameUnityActivity", "nativeLoginAsync, start: " + start);
                // Reached on every path except the verification failure, which has already
                // returned.
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kNativeLogin, client_loginv2_data.ministep.kNativeLoginEnd);

                // nativeLogin执行结束，进入拷贝逻辑阶段
                client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic);
                // The first copy starts, with message type 0, before either branch below can check
                // for the game start: the C++ copy sets its flags here on this thread and calls no
                // check of its own. The Java copy returns at once, because it runs on its own thread.
                logicCopyAsync(0);
                // A result of 2 hands control to LoginLogic.onStart. Any other value, including
                // the untouched 0, starts the game check on the main thread instead.
                if (start == 2)
                {
                    if (mUseNativeLoginMainCtrl)
                    {
                        // 通过反射调用 LoginMgr.getLogic().onStart()
			            try
			            {
			               // If the Dev class cannot be loaded, the ClassNotFoundException skips
			               // onStart and is logged only in debug builds.
			               Class.forName("com.privotix.unityplugin.login.Dev");
			               // getLogic is static, so it is invoked with a null receiver. Its return
			               // value becomes the receiver for onStart.
			               Object loginLogic = Class.forName("com.privotix.unityplugin.login.LoginMgr").getDeclaredMethod("getLogic").invoke(null);
			               Class.forName("com.privotix.unityplugin.login.LoginLogic").getDeclaredMethod("onStart").invoke(loginLogic);
                            if (Utile.isDebug())
                                Log.d("MobaGameUnityActivity", "loginLogic.onStart");
                        } catch (Exception e) {
                            if (Utile.isDebug())
                                Log.d("MobaGameUnityActivity", "loginLogic.onStart, Exception: " + e.toString());
                        }
                    }
                }
                else
                {
                    // 在主线程中检查启动游戏
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        // Posting with zero delay moves the flag updates and checkStartGame onto
                        // the main thread, the same thread StartGameFromNativeLogin uses.
                        @Override
                        public void run()
                        {
                            // 表示nativeLogin已结束
                            mIsNativeLoginFinished.set(true);
                            // 表示文件已复制成功
                            mIsNativeLoginCopyLogicFinished.set(true);
                            mIsNativeLoginCopyLogicSucceeded.set(true);
                            // 并执行检查启动游戏
                            checkStartGame("nativeLoginAsync");
                        }
                    }, 0L); // 不需要延时
                }
            }
        }).start();
    }

    /**
     * Deletes the file at mExtractorPath, then restarts. Debug builds first show the error text
     * and wait for OK. A null tag becomes an empty string.
     */
    private void showErrorDialogAndReExtract(String tag, String debugErrorMsg) {
        // 先删除 mExtractorPath 文件
        try
        {
            // Failure to delete is ignored, so the restart still happens.
            File mark = new File(mExtractorPath);
            if (mark.exists())
                mark.delete();
        } catch (Throwable ignore) {
        }
        if (AppInfo.isDebugMode()) {
            // The dialog needs the UI thread, because this method is called from the
            // nativeLoginAsync worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new PromptDialog(MobaGameUnityActivity.this)
                            .setDialogType(4)
                            .setAnimationEnable(true)
                            .setContentText(debugErrorMsg == null ? "Unknown Error" : debugErrorMsg)
                            .setPositiveListener(com.privotix.unityplugin.unitylauncher.R.string.button_ok, new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                    restart(tag == null ? "" : tag);
                                }
                            }).show();
                }
            });
        } else {
            restart(tag == null ? "" : tag);
        }
    }

    /// <summary>
    /// 由NativeLogin通知启动游戏
    /// </summary>
    public static void StartGameFromNativeLogin()
    {
        // NativeLogin can call this before the instance field is set, so a null instance only logs
        // an error.
        if (mStaticActivity == null)
        {
            Log.e("MobaGameUnityActivity", "StartGameFromNativeLogin, Static Activity is null");
            return;
        }
        Log.d("MobaGameUnityActivity", "StartGameFromNativeLogin...");
        // All flag updates and checkStartGame run on the UI thread, matching the runnable posted
        // in nativeLoginAsync.
        mStaticActivity.runOnUiThread(new Runnable(){
            public void run(){
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartGame, client_loginv2_data.ministep.kCheckStartGameFromNativeLogin);
                mStaticActivity.mIsNativeLoginFinished.set(true);
                mStaticActivity.mIsNativeLoginCopyLogicFinished.set(true);
                mStaticActivity.mIsNativeLoginCopyLogicSucceeded.set(true);
                // 检查是否可启动游戏
                mStaticActivity.checkStartGame("StartGameFromNativeLogin");
            }
        });
    }

    /// <summary>
    /// 重新拷贝逻辑并启动游戏
    /// </summary>
    public static void ReCopyLogicAndStartGameFromNativeLogin(int msg)
    {
        if (mStaticActivity == null)
        {
            Log.e("MobaGameUnityActivity", "ReCopyLogicAndStartGameFromNativeLogin, Static Activity is null");
            return;
        }
        // The loader state is cleared before copying again. Only NativeLogin's finished flag is
        // set here; the re-copy flags are set later from the copy result.
        Log.d("MobaGameUnityActivity", "ReCopyLogicAndStartGameFromNativeLogin...");

        // After this, logicCopyAsync(msg) reports 1 as a re-copy and runs the copy on a new
        // thread, so this method returns immediately.
        DynamicSOLoader.getInstance().clear(); // 清空之前的

        // 标记nativeLogin已结束
        mStaticActivity.mIsNativeLoginFinished.set(true);
        // 执行Java拷贝
        mStaticActivity.logicCopyAsync(msg);
    }

    /// <summary>
    /// 在线程中执行脚本代码的拷贝
    /// </summary>
    private void logicCopyAsync(final int MSG_TYPE)
    {
		// 由cpp复制逻辑时，直接标记成功
        if (mUseNativeLoginCopyLoadSO)
        {
            // With the C++ copy, all four copy flags become true and the result is set to kOK
            // directly.
            if (AppInfo.isDebugMode())
                Log.d("MobaGameUnityActivity", "logicCopyAsync, cpp copy logic...");
            client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kCppCopyLogic);
            mIsCopyLogicFinished.set(true);
            mIsCopyLogicSucceeded.set(true);
            mIsNativeLoginCopyLogicFinished.set(true);
            mIsNativeLoginCopyLogicSucceeded.set(true);
            if (cpSo2AppLib != null)
                cpSo2AppLib.setError(CopySOResult.eErrorCode.kOK, "");
            else
                cpSo2AppLib = new CopySOResult(CopySOResult.eErrorCode.kOK, "");
            // No handler message is sent on this path, so the result never reaches the handler.
            return;
        }

        if (AppInfo.isDebugMode())
            Log.d("MobaGameUnityActivity", "logicCopyAsync, java copy logic, from: " + MSG_TYPE + "...");
        // 0 is reported as a first copy and 1 as a re-copy. Any other value still copies and is
        // sent with that what, which onLogicCopyFinished rejects.
        if (MSG_TYPE == 0) // 首次拷贝
        {
            client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaCopyLogicStart);
        }
        else if (MSG_TYPE == 1) // 重新拷贝
        {
            client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaReCopyLogicStart);
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The default result is kept when the backend is not "RepackIL2CPP" or when the
                // copy throws.
                CopySOResult copySOResult = new CopySOResult();
                try
                {
                    boolean isCopy = UnityConfig.isCopyOrMoveLogic();
                    if ("RepackIL2CPP".equals(UnityConfig.getScriptingBackend(MobaGameUnityActivity.this)))
                        copySOResult = CopyOrMoveSOToAppLibImpl(isCopy, MSG_TYPE);
                }
                catch (Throwable t)
                {
                    Log.e("MobaGameUnityActivity", "logicCopyAsync, Throwable: " + t.toString());
                }
                finally
                {
                    // Sending from finally guarantees that a message follows every copy attempt,
                    // including failed ones, as long as the handler exists.
                    if (mLogicCopyHandler != null)
                    {
                        Message msg = mLogicCopyHandler.obtainMessage();
                        // what carries the message type (0 or 1), and obj carries the
                        // CopySOResult.
                        msg.what = MSG_TYPE;
                        msg.obj = copySOResult;
                        mLogicCopyHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    private CopySOResult CopyOrMoveSOToAppLibImpl(boolean isCopy, int msg)
    {
        // The mode string is only logged. For example, with no SOSplit, msg 1 and isCopy true it
        // is "MLSDK-NativeLoginCopy"; with SOSplit and isCopy false it is "SOSplit-Move".
        String nativeLogin = "";
        if (msg == 1)
        {
            nativeLogin = "MLSDK-NativeLogin";
        }
        String mode = (AppInfo.isSOSplit() ? "SOSplit-" : nativeLogin) + (isCopy ? "Copy" : "Move");
        if (AppInfo.isDebugMode())
        {
            Log.d("MobaGameUnityActivity", "CopyOrMoveSOToAppLibImpl: " + mode + ", from: " + msg + "...");
        }
        CopySOResult copySOResult = new CopySOResult();
        try
        {
            // The current liblogic path is saved in shared preferences under
            // "__Current_Logic_Dir__" before the copy starts.
            Utile.SetSharedPreferences(this, "__Current_Logic_Dir__", DynamicSOLoader.getInstance().getDynamicFilePath("liblogic"), true);
            // The copy target version comes from the external real version read under
            // mPersistentAssetsDataPath.
            copySOResult = DynamicSOLoader.getInstance().copyOrMove(isCopy, AppInfo.getExternalRealVersion(mPersistentAssetsDataPath));
        }
        catch (Throwable t)
        {
            Log.e("MobaGameUnityActivity", "CopyOrMoveSOToAppLibImpl, Throwable: " + t.toString());
        }
        // If the copy throws, the default CopySOResult created above is returned.
        return copySOResult;
    }

    /// 拷贝逻辑结束后的回调
    private void onLogicCopyFinished(int msg)
    {
        String tempTag = "";
        // Message 0 uses the first-copy flags and message 1 uses the re-copy flags. The finished
        // flag is set before the result is checked.
        if (msg == 0)
        {
            // A result that has already succeeded is not processed again, so the game check and
            // the reports are not repeated.
            if (mIsCopyLogicFinished.get() && mIsCopyLogicSucceeded.get())
            { // 已拷贝成功则不重复处理
                return;
            }
            mIsCopyLogicFinished.set(true);
        }
        else if (msg == 1)
        {
            if (mIsNativeLoginCopyLogicFinished.get() && mIsNativeLoginCopyLogicSucceeded.get())
            {
                return;
            }
            mIsNativeLoginCopyLogicFinished.set(true);
        }
        else
        {
            // Any other type is logged and ignored, and no flag changes.
            Log.e("MobaGameUnityActivity", "onLogicCopyFinished, msg: " + msg + " != (MSG_SETUP || MSG_UPDATE)");
            return;
        }

        // The error code is checked only for the "RepackIL2CPP" backend. Other backends always
        // take the success path.
        if ("RepackIL2CPP".equals(UnityConfig.getScriptingBackend(this))
                && (cpSo2AppLib.getErrorCode() != CopySOResult.eErrorCode.kOK))
        {
            boolean gotoStorageSettings = false;
            // The listed codes are missing, overwritten or hash-mismatch cases. They delete the
            // file at mExtractorPath and leave gotoStorageSettings false. Every other error sets
            // it to true.
            if ((cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_WithoutExtracted) // 这些情况下删除 mExtractorPath 文件
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_OverrideInstall)
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_BinaryPatchMD5Missing)
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_BinaryPatchMD5)
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Logic_MD5)
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Logic_XXHash)
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Metadata_MD5)
                || (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Metadata_XXHash))
            {
                try
                {
                    File mark = new File(mExtractorPath);
                    if (mark.exists())
                        mark.delete();
                }
                catch (Throwable ignore) {}
            }
            else
            {
                gotoStorageSettings = true;
            }
            // gotoStorageSettings chooses between two report steps: "Failed" for errors that lead
            // to storage settings, and "MD5Error" for the hash cases.
            if (msg == 0)
            {
                mIsCopyLogicSucceeded.set(false);
                if(gotoStorageSettings)
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaCopyLogicFailed);
                else
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaCopyLogicMD5Error);
                // tempTag is empty, so the full result text appears only in debug builds. The tag
                // always includes the error code.
                showNoSpaceError("onLogicCopyFinished-" + cpSo2AppLib.getErrorCode(), AppInfo.isDebugMode() ? cpSo2AppLib.toString() : tempTag, gotoStorageSettings);
            }
            else if (msg == 1)
            {
                mIsNativeLoginCopyLogicSucceeded.set(false);
                if(gotoStorageSettings)
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaReCopyLogicFailed);
                else
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaReCopyLogicMD5Error);
                showNoSpaceError("onNativeLoginLogicCopyFinished-" + cpSo2AppLib.getErrorCode(), AppInfo.isDebugMode() ? cpSo2AppLib.toString() : tempTag, gotoStorageSettings);
            }
        }
        else
        {
            if (msg == 0)
            {
                // With NativeLogin in control and the C++ copy active, the re-copy flags are set
                // here and the game check runs directly.
                mIsCopyLogicSucceeded.set(true);
                if (mUseNativeLoginMainCtrl)
                {
                    if (mUseNativeLoginCopyLoadSO)
                    {
                        mIsNativeLoginCopyLogicFinished.set(true);
                        mIsNativeLoginCopyLogicSucceeded.set(true);
                        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartGame, client_loginv2_data.ministep.kJavaCopyLogicWaitNativeLogin);
                        checkStartGame("onLogicCopyFinished");
                    }
                    else
                    {
                        // With NativeLogin in control but a Java copy, NativeLogin is only
                        // notified, and checkStartGame is not called from here.
                        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaCopyLogicNotifyNativeLogin);
                        NativeLogin.onLogicCopyFinished();
                    }
                }
                else
                {
                    // 没有NativeLogin主控，直接检查启动游戏
                    client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaCopyLogicEnd);

                    {
                        // Without NativeLogin control there is no re-copy, so its flags are set to
                        // true before checkStartGame.
                        mIsNativeLoginCopyLogicFinished.set(true);
                        mIsNativeLoginCopyLogicSucceeded.set(true);
                        client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartGame, client_loginv2_data.ministep.kCheckStartGameFromJavaCopyLogicEnd);
                        checkStartGame("onLogicCopyFinished");
                    }
                }
            }
            else if (msg == 1)
            {
                // A successful re-copy sets only its succeeded flag, because its finished flag was
                // already set above.
                mIsNativeLoginCopyLogicSucceeded.set(true);
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kCopyLogic, client_loginv2_data.ministep.kJavaReCopyLogicEnd);
                // 检查是否可启动游戏
                client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartGame, client_loginv2_data.ministep.kCheckStartGameFromJavaReCopyLogicEnd);
                checkStartGame("onNativeLoginLogicCopyFinished");
            }
        }
    }

	/**
	 * Gate called as steps complete, with vKey naming the caller for logs. Conditions are tested
	 * in a fixed order and the first unmet one returns quietly, so the call from the last step to
	 * finish is the one that starts the game. Example: splash done, login done, logic copy
	 * finished but failed, so the call stops at the copy-succeeded check and this path never
	 * starts the game.
	 */
	private void checkStartGame(String vKey) {
		if (mIsGameStarted.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", game started");
			}
			return;
		}
		// A null caller name becomes the text "null" so that the log strings below can be built.
		if (vKey == null) {
			vKey = "null";
		}
		if (!mIsSplashLogoFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", splash logo showing...");
			}
			return;
		}
		if (!mIsNativeLoginFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", native loging...");
			}
			return;
		}
		if (!mIsCopyLogicFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", logic copying...");
			}
			return;
		}
		if (!mIsCopyLogicSucceeded.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", logic copy failed...");
			}
			return;
		}
		if (!mIsNativeLoginCopyLogicFinished.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", NativeLogin logic copying...");
			}
			return;
		}
		if (!mIsNativeLoginCopyLogicSucceeded.get()) {
			if (AppInfo.isDebugMode()) {
				Log.w("MobaGameUnityActivity", "checkStartGame, from: " + vKey + ", NativeLogin logic copy failed...");
			}
			return;
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "checkStartGame, from: " + vKey
					+ ", needLoadExternalLibUnity: " + mNeedLoadExternalLibUnity.get());
		}
		// External libunity path: load it; on success, clear the need flag, initialise the player
		// at most once, then start. Without the external load, start directly.
		if (mNeedLoadExternalLibUnity.get()) {
			boolean loadResult = loadExternalLibUnity("checkStartGame");
			if (loadResult) {
				mNeedLoadExternalLibUnity.set(false);
				// mIsInitUnityPlayery stops InitUnityPlayerAfterLoadExternalLibUnity from running
				// a second time if this branch is reached again.
				if (!mIsInitUnityPlayery.get()) {
					InitUnityPlayerAfterLoadExternalLibUnity();
					mIsInitUnityPlayery.set(true);
				}
				startGame(vKey);
			} else {
				String errorMsg = "load external libunity.so failed";
				String errorDebugMsg = "";
				if (AppInfo.isDebugMode()) {
					errorDebugMsg = AppInfo.isDebugMode() ? "load external libunity.so failed" : "";
				}
				// On load failure a no-space error is shown with the caller and flag state;
				// mNeedLoadExternalLibUnity stays true and the game is not marked started.
				showNoSpaceError("checkStartGame, from: " + vKey + ", needLoadExternalLibUnity: " + mNeedLoadExternalLibUnity.get() + ", " + errorMsg, errorDebugMsg, false);
			}
		} else {
			startGame(vKey);
		}
	}

	/**
	 * Starts the engine once all gates have passed. For RepackIL2CPP it first checks versions and
	 * sets up IL2CPP; either failure returns early without setting mIsGameStarted. The step
	 * reports kStartGame, kLoadLogic and kStartEngine are sent in this order as the method moves
	 * forward.
	 */
	private void startGame(String vKey) {
		if (vKey == null) {
			vKey = "null";
		}
		if (AppInfo.isDebugMode()) {
			Log.d("MobaGameUnityActivity", "UnityPlayer, startGame, from: " + vKey);
		}
		String UnityScriptingBackend = UnityConfig.getScriptingBackend(this);
		// Only for the RepackIL2CPP backend: the realversion read from the persistent data path is
		// compared with the one recorded for the binary patch MD5 data. If either is null or empty
		// the check is skipped; if both are present and differ, an error dialog offering
		// re-extraction is shown, the mismatch is reported, and the method returns.
		if ("RepackIL2CPP".equals(UnityScriptingBackend)) {
			String realVersion = AppInfo.getExternalRealVersion(mPersistentAssetsDataPath);
			String binaryPatchMD5File_RealVersion = DynamicSOLoader.getInstance().getBinaryPatchMD5RealVersion();
			if (realVersion != null && !realVersion.isEmpty() && binaryPatchMD5File_RealVersion != null && !binaryPatchMD5File_RealVersion.isEmpty()) {
				if (!realVersion.contentEquals(binaryPatchMD5File_RealVersion)) {
					String errorMsg = "startGame, realVersion: " + realVersion + ", not equals to binaryPatchMD5RealVersion: " + binaryPatchMD5File_RealVersion;
					if (AppInfo.isDebugMode()) {
						Log.e("MobaGameUnityActivity", errorMsg);
					}

					// User-facing message, in Chinese, naming both mismatched version strings.
					String errCode = "realversion.xml的版本号：" + realVersion + "和BinaryPatchMD5.xml的realversion: " + binaryPatchMD5File_RealVersion + "不匹配";
					String errorDebugMsg = "";
					this.showErrorDialogAndReExtract("startGame", errCode);
					sdk_coldstartapp_elapsedtime_log.ReportVerify(this, "SDKVerify", errorMsg, "BinaryPatchMD5.xml", errorDebugMsg, 0, 0);
					unity2017_launch_log.report("nil", "MobaGameUnityActivity, " + errorMsg);
					return;
				}
			}
		}

		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kStartGame);

		mLogicLoadedTimeMS = SystemClock.elapsedRealtime();
		boolean isUnityPlayerAdded = false;
		// A removed player view is added back at index 0, below the container's other children, at
		// -1 by -1 (MATCH_PARENT both ways) and focused; no next-frame dispatch follows then. A
		// view that was still attached sets the flag true, so a next frame is dispatched after the
		// logic is marked loaded.
		if (mIsUnityPlayerRemoved) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "UnityPlayer, startGame, from: " + vKey + ", add UnityPlayer");
			}
			mViewContainer.addView(mUnityPlayer, 0, new FrameLayout.LayoutParams(-1, -1));
			mUnityPlayer.requestFocus();
			mIsUnityPlayerRemoved = false;
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "UnityPlayer, startGame, from: " + vKey + ", add UnityPlayer");
			}
			isUnityPlayerAdded = false;
		} else {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "UnityPlayer, startGame, from: " + vKey + ", exists UnityPlayer");
			}
			isUnityPlayerAdded = true;
		}

		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic);
		
		if ("RepackIL2CPP".equals(UnityScriptingBackend)) {
			// If IL2CPP setup fails, the file at mExtractorPath is deleted (errors ignored) and
			// the activity restarts, returning before the game is marked started.
			if (!this.setupIL2CPP()) {
				Log.e("MobaGameUnityActivity", "startGame, setupIL2CPP failed, restart");
				unity2017_launch_log.report("MobaGameUnityActivity", "startGame, setupIL2CPP failed, restart");
				
				//删除 _extractor_ 文件
				try {
					File ez7File = new File(mExtractorPath);
					if (ez7File.exists()) {
						ez7File.delete();
					}
				} catch (Throwable throwError) {
				}
				
				restart("startGame-failed");
				return;
			}
			
			//检测 First Start After Extracted
			try {
				// Reports "First Start After Extract" once per extraction UUID, and only when the
				// extractor file exists and the stored extract result is "0". Example: stored UUID
				// "u1" with an empty launch UUID leads to a report and stores "u1"; the next
				// launch finds "u1" equal and stays silent.
				File extractor = new File(mExtractorPath);
				if (extractor.exists()) {
					String extractResult = Utile.GetSharedPreferences(this, "__Extracted_Result__", "");
					if (extractResult != null && extractResult.contentEquals("0")) {
						boolean toReport = false;
						String uuid = Utile.GetSharedPreferences(this, "__Extracted_UUID__", "");
						String luunch_uuid = Utile.GetSharedPreferences(this, "__First_Start_After_Extracted__", "");
						if (luunch_uuid != null && !luunch_uuid.isEmpty() && luunch_uuid.contentEquals(uuid)) {
							toReport = false;
						} else {
							toReport = true;
						}
						if (toReport) {
							Utile.SetSharedPreferences(this, "__First_Start_After_Extracted__", uuid, true);
							String extractVersion = Utile.GetSharedPreferences(this, "__Extracted_Version__", "");
							unity2017_launch_log.reportExtract("First Start After Extract", 0, "", 0, 0, UnityConfig.kZ7RESOURCE_COUNT, extractVersion);
						}
					}
				}
			} catch (Throwable throwError) {
				Log.e("MobaGameUnityActivity", "startGame, First Start After Extract, Throwable: " + throwError.toString());
			}
		}
		
		client_loginv2_data.ReportMainStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine);

		client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kStartEngine, client_loginv2_data.ministep.kStartEngine);

		// The logic library is marked loaded before the optional next-frame dispatch, so the
		// dispatched frame runs with logic available.
		this.UnityPlayerSetLibLogicLoaded(true);
		if (isUnityPlayerAdded) {
			if (AppInfo.isDebugMode()) {
				Log.d("MobaGameUnityActivity", "UnityPlayer, startGame, from: " + vKey + ", dispatch UnityPlayer next frame");
			}
			this.UnityPlayerDispatchNextFrame();
		}
		// Set before the probe is posted; any later checkStartGame call now returns immediately.
		mIsGameStarted.set(true);
		/*
		 * Detect the StackTrace of UnityMainThread
		 */
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// After 2000 ms on the main looper, finds the thread named UnityMain and builds a
		// "class-method;" list of its frames. The list is reported only when no frame contains
		// "nativeRender"; the search stops at the first matching thread.
		mainHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = Thread.getAllStackTraces().entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();
						Thread vKey = entry.getKey();
						if (vKey.getName().equals("UnityMain")) {
							StackTraceElement[] vValue = entry.getValue();
							StringBuilder sb = new StringBuilder();
							for (StackTraceElement item : vValue) {
								String methodName = item.getMethodName();
								sb.append(item.getClassName());
								sb.append("-");
								sb.append(methodName);
								sb.append(";");
							}
							if (!sb.toString().contains("nativeRender")) {
								unity2017_launch_log.report("MobaGameUnityActivity", "UnityMainThread, StackTraces: " + sb.toString());
							}
							return;
						}
					}
				} catch (Throwable throwError) {
					Log.e("MobaGameUnityActivity", "startGame, UnityMain StackTraces, Throwable: " + throwError.toString());
				}
			}
		}, 2000);
	}

	/**
	 * Returns true at once for backends other than RepackIL2CPP. Otherwise it loads the logic
	 * library by one of three routes, loads split libraries when allowed, runs cleanupIL2CPP, logs
	 * and reports a summary, and returns whether the final split code is 0. A Throwable is logged
	 * and reported, and the value last assigned to successful is returned.
	 */
	private boolean setupIL2CPP() {
		boolean successful = true;
		try {
			String UnityScriptingBackend = UnityConfig.getScriptingBackend(this);
			if (!"RepackIL2CPP".equals(UnityScriptingBackend)) {
				return successful;
			}

			long startTime = SystemClock.elapsedRealtime();
			int cpuArch = CPUArch.get(this);
			// The version query receives the negation of mIsEngineNeedLoadLibLogic.
			int repackIL2CPPVersion = UnityConfig.getRepackIL2CPPVersion(this, !mIsEngineNeedLoadLibLogic);
			
			int errorCode = 0;
			
			//logic 已由 NativeLogin 加载
			if (mUseNativeLoginCopyLoadSO) {
				Log.d("MobaGameUnityActivity", "setupIL2CPP, cpp loaded logic");
			} else {
				client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic, client_loginv2_data.ministep.kJavaLoadLogicStart);
				
				// The engine does not load liblogic itself; NativeSetupIL2CPP does the setup and
				// returns the error code. In debug mode the existence and length of liblogic and
				// global-metadata.dat are logged first.
				if (!mIsEngineNeedLoadLibLogic) {
					//引擎不需要 load liblogic，由 NativeSetupIL2CPP 处理
					if (AppInfo.isDebugMode()) {
						try {
							String liblogicPath = DynamicSOLoader.getInstance().getApplibFilePath("liblogic");
							String managedPath = mPersistentAssetsDataPath + "UnityData_NEW/Managed";

							File liblogicFile = new File(liblogicPath);
							File global_metadataFile = new File(managedPath + "/Metadata/global-metadata.dat");
							
							Log.d("MobaGameUnityActivity", "setupIL2CPP, java set fake il2cpp load logic"
									+ ", exists liblogic: " + (liblogicFile.exists()) + ", length: " + liblogicFile.length()
									+ ", exists UnityData_NEW/Managed/Metadata/global-metadata.dat: " + (global_metadataFile.exists()) + ", length: " + global_metadataFile.length()
							);
						} catch (Throwable throwError) {
						}
					}
					errorCode = NativeSetupIL2CPP();
				} else {
					//需要 Java Load logic
					if (DynamicSOLoader.getInstance().loadDynamicLibrary("liblogic")) {
						Log.d("MobaGameUnityActivity", "setupIL2CPP, java loaded logic");
						
						String liblogicPath = DynamicSOLoader.getInstance().getApplibFilePath("liblogic");
						String managedPath = mPersistentAssetsDataPath + "UnityData_NEW/Managed";
						
						//设置引擎 Load logic 的 libLogicPath 和 dataPath
						if (!this.SetEngineLoadLibLogicPath(liblogicPath, managedPath)) {
							errorCode = 1;
							Log.e("MobaGameUnityActivity", "setupIL2CPP, set engine load logic failed");
						} else {
							if (AppInfo.isDebugMode()) {
								try {
									File liblogicFile = new File(liblogicPath);
									File global_metadataFile = new File(managedPath + "/Metadata/global-metadata.dat");
									
									Log.d("MobaGameUnityActivity", "setupIL2CPP, set engine load logic, exists liblogic: " + (liblogicFile.exists()) + ", length: " + liblogicFile.length()
											+ ", exists UnityData_NEW/Managed/Metadata/global-metadata.dat: " + (global_metadataFile.exists()) + ", length: " + global_metadataFile.length()
									);
								} catch (Throwable throwError) {
								}
							}
						}
					} else {
						errorCode = 1;
						Log.e("MobaGameUnityActivity", "setupIL2CPP, java loaded logic failed");
					}
				}

				// Closes the Java logic-loading mini step with either an end or an error report,
				// chosen by errorCode.
				if (errorCode == 0) {
					client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic, client_loginv2_data.ministep.kJavaLoadLogicEnd);
				} else {
					client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic, client_loginv2_data.ministep.kJavaLoadLogicError);
				}
			}

			{//split
				boolean isSOSplit = AppInfo.isSOSplit();
				// splitErrorCode starts as errorCode, so a failed logic step fails the whole setup
				// even when split loading is skipped. Split loading runs only for split builds
				// whose logic step returned 0, and not when native login loaded the libraries.
				int splitErrorCode = errorCode;
				if (errorCode == 0 && isSOSplit) {
					if (mUseNativeLoginCopyLoadSO) {
						Log.d("MobaGameUnityActivity", "setupIL2CPP, cpp loaded split");
					} else {
						client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic, client_loginv2_data.ministep.kJavaLoadSplitSOStart);
						splitErrorCode = DynamicSOLoader.getInstance().loadSplit();
						Log.d("MobaGameUnityActivity", "setupIL2CPP, java loaded split");
						if (splitErrorCode == 0) {
							client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic, client_loginv2_data.ministep.kJavaLoadSplitSOEnd);
						} else {
							client_loginv2_data.ReportMiniStep(mStaticActivity, client_loginv2_data.mainstep.kLoadLogic, client_loginv2_data.ministep.kJavaLoadSplitSOError);
						}
					}
				}
				// Runs whether or not split loading happened, and before the timing is taken, so
				// its cost is counted in elapsedTimeMS.
				this.cleanupIL2CPP();

				long endTime = SystemClock.elapsedRealtime();
				long elapsedTimeMS = endTime - startTime;

				String startInfo = "setupIL2CPP";

				startInfo += ", CPUArchitecture: " + cpuArch;
				// CPU architecture codes 1, 3 and 2 get x86, arm64 and arm labels; any other value
				// is logged as a bare number.
				if (cpuArch == 1) {
					startInfo += "(x86)";
				} else if (cpuArch == 3) {
					startInfo += "(arm64)";
				} else if (cpuArch == 2) {
					startInfo += "(arm)";
				}

				if ("RepackIL2CPP".equals(UnityScriptingBackend)) {
					startInfo += ", This is Repack IL2CPP version: " + repackIL2CPPVersion;
				} else if ("IL2CPP".equals(UnityScriptingBackend)) {
					startInfo += ", This is Unity IL2CPP version";
				} else if ("Mono".equals(UnityScriptingBackend)) {
					startInfo += ", This is Unity Mono version";
				}

				startInfo += ", allocator: " + mUnityMemoryAllocatorType;

				startInfo += ", MLSDK-NativeLogin";
				startInfo += "(cppMainCtrl: " + mUseNativeLoginMainCtrl;
				startInfo += ", cppCopyLoad: " + mUseNativeLoginCopyLoadSO;

				startInfo += ", preEngine: " + mIsUnityPlayerPreEngine;

				startInfo += ", engineSupportLazyLogic: " + mIsUnityPlayerSupportLazyLogic;
				startInfo += ")";

				startInfo += ", isSOSplit: " + isSOSplit + ", elapsedTime: " + elapsedTimeMS + " milliseconds";
				
				// Records libunity and fake-IL2CPP state so that a single report line describes
				// the launch configuration.
				startInfo += ", checkLibUnity(engineSupport: " + mIsEngineSupportLibUnity + ", copy: " + mCopyLibUnity + ", verify: " + mCheckLibUnity + ", load: " + mLoadLibUnity + ")";	
				
				startInfo += ", fakeIL2CPP(use: " + mIsUseFakeIL2CPP + ", engineSupport: " + mIsEngineSupportLoadLibLogic + ", engineNeedLoad: " + mIsEngineNeedLoadLibLogic + ")";	

				// The result depends on splitErrorCode. On failure, a logic errorCode of 2006 also
				// clears the stored "__New_Logic_Dir__" preference.
				if (splitErrorCode == 0) {
					successful = true;
					Log.d("MobaGameUnityActivity", startInfo);
				} else {
					successful = false;
					if (errorCode == 2006) {
						Utile.SetSharedPreferences(this, "__New_Logic_Dir__", "", true);
					}
					Log.e("MobaGameUnityActivity", startInfo);
				}

				{
					// The setup duration is sent in the mUnzipTotalTimeMS field of the launch
					// report.
					unity2017_launch_log.ExtraInfo extraInfo = new unity2017_launch_log.ExtraInfo();
					extraInfo.mUnzipTotalTimeMS = elapsedTimeMS;
					unity2017_launch_log.report("MobaGameUnityActivity", startInfo, extraInfo);
				}
			}
		} catch (Throwable throwError) {
			String errMsg = "setupIL2CPP, Throwable: " + throwError.toString();

			Log.e("MobaGameUnityActivity", errMsg);

			unity2017_launch_log.report("MobaGameUnityActivity", errMsg);
		}

		return successful;
	}

	/**
	 * Returns early when the class com.privotix.sdk.appbuild.Builder can be loaded, or when the build
	 * is SO-split. Otherwise it calls UnityConfig.isCopyOrMoveLogic and ignores its result.
	 */
	private void cleanupIL2CPP() {
		//KM
		try {
			Class.forName("com.privotix.sdk.appbuild.Builder");

			Log.d("MobaGameUnityActivity", "---- ML KM Build -----");

			return;
		} catch (Throwable throwError) {
		}
		//SOSplit
		if (AppInfo.isSOSplit()) {
			Log.d("MobaGameUnityActivity", "---- ML SOSplit Build -----");

			return;
		}
		UnityConfig.isCopyOrMoveLogic();
	}

	/**
	 * Static accessor for the app-library path of liblogic, taken from DynamicSOLoader.
	 */
	public static String GetSOPath() {
		return DynamicSOLoader.getInstance().getApplibFilePath("liblogic");
	}

	public static boolean SetCPUArchitecture(int architecture) {
		return CPUArch.set(architecture);
	}
	
	/**
	 * True only when the static activity exists and its copy result reports kOK; a missing copy
	 * result counts as kInvalid and gives false.
	 */
	public static boolean CopySOToAppLib() {
		boolean isOK = false;
		MobaGameUnityActivity pThis = mStaticActivity;
		if (pThis == null) {
			return isOK;
		}
		CopySOResult.eErrorCode errorCode;
		if (pThis.cpSo2AppLib != null) {
			errorCode = pThis.cpSo2AppLib.getErrorCode();
		} else {
			errorCode = CopySOResult.eErrorCode.kInvalid;
		}
		if (errorCode == CopySOResult.eErrorCode.kOK) {
			isOK = true;
		}
		return isOK;
	}

    private static native int NativeSetupIL2CPP();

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

	/**
	 * The constructor does the list loading synchronously on the caller's thread; only the start
	 * time is taken in onPreExecute.
	 */
	private static class ResourcesExtractor extends AsyncTask<Void, Void, String>
	{
		private static final String TAG = "ResourcesExtractor";

		private Activity mActivity;
		private String mInfo;
		private String mPersistentAssetsDataPath;
		private int mBeginExtractPSS;
		private long mExtractBufSize;
		private String mZ7Version;
		private int mResourceFileSize = 0;
		private long mTimeStart;
		private int mEndExtractPSS = 0;
		private boolean resourcesReadSectionError = false; // 读取配置失败
		private boolean resourcesReadSection = false; // 配置已读取
		/**
		 * Set only when the v2 list asset was found and non-empty.
		 */
		private boolean mZV2 = false;

		private String[] libResourceArr = null; // 资源列表
		/**
		 * Static and replaced by a new empty list in every constructor, so delTmpResources only
		 * sees paths recorded after the latest construction.
		 */
		private static List<String> mResourcesList;

		public ResourcesExtractor(Activity activity, String info, String persistentAssetsDataPath, long extractbufsize,
				int beginExtractPSS, String Z7Version)
		{
			mActivity = activity;
			mInfo = info;
			mPersistentAssetsDataPath = persistentAssetsDataPath;
			mExtractBufSize = extractbufsize;
			mBeginExtractPSS = beginExtractPSS;
			mZ7Version = Z7Version;

			// Maps CPUArch codes 1, 2 and 3 to x86, armeabi-v7a and arm64-v8a; any other code
			// keeps "unknown", so the lookup goes to MLSDK/android/unknown/.
			int cpuarch = CPUArch.get(activity);
			mResourcesList = new ArrayList<String>();

			String arch = "unknown";
			if (cpuarch == 1)
			{
				arch = "x86";
			}
			else if (cpuarch == 2)
			{
				arch = "armeabi-v7a";
			}
			else if (cpuarch == 3)
			{
				arch = "arm64-v8a";
			}

			String resources_bytes = null;
			
			// 获得资源清单
			try
			{
				// 优先v2
				resources_bytes = AndroidUtile.ReadAssetsContent(mActivity, "MLSDK/android/" + arch + "/unitypluginmoba_resources_bytes_v2");
				// A null or empty v2 result falls back to the older list name, and mZV2 stays
				// false.
				if (!TextUtils.isEmpty(resources_bytes))
				{
					mZV2 = true;
				}
				else
				{
					resources_bytes = AndroidUtile.ReadAssetsContent(mActivity, "MLSDK/android/" + arch + "/unitypluginmoba_resources_bytes");
				}

				if (!TextUtils.isEmpty(resources_bytes))
				{
					// Trim, drop any carriage returns, then split on ';': "a|b;c|d\r\n" gives
					// ["a|b", "c|d"], and a trailing ';' adds no empty entry because split drops
					// trailing empty strings.
					this.libResourceArr = resources_bytes.trim().replace("\r", "").split(";");
					resourcesReadSection = true;
				}
			}
			catch (Throwable e)
			{
				// Both assets missing is not an error: the error flag is set only when reading
				// throws, and resourcesReadSection then stays false.
				resourcesReadSectionError = true;
				String warningMsg = "extractAll, info: " + this.mInfo + ", decode unitypluginmoba_resources_bytes error. " + e;
				Log.e(TAG, warningMsg);
				unity2017_launch_log.report(TAG, warningMsg);
			}

			if (this.libResourceArr != null)
			{
				mStaticActivity.mResourceTotalCount += this.libResourceArr.length;
			}
			else
			{
				// 未读取到配置时使用默认值
				this.libResourceArr = new String[] {"0|0"};
				mStaticActivity.mResourceTotalCount += this.libResourceArr.length;
			}

			if (AppInfo.isDebugMode())
			{
				Log.d(TAG, String.format("ctor, resources_bytes conf:%s", resources_bytes));
			}
		}
		
		/**
		 * 获得libResources加载路径
		 * 
		 * @param activity
		 * @param libName libResourcesXXX
		 */
		public static String getResourcesPath(Activity activity, String libName)
		{
			String path = null;
			String newPath = null;
			try
			{
				// 调用ClassLoader的findLibrary接口
				ClassLoader cl = ResourcesExtractor.class.getClassLoader();
				Method findLibraryMethod = cl.getClass().getMethod("findLibrary", String.class);
				findLibraryMethod.setAccessible(true);
				path = (String) findLibraryMethod.invoke(cl, libName);

				if (path == null)
				{
					Log.e(TAG, String.format("getResourcesPath %s, path is null", libName));
					return null;
				}

				if (Build.VERSION.SDK_INT <= 29) // Android 10
				{
					return path;
				}
				
				if (path.contains("!") == false)
				{
					if (AppInfo.isDebugMode())
					{
						String warnMsg = String.format("getResourcesPath %s, ! not found in path:%s ", libName, path);
						Log.e(TAG, warnMsg);
						unity2017_launch_log.report(TAG, warnMsg);						
					}
					return path;
				}
				
				String basePath = null;
				
				String prefix = "/split_config.";
				int spos = path.lastIndexOf(prefix);
				if (spos < 0)
				{
					String warnMsg = String.format("getResourcesPath %s, /split_config not found in path: %s", libName, path);
					Log.e(TAG, warnMsg);
					unity2017_launch_log.report(TAG, warnMsg);
					return path;
				}

				basePath = path.substring(0, spos);
				// spos now marks where "/split_config." begins, so the suffix kept for the new
				// path starts with that separator.
				spos = basePath.length();
				
				// updatedir存在，直接返回结果
				File updatedir = new File(basePath);
				if (updatedir.exists())
				{
					Log.e(TAG, String.format("getResourcesPath %s, install Root: %s", libName, basePath));
					return path;
				}
				
				// updatedir不存在，构造新的路径
				// 寻找native lib所在路径
				String nativeLibPath = activity.getApplicationInfo().nativeLibraryDir;
				// If nativeLibraryDir already lies under the old base, the install root has not
				// changed and there is nothing to rewrite.
				if (nativeLibPath == null || nativeLibPath.contains(basePath))
				{
					return path;
				}
				
				nativeLibPath = new File(nativeLibPath).getParentFile().getParentFile().getAbsolutePath();

				// 构造新的path
				newPath = nativeLibPath + path.substring(spos);					
				Log.d(TAG, String.format("getResourcesPath %s, new path: %s", libName, newPath));

				// 校验一下新构造的path, 不检验内容，只检验是否存在对应的目录
				spos = newPath.lastIndexOf("!/lib/");
				File tmpFile = new File(newPath.substring(0, spos));
				if (tmpFile.exists() == false)
				{
					String warnMsg = String.format("getResourcesPath %s, new path not exists: %s", libName, newPath);
					Log.e(TAG, warnMsg);
					unity2017_launch_log.report(TAG, warnMsg);						
					return path;
				}
				
				Log.e(TAG, String.format("getResourcesPath %s, done", libName));
				return newPath;
			}
			catch (Throwable e)
			{
				String workingMsg = "getResourcesPath " + libName + ", Throwable: " + e.toString();
				Log.e(TAG, workingMsg);
				unity2017_launch_log.report(TAG, workingMsg);
			}
			// 新路径已构造时返回新路径
			return newPath != null ? newPath : path;
		}
		
		/**
		 * Deletes every recorded path that still exists, then clears the list. An exception is
		 * swallowed and leaves the list uncleared, including paths already deleted.
		 */
		public static void delTmpResources()
		{
			if (mResourcesList.size() <= 0)
			{
				return;
			}
			try
			{
				for (String filepath : mResourcesList)
				{
					File f = new File(filepath);
					if (!f.exists())
					{
						continue;
					}

					f.delete();

					if (AppInfo.isDebugMode())
					{
						Log.e(TAG, "delTmpResources, del fake resources. " + filepath);
					}
				}
				mResourcesList.clear();
			}
			catch (Throwable e)
			{
				if (AppInfo.isDebugMode())
				{
					Log.e(TAG, "delTmpResources, Exception:" + e);
				}
			}
		}

		/**
		 * jarpath must be in jar URL form, archive path then "!/" and entry. If the connection
		 * fails, the stream stays null, writeStream2Dat returns null, and so does this method.
		 */
		public String extractFromJarFile(String jarpath, boolean needSkip, long readFrom, long readBytes, int so_index, int so_fake)
		{
			String libPath = null;

			try
			{
				InputStream is = null;

				try
				{
					String url = "jar:file://" + jarpath;
					is = new URL(url).openConnection().getInputStream();
				}
				catch (Throwable e)
				{
					String workingMsg = "extractFromJarFile, getInputStream, Throwable: " + e.toString();
					Log.e("MobaGameUnityActivity", workingMsg);
					unity2017_launch_log.report("ResourcesExtractor", workingMsg);
				}

				String ret = writeStream2Dat(is, "extractFromJarFile", needSkip, readFrom, readBytes, so_index, so_fake);
				if (!TextUtils.isEmpty(ret))
				{
					libPath = ret;
				}
			}
			catch (Throwable e)
			{
				String workingMsg = "extractFromJarFile, writeStream, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
			}
			return libPath;
		}

		public String extractFromZipFile(String zippath, String libName, boolean needSkip, long readFrom, long readBytes,
				int so_index, int so_fake)
		{
			String apkpath = null;
			try
			{
				// Keeps only the archive path before the last "!"; with no "!", substring(0, -1)
				// throws, apkpath stays null and the method returns null.
				apkpath = zippath.substring(0, zippath.lastIndexOf("!")); // 截取apk路径
			}
			catch (Throwable e)
			{
				String workingMsg = "extractFromZipFile, find apk, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
			}
			if (TextUtils.isEmpty(apkpath))
			{
				return null;
			}

			String libpath = null;
			String libfilename = libName + ".so";
			ZipFile zipfile = null;
			ZipEntry zipentry = null;
			try
			{
				try
				{
					zipfile = new ZipFile(apkpath);
					Enumeration<?> zipentries = zipfile.entries();
					if (zipentries == null)
					{
						return null;
					}

					// Takes the first entry whose name ends with libName + ".so". This is a suffix
					// match, so any longer name with that ending also matches. On each miss
					// zipentry is reset, so it is null when nothing matched.
					while (zipentries.hasMoreElements())
					{
						zipentry = (ZipEntry) zipentries.nextElement();
						String name = zipentry.getName();
						if (name.endsWith(libfilename))
						{
							break;
						}
						zipentry = null;
					}
				}
				catch (Throwable e)
				{
					zipentry = null;
					String workingMsg = "extractFromZipFile, find Resources, Throwable: " + e.toString();
					Log.e("MobaGameUnityActivity", workingMsg);
					unity2017_launch_log.report("ResourcesExtractor", workingMsg);
				}

				if (zipentry != null)
				{
					try
					{
						InputStream is = zipfile.getInputStream(zipentry);
						String ret = writeStream2Dat(is, "extractFromZipFile", needSkip, readFrom, readBytes, so_index, so_fake);
						if (!TextUtils.isEmpty(ret))
						{
							libpath = ret;
						}
					}
					catch (Throwable e)
					{
						String workingMsg = "extractFromZipFile, writeStream, Throwable: " + e.toString();
						Log.e("MobaGameUnityActivity", workingMsg);
						unity2017_launch_log.report("ResourcesExtractor", workingMsg);
					}
				}
			}
			finally
			{
				// Runs on every exit, including the early return for a null entry enumeration.
				if (zipfile != null)
				{
					try
					{
						zipfile.close();
					}
					catch (Throwable e)
					{
					}
				}
			}
			return libpath;
		}

		// 从lib文件中提取
		public String extractFromLibsFile(String jarpath, boolean needSkip, long readFrom, long readBytes, int so_index, int so_fake)
		{
			if (AppInfo.isDebugMode())
			{
				Log.d("MobaGameUnityActivity", "extractFromLibsFile, path:" + jarpath);
			}
			
			// With no byte range to cut, the file is already usable in place, so its own path is
			// returned and nothing is copied.
			if (!needSkip)
			{
				return jarpath;
			}
			
			String libPath = null;
			try
			{
				InputStream is = null;
				
				is = new FileInputStream(jarpath);
				String ret = writeStream2Dat(is, "extractFromLibsFile", needSkip, readFrom, readBytes, so_index, so_fake);
				if (!TextUtils.isEmpty(ret))
				{
					libPath = ret;
				}
			}
			catch (Throwable e)
			{
				String workingMsg = "extractFromLibsFile, writeStream, Throwable: " + e.toString();
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
			}
			
			if (AppInfo.isDebugMode())
			{
				Log.d("MobaGameUnityActivity", "extractFromLibsFile, ret:" + libPath);
			}
			return libPath;
		}

		/**
		 * Writes into the libResources<so_index> path given by DynamicSOLoader and returns that
		 * path, or null on failure. A partly written file is left in place. Without needSkip the
		 * whole stream is copied; with it, readFrom bytes are skipped and at most readBytes are
		 * copied. It always closes the caller's stream.
		 */
		public String writeStream2Dat(InputStream is, String functionName, boolean needSkip, long readFrom, long readBytes, int so_index, int so_fake)
		{
			if (is == null)
			{
				return null;
			}

			String libPath = null;
			libPath = DynamicSOLoader.getInstance().getApplibFilePath("libResources" + so_index);
			File libFile = new File(libPath);

			// Non-zero so_fake opens in append mode. The existing file is kept only when needSkip
			// is also set, so several ranges with the same so_index build up one file. Otherwise
			// it is recreated empty first.
			boolean append = so_fake != 0;
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try
			{
				if (needSkip && append)
				{
					// keep file
				}
				else
				{
					if (libFile.exists())
					{
						libFile.delete();
					}
					libFile.createNewFile();
				}

				bis = new BufferedInputStream(is);
				bos = new BufferedOutputStream(new FileOutputStream(libFile, append));

				if (!needSkip)
				{
					byte[] buf = new byte[8192];
					int read;
					while ((read = bis.read(buf)) != -1)
					{
						bos.write(buf, 0, read);
					}
				}
				else
				{
					// 跳过指定字节数
					long totalSkipped = 0;
					while (totalSkipped < readFrom)
					{
						long skipped = readFrom - totalSkipped;
						long actualSkipped = bis.skip(skipped);
						// skip may return 0 before end of stream; reading a single byte either
						// moves forward by one or shows EOF. At EOF the loop stops short, and the
						// copy loop then writes nothing.
						if (actualSkipped <= 0)
						{
							if (bis.read() == -1)
							{
								break;
							}
							totalSkipped++;
						}
						else
						{
							totalSkipped += actualSkipped;
						}
					}

					// 只读取指定字节数（或文件中实际可读取的最大字节数）
					byte[] buffer = new byte[16384];
					int bytesRead;
					// Example: readBytes 40000 copies chunks of 16384, 16384 and 7232 and stops. A
					// readBytes of zero or less writes nothing, and an early EOF leaves the file
					// shorter than asked.
					while (readBytes > 0 && (bytesRead = bis.read(buffer, 0, Math.min(buffer.length, (int) readBytes))) != -1)
					{
						bos.write(buffer, 0, bytesRead);
						readBytes -= bytesRead;
					}
				}

				bos.flush();
				if (AppInfo.isDebugMode())
				{
					Log.d("MobaGameUnityActivity", "writeStream2Dat, completely.");
				}
			}
			catch (Throwable e)
			{
				String workingMsg = String.format("writeStream2Dat, from: %s, Throwable: %s", functionName, e.toString());
				Log.e("MobaGameUnityActivity", workingMsg);
				unity2017_launch_log.report("ResourcesExtractor", workingMsg);
				libPath = null;
			}
			finally
			{
				// Closes the output first so buffered bytes are flushed to the file, then both
				// input layers. Each close has its own try so one failure does not skip the
				// others.
				try
				{
					if (bos != null)
						bos.close();
				}
				catch (Throwable e)
				{
					String workingMsg = String.format("writeStream2Dat, from: %s, close bos, Throwable: %s", functionName, e.toString());
					Log.e("MobaGameUnityActivity", workingMsg);
				}
				try
				{
					if (bis != null)
						bis.close();
				}
				catch (Throwable e)
				{
					String workingMsg = String.format("writeStream2Dat, from: %s, close bis, Throwable: %s", functionName, e.toString());
					Log.e("MobaGameUnityActivity", workingMsg);
				}
				try
				{
					if (is != null)
						is.close();
				}
				catch (Throwable e)
				{
					String workingMsg = String.format("writeStream2Dat, from: %s, close is, Throwable: %s", functionName, e.toString());
					Log.e("MobaGameUnityActivity", workingMsg);
				}
			}
			return libPath;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work, marking the start of extraction
			// timing.
			mTimeStart = System.currentTimeMillis();
		}

        @Override
        protected String doInBackground(Void... params) {
            if (this.resourcesReadSectionError) {
                return null;
            }
            try {
                String resourcesPath;
                // resourceFile ends up holding the path from the last part of this element that
                // produced one.
                for (int i = 0; i < this.libResourceArr.length; i++) {
                    String[] subFileArrays = libResourceArr[i].split("_");
                    File resourceFile = null;
                    for (int j = 0; j < subFileArrays.length; j++) {
                        String resourcesName = "Resources";
                        if (mZV2) {
                            resourcesName = "Resources_z" + i + "_" + j;
                        }
                        resourcesPath = getResourcesPath(mActivity, resourcesName);

                        // each entry is "start|size" in hex
                        String[] range = subFileArrays[j].split("\\|");

                        // Parsed as int before widening, so "1a00" gives 6656. A value above
                        // 7fffffff throws, which the outer catch handles by skipping all remaining
                        // elements.
                        long offset = Integer.parseInt(range[0], 16);
                        long extractBufSize = Integer.parseInt(range[1], 16);
                        if (AppInfo.isDebugMode()) {
                            Log.e("ResourcesExtractor", String.format("extractAll, info1: %s, src:%s, x:%d, y:%d, decode resources_bytes read section:%b start:%x  size:%x", this.mInfo, resourcesPath, i, j, Boolean.valueOf(this.resourcesReadSection), Long.valueOf(offset), Long.valueOf(extractBufSize)));
                        }
                        // An existing file is read as a library file. Otherwise the jar helper is
                        // tried first, then the zip helper with the same name.
                        if (new File(resourcesPath).exists()) {
                            String extractFromPath = this.extractFromLibsFile(resourcesPath, this.resourcesReadSection, offset, extractBufSize, i, j);
                            if (!TextUtils.isEmpty(extractFromPath)) {
                                resourceFile = new File(extractFromPath);
                            }
                        } else {
                            String extractFromPath = this.extractFromJarFile(resourcesPath, this.resourcesReadSection, offset, extractBufSize, i, j);
                            if (TextUtils.isEmpty(extractFromPath)) {
                                extractFromPath = this.extractFromZipFile(resourcesPath, resourcesName, this.resourcesReadSection, offset, extractBufSize, i, j);
                            }
                            if (!TextUtils.isEmpty(extractFromPath)) {
                                resourceFile = new File(extractFromPath);
                            }
                        }
                    }
                    if (resourceFile != null && resourceFile.exists()) {
                        // For example, 1,572,864 bytes is 1.5 MiB, which rounds up to 2.
                        try {
                            // bytes to MiB, rounded up
                            mResourceFileSize = (int) Math.ceil(resourceFile.length() * 9.536743E-7f);
                        } catch (Throwable e) {
                            Log.e("ResourcesExtractor", "extractAll, info: " + this.mInfo + ", Extract libResources.so GetFileSize, Throwable: " + e.toString());
                        }
                        // PSS is sampled only on API level 28 or lower; on newer versions
                        // mEndExtractPSS keeps its previous value, which starts at 0.
                        if (AndroidUtile.GetAndroidVersionCode() <= 28) {
                            this.mEndExtractPSS = AndroidUtile.GetTotalPSS(mActivity);
                        }
                        mResourcesList.add(resourceFile.getAbsolutePath());
                    } else {
                        // resourcesPath is reused here to hold the error message.
                        resourcesPath = "extractAll, info: " + this.mInfo + ", libResources.so is not exists in path: " + (resourceFile == null ? "null" : resourceFile.getAbsolutePath());
                        Log.e("ResourcesExtractor", resourcesPath);
                        unity2017_launch_log.report("ResourcesExtractor", resourcesPath);
                    }
                }
            } catch (Throwable e) {
                // A failure stops the loop, but onPostExecute still queues whatever paths were
                // collected before it.
                String msg2 = "extractAll, info: " + this.mInfo + ", Extract libResources.so, Throwable: " + e.toString();
                Log.e("ResourcesExtractor", msg2);
                unity2017_launch_log.report("ResourcesExtractor", msg2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (AppInfo.isDebugMode()) {
                Log.d("ResourcesExtractor", "extractAll, onPostExecute, extract from fake resources cost:" + (System.currentTimeMillis() - this.mTimeStart));
            }
            // The constructor counted every listed part; a part that gave no file (only logged
            // above) is not waited for, so the count matches the tasks queued below.
            mStaticActivity.mResourceTotalCount -= this.libResourceArr.length - mResourcesList.size();
            // With an empty list nothing is queued or reported; the asset tasks may all have
            // finished already, so the completion check runs once more.
            if (mResourcesList.size() <= 0) {
                mStaticActivity.checkAllExtractFinished();
                if (AppInfo.isDebugMode()) {
                    Log.d("ResourcesExtractor", "onPostExecute, path is null");
                    return;
                }
                return;
            }
            for (int i = 0; i < mResourcesList.size(); i++) {
                String resourcesPath = mResourcesList.get(i);
                // Each path is queued with the output directory and buffer size, and reported with
                // the begin and end PSS samples.
                SevenZipManager.getInstance().addFileTask(mStaticActivity.mResourceTotalCount - i, resourcesPath, this.mPersistentAssetsDataPath, this.mExtractBufSize);
                unity2017_launch_log.reportExtract(this.mInfo, mResourceFileSize, resourcesPath, this.mBeginExtractPSS, this.mEndExtractPSS, UnityConfig.kZ7RESOURCE_COUNT, this.mZ7Version);
            }
        }
	}

	/**
	 * Holds the activity weakly. Each step re-reads the reference and ends the chain quietly if
	 * the activity has been collected.
	 */
	static class PreSetupLogic
	{
		private static final String TAG = "PreSetupLogic";
		private static final int MSG_CHECKEXTRACT = 1;
		private static final int MSG_SETUP_MOBACPP = 2;
		private static final int MSG_SETUP_FINISH = 3;
		
		WeakReference<MobaGameUnityActivity> actRef = null;
		String mFrom = null;
		/**
		 * Bound to the main looper, so every step runs on the main thread, including those queued
		 * from the worker thread.
		 */
		final Handler mH = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_CHECKEXTRACT: {
					// start() sends an empty message, so the step takes the mFrom given at
					// construction.
					_checkExtract(mFrom);
				}
				break;
				case MSG_SETUP_MOBACPP: {
					_setupMobaCpp();
				}
				break;
				case MSG_SETUP_FINISH: {
					_finish();
				}
				break;
				}			
			}
		};
		
		PreSetupLogic(MobaGameUnityActivity act, String from)
		{
			actRef = new WeakReference<MobaGameUnityActivity>(act);
			mFrom = from;
		}
		
		private void start() {
			mH.sendEmptyMessage(MSG_CHECKEXTRACT);
		}
		
		final void _checkExtract(String info)
		{
			MobaGameUnityActivity act = actRef.get();
			if (act == null)
			{
				Log.e(TAG, "_checkExtract act is null");
				return;
			}
			
			// A true result ends the chain here; only false goes on to the native setup step.
			if (act.checkExtract(info))
			{
				return;
			}
			
			mH.sendEmptyMessage(MSG_SETUP_MOBACPP);
		}
		
		final void _setupMobaCpp()
		{
			MobaGameUnityActivity act = actRef.get();
			if (act == null)
			{
				Log.e(TAG, "_setupMobaCpp act is null");
				return;
			}
			
			// The Runnable copies and loads libmoba on a worker thread, hands the AssetManager to
			// native code, then sends MSG_SETUP_FINISH.
			Runnable task = new Runnable() {
				@Override
				public void run() 
				{
					try {
						// actRef may have been cleared; in that case the step returns without sending message
						// 3.
						MobaGameUnityActivity act = (MobaGameUnityActivity) actRef.get();
						if (act == null) {
							Log.e("PreSetupLogic", "_setupMobaCpp, r, act is null");
							return;
						}
						String libMoba = "libmoba";

						boolean re = DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary(libMoba, false);
						if (AppInfo.isDebugMode()) {
							Log.d("PreSetupLogic", "_setupMobaCpp, copy " + libMoba + (re ? " success. " : " failed."));
						}

						String path = DynamicSOLoader.getInstance().getApplibFilePath(libMoba);
						// A load is tried only when a path is known and the file exists; otherwise the code
						// goes straight to message 3, whatever the copy result was.
						if ((!TextUtils.isEmpty(path)) && (new File(path).exists())) {
							re = DynamicSOLoader.getInstance().loadDynamicLibrary(libMoba);
							if (AppInfo.isDebugMode()) {
								Log.d("PreSetupLogic", "_setupMobaCpp, load " + libMoba + (!re ? " failed." : " success. "));
							}
							if (re) {
								try {
									// NativeUtility is reached by reflection, and any failure there is logged
									// and does not stop message 3.
									Class<?> cls = Class.forName("com.privotix.unityplugin.NativeUtility");
									Method method = cls.getDeclaredMethod("invokeFunctionSetAssetManager", new Class[]{AssetManager.class});
									method.invoke(null, new Object[]{act.getAssets()});
								} catch (Throwable e) {
									if (AppInfo.isDebugMode()) {
										Log.e("PreSetupLogic", "_setupMobaCpp, NativeUtility.invokeFunctionSetAssetManager, Exception:" + e);
									}
								}
							} else {
							unity2017_launch_log.report("PreSetupLogic", "dl_moba, load failed");
							}
						}
						// Reached only when nothing above threw, because the outer catch only logs.
						mH.sendEmptyMessage(MSG_SETUP_FINISH);
					} catch (Throwable e) {
						if (AppInfo.isDebugMode()) {
							Log.e("PreSetupLogic", "_setupMobaCpp, Exception:" + e);
						}
					}
				}
			};
			Thread work = new Thread(task);
			work.setName("Moba-PreSetupLogic");
			work.start();
		}
		
		final void _finish()
		{
			MobaGameUnityActivity act = actRef.get();
			if (act == null)
			{
				Log.e(TAG, "_finish act is null");
				return;
			}
			
			// Once the plugin has finished init and login, the callback goes on to GotoPresetup.
			act.mGamePlugin.waitForInitAndLogin(new Runnable() {				
				@Override
				public void run() 
				{
					act.GotoPresetup();
				}
			});
		}
	}
}
