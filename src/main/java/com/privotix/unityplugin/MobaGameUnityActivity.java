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

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipTask;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.ui.PromptDialog;
import com.unity3d.player.UnityPlayerActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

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
}
