/*
 * Prepares the Unity player before it starts, and unpacks the bundled 7z resource archives while
 * showing a progress bar. Engine options are written into public static members of
 * com.unity3d.player.UnityPlayer by reflection, so each probe or setter logs and gives up when the
 * running engine build lacks that member. Extra command-line arguments come from a one-shot shared
 * preference and the asset unity_commands.txt. extractAll resets the counters, queues one
 * SevenZipManager asset task per archive part, starts a ResourcesExtractor and shows the extract
 * screen. That screen runs a 50 ms main-thread timer that blends a fake percent with the real one
 * until the total reaches 100, then hides the screen and calls preSetup("onExtractFinished").
 */
package com.privotix.unityplugin;

import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipInterface;
import com.privotix.sevenzip.SevenZipManager;
import com.privotix.sevenzip.SevenZipTask;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.unitylauncher.R;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Also receives animation events and 7z task callbacks; extractAll registers the SevenZipManager
 * callback on the looper of the thread that calls it.
 */
public final class MobaGameUnityActivity extends com.unity3d.player.UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback {

    private View mExtractScreenView = null;
    private ClipDrawable mExtractProgressBar;
    private TextView mExtractProgressBarLabel;
    private Handler mExtractHandler;
    private Runnable mExtractRunnable;
    /**
     * Only the timer in showExtractScreen advances the fake percent, so the bar keeps moving while
     * the real value stalls. The displayed value takes half of each, and extractAll resets both to
     * 0.
     */
    private int mExtractRealPercent = 0;
    private int mExtractFakePercent = 0;

    private Map<String, SevenZipTask> mExtractTaskMap;
    private int mExtractTaskCount;

    /**
     * Per-run counters, reset in extractAll; the total is incremented once for each archive part
     * queued.
     */
    private int mResourceTotalCount;
    private int mResourceSucceededCount;
    private int mResourceFailedCount;

    private String mZ7Version;

    private long mBeginExtractTime;
    private int mBeginExtractPSS;
    private int mEndExtractPSS;


    /**
     * Set true only by CheckEngineSupportLoadLibLogic, and only when both s_libLogicPath and
     * s_il2cppDataPath exist as public fields.
     */
    private boolean mIsEngineSupportLoadLibLogic;
    /// 是否支持 LoadLibUnityInApk
    private boolean mIsEngineSupportLoadExternalLibUnity;


    private String mPersistentAssetsDataPath;

    /**
     * Guards extractAll against re-entry and makes showExtractScreen a no-op; only the progress
     * timer clears it, once the displayed percent reaches 100.
     */
    private boolean mIsExtracting;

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

    private boolean mIsEngineSupportLibUnity;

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

    /**
     * Set to "Default" only when the -systemallocator token appears in unity_commands.txt;
     * otherwise it stays null.
     */
    private String mUnityMemoryAllocatorType;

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

    private ResourcesExtractor mResourcesExtractor;

    private int mExtractProgressFileCount;
    private int mExtractTotalFileCount;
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
}
