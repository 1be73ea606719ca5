/*
 * Runs the launch sequence of a Unity activity in two stages. First, a background thread verifies
 * and starts NativeLogin. Second, another thread copies or moves the logic libraries, and its
 * result is sent as a message to mLogicCopyHandler. Progress is tracked by pairs of AtomicBoolean
 * flags (finished and succeeded): one pair for the first copy (message 0) and one for the
 * NativeLogin re-copy (message 1). Each stage calls checkStartGame once it has set those flags.
 * Static entry points called from NativeLogin reach the instance through mStaticActivity. Failures
 * either delete the file at mExtractorPath and restart, or go to showNoSpaceError.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.client_loginv2_start;
import com.privotix.unityplugin.report.client_report_init;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.ui.PromptDialog;
import com.privotix.unityplugin.utils.MD5Utils;
import com.privotix.unityplugin.utils.XXHashUtils;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback
{
    /**
     * Shared instance used by the static entry points and by every client_loginv2_data report.
     * Both static entry points return early while it is null.
     */
    private static MobaGameUnityActivity mStaticActivity;

    /**
     * Passed to NativeLogin.start and to AppInfo.getExternalRealVersion as the base path for the
     * copy.
     */
    private String mPersistentAssetsDataPath;
    /**
     * Path of a file that is deleted whenever verification or copying fails, before the restart.
     */
    private String mExtractorPath;

    /**
     * Set true from three places: the main-thread runnable in nativeLoginAsync,
     * StartGameFromNativeLogin and ReCopyLogicAndStartGameFromNativeLogin.
     */
    private AtomicBoolean mIsNativeLoginFinished = new AtomicBoolean(false);

    /**
     * Defaults to false. While false, nativeLoginAsync skips verification, start stays 0, and the
     * game start goes through the main-thread runnable.
     */
    private boolean mUseNativeLoginMainCtrl = false;
	/**
	 * When true, logicCopyAsync does no Java copy and marks every copy flag as succeeded without
	 * posting a handler message.
	 */
	private boolean mUseNativeLoginCopyLoadSO = false;
	/**
	 * Flags for the first copy (message 0). Once both are true, onLogicCopyFinished ignores
	 * further message-0 results.
	 */
	private AtomicBoolean mIsCopyLogicFinished = new AtomicBoolean(false);
	private AtomicBoolean mIsCopyLogicSucceeded = new AtomicBoolean(false);
	/**
	 * Flags for the re-copy (message 1). Paths that need no re-copy also set both to true so that
	 * checkStartGame sees them complete.
	 */
	private AtomicBoolean mIsNativeLoginCopyLogicFinished = new AtomicBoolean(false);
    private AtomicBoolean mIsNativeLoginCopyLogicSucceeded = new AtomicBoolean(false);

    /**
     * Copy result whose error code onLogicCopyFinished inspects. The C++ copy path sets it to kOK,
     * creating it if it is null.
     */
    private CopySOResult cpSo2AppLib;

    /**
     * Receives the copy-result messages. While it is null, the result of a copy thread is dropped.
     */
    private LogicCopyHandler mLogicCopyHandler;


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
                                errorMsg = "libnativelogin的\nMD5: " + MD5Utils.FileMD5(applib, buffer);
                                errorMsg += ", 或\nXXHash: " + XXHashUtils.FileXXHash(applib, DynamicSOLoader.getInstance().getXXHashSeed(), buffer);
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
                // Both branches then start the first Java copy with message type 0. This call
                // returns at once, because the copy runs on its own thread.
                logicCopyAsync(0);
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

}
