/*
 * Coordinates the game launch inside the Unity player activity. Independent steps (splash logo,
 * native login, copying of the logic library and its native-login copy) each set an atomic flag,
 * and checkStartGame starts the game only once every step has finished and succeeded. startGame
 * checks version consistency for the repacked IL2CPP backend, re-attaches the Unity player view if
 * it was removed, and sets up IL2CPP through setupIL2CPP. It then marks the logic library loaded
 * and schedules a probe of the Unity main thread's stack. mIsGameStarted keeps the start to a
 * single run, and the static helpers at the end read mStaticActivity for callers that have no
 * instance.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.sdk_coldstartapp_elapsedtime_log;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback {
	/**
	 * Static reference read by the static helpers and passed to every step report; CopySOToAppLib
	 * returns false while it is null.
	 */
	private static MobaGameUnityActivity mStaticActivity;
	private String mUnityMemoryAllocatorType;
	private String mPersistentAssetsDataPath;
	private String mExtractorPath;
	private ViewGroup mViewContainer;
	private boolean mIsUnityPlayerRemoved;
	/**
	 * Completion and success gates read by checkStartGame; each holds one current value that a
	 * later call to the gate sees.
	 */
	private AtomicBoolean mIsNativeLoginFinished;
	private AtomicBoolean mIsCopyLogicFinished;
	private AtomicBoolean mIsCopyLogicSucceeded;
	private AtomicBoolean mIsSplashLogoFinished;
	private boolean mUseNativeLoginMainCtrl;
	private boolean mUseNativeLoginCopyLoadSO;
	private AtomicBoolean mIsNativeLoginCopyLogicFinished;
	private AtomicBoolean mIsNativeLoginCopyLogicSucceeded;
	private boolean mIsEngineSupportLibUnity;
	private boolean mCopyLibUnity;
	private DynamicSOLoader.VerifyResult mCheckLibUnity;
	private boolean mLoadLibUnity;
	/**
	 * When true, checkStartGame must load libunity from outside before starting; it is cleared
	 * after a successful load so a later pass does not load it again.
	 */
	private AtomicBoolean mNeedLoadExternalLibUnity;
	private AtomicBoolean mIsInitUnityPlayery;
	private boolean mIsUnityPlayerPreEngine;
	private boolean mIsUnityPlayerSupportLazyLogic;
	private boolean mIsUseFakeIL2CPP;
	private boolean mIsEngineSupportLoadLibLogic;
	private boolean mIsEngineNeedLoadLibLogic;
	/**
	 * Outcome of copying shared objects into the app library directory; CopySOToAppLib reports
	 * whether its error code is kOK.
	 */
	private CopySOResult cpSo2AppLib;
	/**
	 * Set near the end of startGame; once true, checkStartGame returns at its first check, so
	 * repeated step callbacks cannot start the game twice.
	 */
	private AtomicBoolean mIsGameStarted;
	/**
	 * Boot-clock time taken once startGame has passed the version check, just before the player
	 * view is handled.
	 */
	private long mLogicLoadedTimeMS;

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
						errorCode = 0;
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
}
