/*
 * Runs the first-launch extraction of packed game resources for a Unity player activity. It
 * receives the callbacks of several concurrent SevenZipTask workers. Each task callback stores the
 * task in a locked map and rebuilds the combined file counts, from which a progress percentage is
 * derived. Each success or failure bumps a locked counter and reports timing and memory figures.
 * Once succeeded plus failed reaches mResourceTotalCount, checkAllExtractFinished records the
 * outcome in shared preferences and, on success, writes marker files on the UI thread.
 * hideExtractScreen tears down the progress view, the pending runnable and the extractor, and
 * resets the aggregates.
 */
package com.privotix.unityplugin;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Toast;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipTask;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback {
	/**
	 * Passed as the reporting context to client_loginv2_data.ReportMiniStep when all extraction
	 * finishes.
	 */
	private static MobaGameUnityActivity mStaticActivity = null;
	private String mUnityMemoryAllocatorType;
	private String mPersistentFilesPath = null;
	private String mPersistentAssetsDataPath = null;//手机内部存储MobaGame路径
	private String mExtractorPath = null;//临时文件路径名字

	private View mExtractScreenView = null;
	private Handler mExtractHandler = null;
	private Runnable mExtractRunnable = null;
	/**
	 * Kept between 0 and 99 by progress callbacks; only the success path in
	 * checkAllExtractFinished sets it to 100.
	 */
	private int mExtractRealPercent = 0;
	private String mZ7Version = null;

	/**
	 * Begin time and begin PSS are the baselines every extract report is measured against; end
	 * values are filled in on the success path.
	 */
	private long mBeginExtractTime = 0;
	private long mEndExtractTime = 0;
	private int mBeginExtractPSS = 0;
	private int mEndExtractPSS = 0;

	/**
	 * Number of archives expected; progress is not computed until this many tasks are in the map,
	 * and completion waits until this many have succeeded or failed.
	 */
	private int mResourceTotalCount;
	private int mResourceSucceededCount = 0;
	private int mResourceFailedCount = 0;

	private boolean mIsUseFakeIL2CPP;
	private boolean mIsEngineSupportLoadLibLogic = false;//当前的游戏引擎 是否支持 首次进入游戏时,加载动态库逻辑  IL2CPP
	private boolean mIsEngineNeedLoadLibLogic = false;//当前的游戏引擎 是否需要 首次进入游戏时,加载动态库逻辑  RepackIL2CPP

	/**
	 * Keyed by the task id as a String, so repeated callbacks from one task replace its entry
	 * instead of adding a new one.
	 */
	private Map<String, SevenZipTask> mExtractTaskMap = null;
	private ReentrantLock mExtractTaskMapLock = new ReentrantLock();
	/**
	 * All three aggregates are recomputed from the whole map on every insert rather than updated
	 * incrementally.
	 */
	private int mExtractTaskCount = 0;
	private int mExtractTotalFileCount = 0;
	private int mExtractProgressFileCount = 0;

	/**
	 * Separate locks for the failed and succeeded counters; checkAllExtractFinished reads each
	 * under its own lock and adds the two snapshots.
	 */
	private ReentrantLock mExtractFailedLock = new ReentrantLock();
	private ReentrantLock mExtractSucceededLock = new ReentrantLock();

	private ResourcesExtractor mResourcesExtractor = null;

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
			FileOutputStream outStr = new FileOutputStream(checkFile, true);
			outStr.write(1);
			outStr.flush();
			outStr.close();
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
							FileOutputStream outStr = new FileOutputStream(checkFile, true);
							outStr.write(1);
							outStr.flush();
							outStr.close();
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
							FileOutputStream outStr = new FileOutputStream(onceflag, true);
							outStr.write(1);
							outStr.flush();
							outStr.close();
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
}
