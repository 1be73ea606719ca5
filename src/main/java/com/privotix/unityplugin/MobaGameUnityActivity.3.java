/*
 * Hosts the Unity player and passes Android lifecycle, focus, key, permission and activity-result
 * callbacks on to several receivers. These are a static list of listeners, a game plugin object,
 * the permission manager, optional helper classes found by name through reflection, and a native
 * login layer when that mode is on. Each receiver call sits in its own try block, so one that
 * fails is logged and reported without stopping the others or the superclass call. checkLibUnity
 * decides at startup whether a separately stored libunity library may be copied, MD5-verified and
 * loaded, recording attempts and results in UnityPlayerPrefs and shared preferences. cleanLibUnity
 * deletes that copy and resets the same keys.
 */
package com.privotix.unityplugin;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.unityplugin.login.LogicDataProvider;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.unity.UnityFeatureMgr;
import com.unity3d.player.UnityPlayerActivity;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, ISevenZipTaskCallback
{
	/**
	 * Final, so it is set once when the object is built; it receives onActivityResult after every
	 * other handler and onActivityDestroy as the last step of onDestroy.
	 */
	private final IGamePlugin mGamePlugin;
	private ISplashVideo mSplashVideo;
	private String mExtractorPath;
	private boolean mIsExtracting;
	private NetworkStateReceiver mNetworkStateReceiver;
	/**
	 * Raised by one on every onPause and shown with the two fields below only in the debug
	 * cold-start log.
	 */
	private int mBackgroundTotalCount;
	/**
	 * Milliseconds from SystemClock.elapsedRealtime at the latest pause, so changes to the wall
	 * clock do not affect it.
	 */
	private long mLastPauseTime;
	private long mBackgroundTotalTime;
	/**
	 * When true, pause, stop and focus changes are also sent to NativeLogin, each in a separate
	 * try block.
	 */
	private boolean mUseNativeLoginMainCtrl;

	/**
	 * Static, so every instance of this activity shares it; callbacks walk it by index, and null
	 * means there are no listeners.
	 */
	private static List<GameActivityEventListener> mActivityEventListener;

	/**
	 * Static; when false, checkLibUnity marks loading as unsupported and hands over to
	 * checkExternalLibUnity instead of trying the copied library.
	 */
	private static boolean mIsExistsDefaultLibUnity;
	private boolean mCopyLibUnity;
	/**
	 * Holds the MD5 check result from the latest checkLibUnity run; it stays null when the
	 * scripting backend is not RepackIL2CPP or when the copy fails.
	 */
	private DynamicSOLoader.VerifyResult mCheckLibUnity;
	private boolean mLoadLibUnity;
	private boolean mIsEngineSupportLibUnity;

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
		// Handlers run in a fixed order: listeners, the permission manager, the classes found by
		// reflection, mGamePlugin and then the superclass. Each reflective lookup has its own try,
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
		AndroidUtile.tryDeleteFile(text, filePath);

		// disabled
		UnityPlayerPrefs.setInt(this, "__ENABLE_LIBUNITY_COUNT__", 0);
		// The three key names follow the pattern checkLibUnity builds from the CPU folder name, so
		// whichever key was read is cleared.
		UnityPlayerPrefs.setString(this, "__LIBUNITY_MD5_armeabi-v7a__", "");
		UnityPlayerPrefs.setString(this, "__LIBUNITY_MD5_arm64-v8a__", "");
		UnityPlayerPrefs.setString(this, "__LIBUNITY_MD5_x86__", "");

		Utile.SetSharedPreferences(this, "__ENABLE_LIBUNITY_APKUUID_V2__", "");
	}

}
