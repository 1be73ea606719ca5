/*
 * Decides whether to run the Unity engine on an externally delivered libunity instead of the
 * packaged one, and pushes stored tuning values into UnityPlayer through reflection.
 * checkExternalLibUnity checks packaging and engine support, discards the external copy when the
 * extractor file is missing or the recorded APK id differs from the current one, and otherwise
 * calls loadExternalLibUnity. That method copies, MD5-verifies and loads the library, then records
 * the APK id so a later APK change invalidates it. After a successful load, checkInitUnityPlayer
 * posts the engine initialisation to the main thread once. The Check* methods read stored
 * requests, reset them after reading so each request is consumed, and write the result into static
 * UnityPlayer fields.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.Animation;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MobaGameUnityActivity extends UnityPlayerActivity
	implements Animation.AnimationListener, ISevenZipTaskCallback
{
	/**
	 * Path of a marker file: when it is absent, checkExternalLibUnity discards the external
	 * library. loadExternalLibUnity deletes it after any failed copy, verification or load, so the
	 * next check discards at once.
	 */
	private String mExtractorPath = "";

	/**
	 * Static, so it is shared by every instance; when true, checkExternalLibUnity returns before
	 * changing any state.
	 */
	private static boolean mIsExistsDefaultLibUnity = false;
	private boolean mIsUnityPlayerPreEngine = false;
	/**
	 * Becomes true only when the reflective setLibLogicLoaded call succeeds in
	 * UnityPlayerCheckSupportLazyLogic.
	 */
	private boolean mIsUnityPlayerSupportLazyLogic = false;
	/**
	 * When false, checkExternalLibUnity refuses the external library before touching any files.
	 */
	private boolean mIsEngineSupportLoadExternalLibUnity = false;
	/**
	 * True while the external library still has to be loaded; it is cleared only after a
	 * successful load.
	 */
	private AtomicBoolean mNeedLoadExternalLibUnity = new AtomicBoolean(false);
	/**
	 * Makes InitUnityPlayerAfterLoadExternalLibUnity run at most once; it is tested both before
	 * posting and inside the posted runnable.
	 */
	private AtomicBoolean mIsInitUnityPlayery = new AtomicBoolean(false);
	/**
	 * Null until a verification has run, which happens only for the RepackIL2CPP backend.
	 */
	private DynamicSOLoader.VerifyResult mCheckExternalLibUnity;
	private boolean mCopyExternalLibUnity = false;
	private boolean mLoadExternalLibUnity = false;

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

		AndroidUtile.tryDeleteFile("MobaGameUnityActivity, cleanExternalLibUnity(" + (logTag != null ? logTag : "") + ")", DynamicSOLoader.getInstance().getApplibFilePath("libunity"));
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
}
