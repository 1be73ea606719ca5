/*
 * Bridges Java to a native login library that is loaded at run time, and gathers the device data
 * that library is given. init copies the library and can verify it. start then loads it, pushes
 * launch count, version and server settings and a long list of device identifiers through private
 * native setters, and finally calls nativeColdStart. The remaining public natives forward game and
 * lifecycle events. Identifier getters cache their results in static fields and fall back through
 * several sources; the unique-identifier family shares one reentrant lock. Native code can call
 * back in to run a task, known only by a pointer, on the UI thread or the main looper.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.client_report_init;
import com.privotix.unityplugin.utils.HashUtils;
import com.lanrevo.sdk.DeviceInformation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class NativeLogin {
	static public final String TAG = "MLSDK-NativeLogin";

	static public final String LibName = "libnativelogin";

	/**
	 * Set only when the copy step of init succeeds; start refuses to run while it is false.
	 */
	static private boolean mInitialized = false;
	static private boolean mLoggable = false;
	/**
	 * Starts as kSucceeded, so when init is called with verify false, start treats the library as
	 * verified.
	 */
	static private DynamicSOLoader.VerifyResult mVerifyResult = DynamicSOLoader.VerifyResult.kSucceeded;

	/**
	 * Set only by start after a successful load. start does not return early when the load fails:
	 * it still runs the native setters inside its catch.
	 */
	static private boolean mNLSOLoaded = false;

	/**
	 * Gates most debug logging here. getDRMID and the masked branch of getAndroidID use
	 * AppInfo.isDebugMode instead, and the error paths in start and the two native callbacks log
	 * whatever this flag is.
	 */
	static public void setLoggable(boolean loggable) {
		mLoggable = loggable;
	}

	/**
	 * The copy result and the verify result are independent: verification runs even after a failed
	 * copy. Any Throwable leaves both flags as they were.
	 */
	static public void init(boolean allow_external, boolean verify) {
		try {
			DynamicSOLoader dynamic_so_loader = DynamicSOLoader.getInstance();
			if (dynamic_so_loader.copyOrMoveDynamicLibrary(LibName, allow_external)) {
				mInitialized = true;
			} else {
				if (mLoggable) {
					Log.w(TAG, "init, copy, failed: " + LibName);
				}
			}

			if (verify) {
				mVerifyResult = dynamic_so_loader.verifyDynamicLibrary(LibName);
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "init, Throwable: " + t.toString());
			}
		}
	}

	static public boolean isInitialized() {
		return mInitialized;
	}

	static public boolean isNLSOLoaded() {
		return mNLSOLoaded;
	}

	static public DynamicSOLoader.VerifyResult getVerifyResult() {
		return mVerifyResult;
	}

	/**
	 * Returns 0 when init did not copy the library, verification did not succeed, or anything
	 * throws. Returns 2 once nativeColdStart returns, whether or not mNLSOLoaded became true.
	 * Every native setter runs before nativeColdStart.
	 */
	static public int start(String real_version) {
		if (!mInitialized) {
			Log.e(TAG, "start, not initialized");
			return 0;
		}
		if (mVerifyResult != DynamicSOLoader.VerifyResult.kSucceeded) {
			Log.e(TAG, "start, not verified");
			return 0;
		}

		try {
			// analysisStart/analysisEnd bracket three timed phases: loading, argument setup and
			// cold start. An exception between a start and its end skips the end, because control
			// jumps to the outer catch.
			client_report_init.analysisStart(NLNodeTypeJ.kNativeLogin_LoadNLSO);
			boolean loadlib_result = DynamicSOLoader.getInstance().loadDynamicLibrary(LibName);
			client_report_init.analysisEnd(NLNodeTypeJ.kNativeLogin_LoadNLSO);
			if (loadlib_result) {
				mNLSOLoaded = true;
			}

			// The launch count has its own try, so a failure here does not abort the rest of
			// start.
			try {
				nativeSetLaunchCount((int)(AppInfo.getLaunchCount()));
			} catch (Throwable t) {
				if (mLoggable) {
					Log.e(TAG, "start, nativeSetLaunchCount, Throwable: " + t.toString());
				}
			}

			client_report_init.analysisStart(NLNodeTypeJ.kNativeLogin_LoadSetArgs);
			nativeSetVersionXML(
				AppInfo.getVersion(),
				AppInfo.getLogIP(),
				AppInfo.getLogPort(),
				AppInfo.getLoginIP(),
				AppInfo.getLoginPort(),
				AppInfo.getReportIP(),
				AppInfo.getReportPort(),
				AppInfo.getChannel(),
				AppInfo.getAdjust(),
				AppInfo.getReportIPAgent(),
				AppInfo.getGetVersionUrl());
			nativeSetRealVersionXML(
				AppInfo.getExternalRealVersion(real_version),
				AppInfo.getEngineVersion(),
				AppInfo.getEngineInnerVersion(),
				AppInfo.getEngineBuildVersion(),
				AppInfo.getSaRev());
			// Several of these getters can block the calling thread. getDeviceUniqueIdentifier,
			// getAndroidID and getAdvertisingID may each wait up to 6 seconds on a worker, or
			// longer when masking is on, and getDRMID waits up to 1 second.
			nativeSetDeviceID(getDeviceID());
			nativeSetDeviceUniqueIdentifier(getDeviceUniqueIdentifier());
			nativeSetDeviceUniqueID(getDeviceUniqueID());
			nativeSetAndroidID(getAndroidID());
			nativeSetAdvertisingID(getAdvertisingID());
			nativeSetAppSetID(getAppSetID());
			nativeSetDRMID(getDRMID());
			nativeSetOAID(getOAID());
			nativeSetMacAddress(getMacAddress());
			nativeSetAccountName(getAccountName());
			nativeSetAuthKey(getAuthKey());
			nativeSetCountry(getCountry());
			nativeSetDeviceInfo(getDeviceInfo());
			// Tier and region group are ints that are -1 on failure; concatenating with "" turns
			// them into decimal text, so -1 is sent as "-1".
			nativeSetAssetsTier(getAssetsTier() + "");
			nativeSetAssetsRegionGroup(getAssetsRegionGroup() + "");
			nativeSetBuildBrand(getBuildBrand());
			nativeSetBuildDevice(getBuildDevice());
			nativeSetDeviceModel(getDeviceModel());
			nativeSetDeviceName(getDeviceName());
			nativeSetOSName(getOSName());
			nativeSetOSVersion(getOSVersion());
			nativeSetOSLanguage(getOSLanguage());
			client_report_init.analysisEnd(NLNodeTypeJ.kNativeLogin_LoadSetArgs);

			client_report_init.analysisStart(NLNodeTypeJ.kNativeLogin_Login_Start_NL);
			nativeColdStart();
			client_report_init.analysisEnd(NLNodeTypeJ.kNativeLogin_Login_Start_NL);

			return 2;
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "start, Throwable: " + t.toString());
			}
		}
		return 0;
	}

	private static native void nativeColdStart();

	/**
	 * Yields 0 when the native call throws.
	 */
	static public int getResult() {
		int result = 0;
		try {
			result = nativeGetResult();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getResult, Throwable: " + t.toString());
			}
		}
		return result;
	}

	private static native int nativeGetResult();

	/**
	 * True only when the native call returned without throwing.
	 */
	static public boolean onLogicCopyFinished() {
		boolean result = false;
		try {
			nativeOnLogicCopyFinished();
			result = true;
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "onLogicCopyFinished, Throwable: " + t.toString());
			}
		}
		return result;
	}

	private static native void nativeOnLogicCopyFinished();

	/**
	 * These public natives are called directly, without the Throwable guards that start and
	 * getResult use, so a link failure reaches the caller.
	 */
	static public native int nativeIsReportEnable();

	static public native void nativeOnZoneSelected(int index, int zoneId, boolean recommend);

	static public native void nativeOnCustomerServiceClick();

	static public native void nativeOnNotificationClick(String data);

	static public native void nativeOnNetworkProblemUrlOpen();

	static public native void nativeOnApplicationPause();

	static public native void nativeOnApplicationResume();

	static public native void nativeOnApplicationStart();

	static public native void nativeOnApplicationStop();

	static public native void nativeOnApplicationFocus(boolean hasFocus);

	static public native void SendReport(int type, int level);

	/**
	 * Setters for separate US and global login and report endpoints; nothing in this class calls
	 * them.
	 */
	static public native void nativeSetLoginPortUS(int port);

	static public native void nativeSetLoginIPUS(String ip);

	static public native void nativeSetLoginPortGlobal(int port);

	static public native void nativeSetLoginIPGlobal(String ip);

	static public native void nativeSetReportPortUS(int port);

	static public native void nativeSetReportIPUS(String ip);

	static public native void nativeSetReportPortGlobal(int port);

	static public native void nativeSetReportIPGlobal(String ip);

	/**
	 * Atomic so that one thread can set the flag and another can read it without locking.
	 */
	static private AtomicBoolean mIsSplashVideoFinished = new AtomicBoolean(false);

	static public void setSplashVideoFinished(boolean v) {
		mIsSplashVideoFinished.set(v);
	}

	static public boolean isSplashVideoFinished() {
		return mIsSplashVideoFinished.get();
	}

	/**
	 * Refreshes AppInfo from the current activity and resends only the launch count and the
	 * real-version data; the server settings and identifiers pushed by start are not resent. Each
	 * native call has its own try, so one failure does not skip the other. mInitialized is not
	 * checked.
	 */
	static public void reload(String real_version) {
		if (mLoggable) {
			Log.e(TAG, "reload...");
		}

		AppInfo.reload(getCurrentActivity(), true);

		try {
			nativeSetLaunchCount((int)(AppInfo.getLaunchCount()));
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "reload, nativeSetLaunchCount, Throwable: " + t.toString());
			}
		}

		try {
			nativeSetRealVersionXML(
				AppInfo.getExternalRealVersion(real_version),
				AppInfo.getEngineVersion(),
				AppInfo.getEngineInnerVersion(),
				AppInfo.getEngineBuildVersion(),
				AppInfo.getSaRev());
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "reload, nativeSetRealVersionXML: " + real_version + ", Throwable: " + t.toString());
			}
		}
	}

	/**
	 * True unless the channel equals "and_vng", "and_ttcloud" or "and_mlcloud", ignoring case, or
	 * AppInfo.isCNAvailable is true. For example, "AND_VNG" gives false. Any Throwable, such as a
	 * null channel, gives true.
	 */
	static public boolean isChannelAvailable() {
		boolean result = false;
		try {
			String channel = AppInfo.getChannel();
			result = !channel.equalsIgnoreCase("and_vng")
				&& !channel.equalsIgnoreCase("and_ttcloud")
				&& !channel.equalsIgnoreCase("and_mlcloud")
				&& !AppInfo.isCNAvailable();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "isChannelAvailable, Throwable: " + t.toString());
			}
			result = true;
		}

		if (mLoggable) {
			Log.d(TAG, "isChannelAvailable, ret: " + result);
		}

		return result;
	}

	/**
	 * Returns the device ID only when isChannelAvailable is true; otherwise "".
	 */
	static public String getAccountName() {
		String s = "";
		try {
			if (isChannelAvailable()) {
				s = getDeviceID();
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAccountName, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getAccountName, ret: " + s);
		}

		return s;
	}

	/**
	 * The key itself is never logged, only whether it is empty.
	 */
	static public String getAuthKey() {
		String s = "";
		try {
			s = GamePluginLoader.get().getAuthKey();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAuthKey, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getAuthKey, ret: " + (TextUtils.isEmpty(s) ? "<empty>" : "<hidden>"));
		}

		return s;
	}

	/**
	 * Cache for getDeviceID; a null or empty result is retried on the next call. Unlike the
	 * unique-identifier getters, it is not guarded by mDIDLock.
	 */
	static private String mDeviceID = "";

	static public String getDeviceID() {
		if (mDeviceID != null && !mDeviceID.isEmpty()) {
			return mDeviceID;
		}

		try {
			mDeviceID = GamePluginLoader.get().buildDeviceId();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceID, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getDeviceID, ret: " + mDeviceID);
		}

		return mDeviceID;
	}

	/**
	 * Guards the unique identifier, unique ID, Android ID and advertising ID caches. It must be
	 * reentrant because getDeviceUniqueIdentifier calls the other three guarded getters while
	 * holding it.
	 */
	static private final ReentrantLock mDIDLock = new ReentrantLock();

	static private String mDeviceUniqueIdentifier = "";

	/**
	 * The identifier is the unique ID, Android ID and advertising ID concatenated. It is read back
	 * from two player-pref keys when a usable one is stored, and otherwise rebuilt and saved under
	 * both keys. Every return path unlocks mDIDLock by hand.
	 */
	static public String getDeviceUniqueIdentifier() {
		mDIDLock.lock();

		if (mDeviceUniqueIdentifier != null && !mDeviceUniqueIdentifier.isEmpty()) {
			mDIDLock.unlock();
			return mDeviceUniqueIdentifier;
		}

		try {
			// With masking on, the method sleeps in 8 ms steps with no timeout until
			// DeviceInformation finishes. It then builds from the masked parts and overwrites both
			// stored keys, ignoring any stored value.
			boolean shouldMask = DeviceInformationSettings.shouldMask();
			if (shouldMask) {
				while (!DeviceInformation.IsFinished()) {
					try {
						Thread.sleep(8);
					} catch (Throwable ex) { 
					}
				}

				{
					StringBuilder builder = new StringBuilder();
					builder.append(getDeviceUniqueID());
					builder.append(getAndroidID());
					builder.append(getAdvertisingID());
					mDeviceUniqueIdentifier = builder.toString();
				}

				UnityPlayerPrefs.setString(getCurrentActivity(), "__Java_JsonDeviceID__", mDeviceUniqueIdentifier);
				UnityPlayerPrefs.setString(getCurrentActivity(), "JsonDeviceID", mDeviceUniqueIdentifier);
				if (mLoggable) {
					Log.e(TAG, "getDeviceUniqueIdentifier_us, ret: " + mDeviceUniqueIdentifier);
				}
				mDIDLock.unlock();
				return mDeviceUniqueIdentifier;
			}

			// getAndroidID and getAdvertisingID both fall back to "none", so a stored value
			// containing "nonenone" was built when neither was available and is thrown away. When
			// withoutPermission is true, values containing "0000000000000000none" are thrown away
			// too.
			boolean withoutPermission = DeviceInformation.isDeviceInfoModuleInstalled();
			// The Java key is tried first; the "JsonDeviceID" key is read only when the Java value
			// is empty or was discarded.
			mDeviceUniqueIdentifier = UnityPlayerPrefs.getString(getCurrentActivity(), "__Java_JsonDeviceID__");
			if (!TextUtils.isEmpty(mDeviceUniqueIdentifier)) {
				if (mDeviceUniqueIdentifier.contains("nonenone")) {
					mDeviceUniqueIdentifier = null;
				} else if (withoutPermission && mDeviceUniqueIdentifier.contains("0000000000000000none")) {
					mDeviceUniqueIdentifier = null;
				}
			}
			if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
				mDeviceUniqueIdentifier = UnityPlayerPrefs.getString(getCurrentActivity(), "JsonDeviceID");
				if (mDeviceUniqueIdentifier != null && !mDeviceUniqueIdentifier.isEmpty()) {
					if (mDeviceUniqueIdentifier.contains("nonenone")) {
						mDeviceUniqueIdentifier = null;
					} else if (withoutPermission && mDeviceUniqueIdentifier.contains("0000000000000000none")) { 
						mDeviceUniqueIdentifier = null;
					} else {
						if (mLoggable) {
							Log.d(TAG, "getDeviceUniqueIdentifier, exists csharp: " + mDeviceUniqueIdentifier);
						}
					}
				}
			} else {
				if (mLoggable) {
					Log.d(TAG, "getDeviceUniqueIdentifier, exists java: " + mDeviceUniqueIdentifier);
				}
			}
			// Applies the same discard rules once more to whichever lookup produced the value.
			if (!TextUtils.isEmpty(mDeviceUniqueIdentifier)) {
				if (mDeviceUniqueIdentifier.contains("nonenone")) {
					mDeviceUniqueIdentifier = null;
				} else if (withoutPermission && mDeviceUniqueIdentifier.contains("0000000000000000none")) { 
					mDeviceUniqueIdentifier = null;
				}
			}
			// Example: a unique-ID hash followed by "none" and "none" gives "...nonenone". It is
			// saved, but the next run discards it and rebuilds, so an identifier becomes stable
			// only once a real ID is available.
			if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
				{
					StringBuilder builder = new StringBuilder();
					builder.append(getDeviceUniqueID());
					builder.append(getAndroidID());
					builder.append(getAdvertisingID());
					mDeviceUniqueIdentifier = builder.toString();
				}

				UnityPlayerPrefs.setString(getCurrentActivity(), "__Java_JsonDeviceID__", mDeviceUniqueIdentifier);
				UnityPlayerPrefs.setString(getCurrentActivity(), "JsonDeviceID", mDeviceUniqueIdentifier);
				if (mLoggable) {
					Log.d(TAG, "getDeviceUniqueIdentifier, save java and csharp: " + mDeviceUniqueIdentifier);
				}
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceUniqueIdentifier, Throwable: " + t.toString());
			}
		}

		if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceUniqueIdentifier, ret: " + mDeviceUniqueIdentifier);
			}
		}
		mDIDLock.unlock();
		return mDeviceUniqueIdentifier;
	}

	static private String mDeviceUniqueID = "";

	static public String getDeviceUniqueID() {
		return getDeviceUniqueID(false);
	}

	/**
	 * Masked mode returns the masked parameter without caching it, unless ignoreMask is true.
	 * Otherwise the sources are tried in order: the telephony device ID, then ANDROID_ID, then the
	 * wlan0 address file. The winner is MD5-hashed to lowercase hex and cached.
	 */
	static public String getDeviceUniqueID(boolean ignoreMask) {
		mDIDLock.lock();

		if (DeviceInformationSettings.shouldMask() && !ignoreMask) {
			String result = DeviceInformation.GetMaskParams("mask_id_device_uniqueid");
			mDIDLock.unlock();
			return result;
		}

		if (mDeviceUniqueID != null && !mDeviceUniqueID.isEmpty()) {
			mDIDLock.unlock();
			return mDeviceUniqueID;
		}

		try {
			try {
				TelephonyManager phoneManager = (TelephonyManager)getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
				mDeviceUniqueID = phoneManager.getDeviceId();
				if (mLoggable) {
					Log.d(TAG, "getDeviceUniqueID, getDeviceId: " + mDeviceUniqueID);
				}
			} catch (Throwable t) {
				if (mLoggable) {
					Log.w(TAG, "getDeviceUniqueID, getDeviceId, Throwable: " + t.toString());
				}
			}
			if (mDeviceUniqueID == null) {
				mDeviceUniqueID = "";
			}
			// ANDROID_ID is tried when getDeviceId gave nothing, also when it threw, such as a
			// SecurityException when the permission is missing.
			if (mDeviceUniqueID.isEmpty()) {
				try {
					mDeviceUniqueID = Settings.Secure.getString(getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
					if (mLoggable) {
						Log.d(TAG, "getDeviceUniqueID, ANDROID_ID: " + mDeviceUniqueID);
					}
				} catch (Throwable t) {
					if (mLoggable) {
						Log.w(TAG, "getDeviceUniqueID, ANDROID_ID, Throwable: " + t.toString());
					}
				}
				if (mDeviceUniqueID == null) {
					mDeviceUniqueID = "";
				}
			}
			if (mDeviceUniqueID.isEmpty()) {
				// This all-zero string is kept when the address file cannot be opened or read;
				// colons are stripped from whatever is read.
				String address = "00000000000000000000000000000000";
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
					address = reader.readLine();
				} catch (Throwable t) {
					if (mLoggable) {
						Log.w(TAG, "getDeviceUniqueID, wlan0, Throwable: " + t.toString());
					}
				} finally {
					if (reader != null) {
						try { reader.close(); } catch (Throwable t) { }
					}
				}
				mDeviceUniqueID = address.replace(":", "");
				if (mLoggable) {
					Log.d(TAG, "getDeviceUniqueID, wlan0: " + mDeviceUniqueID);
				}
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceUniqueID, Throwable: " + t.toString());
			}
		}

		// Hashing happens once: the hashed value is cached and is non-empty, so later calls return
		// it from the early cache check.
		try {
			mDeviceUniqueID = HashUtils.MD5(mDeviceUniqueID).toLowerCase();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceUniqueID, MD5, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getDeviceUniqueID, ret: " + mDeviceUniqueID);
		}
		mDIDLock.unlock();
		return mDeviceUniqueID;
	}

	static private String mAndroidID = "";

	/**
	 * Preset to "none", so a failure, or a worker that misses its deadline, returns "none".
	 * Because "none" is non-empty it is cached, and later calls never retry.
	 */
	static public String getAndroidID() {
		mDIDLock.lock();
		if (mAndroidID != null && !mAndroidID.isEmpty()) {
			mDIDLock.unlock();
			return mAndroidID;
		}

		try {
			mAndroidID = "none";

			boolean shouldMask = DeviceInformationSettings.shouldMask();
			// With masking on, the method waits with no timeout for DeviceInformation, then uses
			// its masked Android ID if that is non-empty.
			if (shouldMask) {
				while (!DeviceInformation.IsFinished()) {
					try {
						Thread.sleep(8);
					} catch (Throwable ex) {
					}
				}

				String sdk_android_id = DeviceInformation.GetMaskParams("mask_id_android_id");
				if (!TextUtils.isEmpty(sdk_android_id)) {
					mAndroidID = sdk_android_id;
				}

				if (AppInfo.isDebugMode()) {
					Log.d(TAG, "getAndroidID_us, ret:"+mAndroidID);
				}
				mDIDLock.unlock();
				return mAndroidID;
			}

			// The lookup runs on its own thread so that this method waits at most 6 seconds for
			// it; on timeout the preset value is returned.
			final CountDownLatch cdl = new CountDownLatch(1);
			final AtomicReference<String> android_id_ref = new AtomicReference<String>();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// AndroidUtile's value is preferred. When it is empty, the worker polls
						// DeviceInformation every 10 ms until it finishes and then reads its
						// "android_id" parameter.
						String android_id = AndroidUtile.getAndroidId(getCurrentActivity());
						if (android_id == null || android_id.isEmpty()) {
							while (!DeviceInformation.IsFinished()) {
								try {
									Thread.sleep(10);
								} catch (Throwable ex) { 
								}
								if (mLoggable) {
									Log.d(TAG, "getAndroidID, waiting for DeviceInformation...");
								}
							}
							String sdk_android_id = DeviceInformation.GetParams("android_id");
							if (sdk_android_id != null && !sdk_android_id.isEmpty()) {
								android_id_ref.set(sdk_android_id);
							}
						} else {
							android_id_ref.set(android_id);
						}
					} finally {
						cdl.countDown();
					}
				}
			});
			thread.start();
			cdl.await(6, TimeUnit.SECONDS);
			String android_id_result = android_id_ref.get();
			if (android_id_result != null) {
				mAndroidID = android_id_result;
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAndroidID, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getAndroidID, ret: " + mAndroidID);
		}
		mDIDLock.unlock();
		return mAndroidID;
	}

	static private String mAdvertisingID = "";

	/**
	 * Masked mode takes DeviceInformation's GPS ad ID, leaving "" if it has none; "" is not
	 * treated as cached, so the next call looks again. Otherwise the value is preset to "none" and
	 * resolved on a worker, as in getAndroidID.
	 */
	static public String getAdvertisingID() {
		mDIDLock.lock();
		if (mAdvertisingID != null && !mAdvertisingID.isEmpty()) {
			mDIDLock.unlock();
			return mAdvertisingID;
		}

		{
			boolean shouldMask = DeviceInformationSettings.shouldMask();
			if (shouldMask) {
				String gps_adid = DeviceInformation.GetGPSAdid();
				if (!TextUtils.isEmpty(gps_adid)) {
					mAdvertisingID = gps_adid;
				}
				mDIDLock.unlock();
				return mAdvertisingID;
			}
		}

		try {
			mAdvertisingID = "none";

			final CountDownLatch cdl = new CountDownLatch(1);
			final AtomicReference<String> gps_adid_ref = new AtomicReference<String>();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Order of sources: the AppInfo lookup; DeviceInformation instead when
						// masking is on; DeviceInformation again when the result is empty; and
						// finally polling until DeviceInformation finishes.
						String gps_adid = AppInfo.getGPSAdId(getCurrentActivity());
						if (DeviceInformationSettings.shouldMask()) {
							gps_adid = DeviceInformation.GetGPSAdid();
						}

						if (gps_adid == null || gps_adid.isEmpty()) {
							gps_adid = DeviceInformation.GetGPSAdid();
						}
						if (gps_adid == null || gps_adid.isEmpty()) {
							// During polling the result is updated as soon as DeviceInformation
							// reports a value, not only after the loop ends.
							while (!DeviceInformation.IsFinished()) {
								try {
									Thread.sleep(10);
								} catch (Throwable ex) {
								}
								if (mLoggable) {
									Log.d(TAG, "getAdvertisingID, waiting for DeviceInformation...");
								}
								String sdk_gps_adid = DeviceInformation.GetGPSAdid();
								if (sdk_gps_adid != null && !sdk_gps_adid.isEmpty()) {
									gps_adid_ref.set(sdk_gps_adid);
								}
							}
						} else {
							gps_adid_ref.set(gps_adid);
						}
					} finally {
						cdl.countDown();
					}
				}
			});
			thread.start();
			boolean inMainThread = (Looper.myLooper() == Looper.getMainLooper());
			// The wait is cut to 4 seconds when called on the main looper's thread, and is 6
			// seconds on any other thread.
			int timeout = inMainThread ? 4 : 6;
			cdl.await(timeout, TimeUnit.SECONDS);
			String gps_adid_result = gps_adid_ref.get();
			if (gps_adid_result != null) {
				mAdvertisingID = gps_adid_result;
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAdvertisingID, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getAdvertisingID, ret: " + mAdvertisingID);
		}
		mDIDLock.unlock();
		return mAdvertisingID;
	}

	static private String mAppSetID = "";

	static public String getAppSetID() {
		return getAppSetID(false);
	}

	/**
	 * Masked mode returns the masked parameter uncached, unless ignoreMask is true. Otherwise a
	 * null from AndroidUtile becomes "" and is retried on the next call. Nothing here takes
	 * mDIDLock.
	 */
	static public String getAppSetID(boolean ignoreMask) {
		if (DeviceInformationSettings.shouldMask() && !ignoreMask) {
			String result = DeviceInformation.GetMaskParams("mask_id_appset_id");
			return result;
		}

		if (mAppSetID != null && !mAppSetID.isEmpty()) {
			return mAppSetID;
		}

		try {
			mAppSetID = AndroidUtile.GetAppSetID(getCurrentActivity());
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAppSetID, Throwable: " + t.toString());
			}
		}
		if (mAppSetID == null) {
			mAppSetID = "";
		}

		if (mLoggable) {
			Log.d(TAG, "getAppSetID, ret: " + mAppSetID);
		}
		return mAppSetID;
	}

	static private String mDRMID = "";

	static public String getDRMID() {
		return getDRMID(false);
	}

	/**
	 * Sources in order: the cached field, then the "MLSDK_DRMID" player pref when an activity
	 * exists, then the MediaDrm device-unique-ID property, MD5-hashed to lowercase hex, read on a
	 * named worker thread.
	 */
	static public String getDRMID(boolean ignoreMask) {
		if (DeviceInformationSettings.shouldMask() && !ignoreMask) {
			String result = DeviceInformation.GetMaskParams("mask_id_drm_id");
			return result;
		}

		if (mDRMID != null && !mDRMID.isEmpty()) {
			return mDRMID;
		}

		final Activity act = UnityBridge.getCurrentActivity();
		if (act == null) {
			if (AppInfo.isDebugMode()) {
				Log.w(TAG, "getDRMID, Activity is null, get DRMID from MediaDrm..");
			}
		} else {
			String savedDRMID = UnityPlayerPrefs.getString(act, "MLSDK_DRMID", "");
			if (!TextUtils.isEmpty(savedDRMID)) {
				mDRMID = savedDRMID;
				return mDRMID;
			}
		}

		// The worker hands its result back through this final map because an anonymous class
		// cannot assign a local. If it misses the 1-second wait, the map is empty and mDRMID stays
		// "", so the next call tries again.
		final Map<String, String> map = new HashMap<String, String>();
		final CountDownLatch cdl = new CountDownLatch(1);
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					MediaDrm drm = null;
					try {
						// Widevine DRM scheme UUID
						UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
						drm = new MediaDrm(WIDEVINE_UUID);
						String MLSDK_DRMID = HashUtils.MD5(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)).toLowerCase();
						map.put("MLSDK_DRMID", MLSDK_DRMID);

						UnityPlayerPrefs.setString(act, "MLSDK_DRMID", MLSDK_DRMID);
					} catch (Throwable t) {
						if (AppInfo.isDebugMode()) {
							Log.w(TAG, "getDRMID, Throwable: " + t.toString());
						}
					} finally { 
						try {
							// The latch is released before the MediaDrm is closed, so the caller's
							// wait does not include closing.
							cdl.countDown();
						} catch (Throwable ignored) {
						}
						try {
							// MediaDrm.close exists only from API 28 (P); on older versions the
							// object is left for the runtime.
							if (drm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								drm.close();
							}
						} catch (Throwable ex) {
						}
					}
				}
			});
			thread.setName("MLSDK-DRMID");
			thread.start();
		} catch (Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.w(TAG, "getDRMID, Throwable: " + t.toString());
			}
		}
		try {
			cdl.await(1, TimeUnit.SECONDS);
		} catch (Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.w(TAG, "getDRMID, Throwable: " + t.toString());
			}
		}
		String MLSDK_DRMID = map.get("MLSDK_DRMID");
		mDRMID = TextUtils.isEmpty(MLSDK_DRMID) ? "" : MLSDK_DRMID;

		if (AppInfo.isDebugMode()) {
			Log.d(TAG, "getDRMID, ret: " + mDRMID);
		}
		return mDRMID;
	}

	static private String mOAID = "";

	/**
	 * Sources in order: the cached field, then the "oaid" entry in the "moba_CNDeviceInfo" shared
	 * preferences, then OAIDCollector.getOAID called by reflection, whose result is saved back to
	 * those preferences. Reflection lets the method run when that class is absent: the lookup
	 * failure is caught.
	 */
	static public String getOAID() {
		if (!TextUtils.isEmpty(mOAID)) {
			return mOAID;
		}

		final Activity act = getCurrentActivity();
		try {
			SharedPreferences sp = act.getSharedPreferences("moba_CNDeviceInfo", Context.MODE_PRIVATE);
			String oaid = sp.getString("oaid", "");
			if (!TextUtils.isEmpty(oaid)) {
				mOAID = oaid;
			} else {
				Class<?> ModuleNameClass = Class.forName("com.privotix.cndeviceinfo.OAIDCollector");
				Method function = ModuleNameClass.getDeclaredMethod("getOAID", Context.class);
				oaid = (String)function.invoke(null, act);
				if (!TextUtils.isEmpty(oaid)) {
					mOAID = oaid;
					sp.edit().putString("oaid", oaid).apply();
				}
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getOAID, Throwable: " + t.toString());
			}
		}
		// This second reflective source runs only when the first path left nothing; its result is
		// cached in memory but not saved to preferences.
		if (TextUtils.isEmpty(mOAID)) {
			try {
				Class utils_class = Class.forName("com.weltara.sdk.oaidutil.Util");
				if (utils_class != null) {
					Method function = utils_class.getDeclaredMethod("GetOAID", Activity.class);
					function.setAccessible(true);
					String oaid = (String)function.invoke(null, act);
					if (oaid != null && !oaid.isEmpty()) {
						mOAID = oaid;
					}
				}
			} catch (Throwable t) {
				if (mLoggable) {
					Log.e(TAG, "getOAID, Throwable: " + t.toString());
				}
			}
		}
		if (mOAID == null) {
			mOAID = "";
		}

		if (mLoggable) {
			Log.d(TAG, "getOAID, ret: " + mOAID);
		}
		return mOAID;
	}

	static private native void nativeSetDeviceID(String str);

	static private native void nativeSetDeviceUniqueIdentifier(String str);

	static private native void nativeSetDeviceUniqueID(String str);

	static private native void nativeSetAndroidID(String str);

	static private native void nativeSetAdvertisingID(String str);

	static private native void nativeSetAppSetID(String str);

	static private native void nativeSetDRMID(String str);

	static private native void nativeSetOAID(String str);

	static private native void nativeSetMacAddress(String str);

	static private String mMacAddress = "";

	static public String getMacAddress() {
		return getMacAddress(false);
	}

	/**
	 * Same pattern as getAppSetID: masked parameters bypass the cache unless ignoreMask is true,
	 * and a null result becomes "" so it is retried.
	 */
	static public String getMacAddress(boolean ignoreMask) {
		if (DeviceInformationSettings.shouldMask() && !ignoreMask) {
			String result = DeviceInformation.GetMaskParams("mask_id_mac_address");
			return result;
		}

		if (mMacAddress != null && !mMacAddress.isEmpty()) {
			return mMacAddress;
		}

		try {
			mMacAddress = AndroidUtile.getMacAddress(getCurrentActivity());
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getMacAddress, Throwable: " + t.toString());
			}
		}
		if (mMacAddress == null) {
			mMacAddress = "";
		}

		if (mLoggable) {
			Log.d(TAG, "getMacAddress, ret: " + mMacAddress);
		}
		return mMacAddress;
	}

	static private native void nativeSetAccountName(String str);

	static private native void nativeSetAuthKey(String str);

	static private native void nativeSetCountry(String str);

	static private native void nativeSetDeviceInfo(String str);

	static private native void nativeSetAssetsTier(String str);

	static private native void nativeSetAssetsRegionGroup(String str);

	static private native void nativeSetBuildBrand(String str);

	static private native void nativeSetBuildDevice(String str);

	static private native void nativeSetDeviceModel(String str);

	static private native void nativeSetDeviceName(String str);

	static private native void nativeSetOSName(String str);

	static private native void nativeSetOSVersion(String str);

	static private native void nativeSetOSLanguage(String str);

	/**
	 * Like the other string getters below, the result has CR, LF and '|' removed, so "US\r\n"
	 * becomes "US". A null from AndroidUtile is returned as null.
	 */
	static public String getCountry() {
		String str = "";
		try {
			str = AndroidUtile.getCountry();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getCountry, Throwable: " + t.toString());
			}
		}

		if (str != null) {
			str = str.replace("\r", "");
			str = str.replace("\n", "");
			str = str.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getCountry, ret: " + str);
		}
		return str;
	}

	/**
	 * Basic mode is used only when both player-pref ints equal 1; otherwise
	 * DeviceInformation.LazyGetAll supplies the text. Both modes then get "&issimulator=" with 1
	 * or 0 appended.
	 */
	static public String getDeviceInfo() {
		String str = "";
		try {
			boolean useBasicDI = UnityPlayerPrefs.getInt(getCurrentActivity(), "Switch_Optimize_DeviceInfo", 0) == 1 && UnityPlayerPrefs.getInt(getCurrentActivity(), "Optimize_DeviceInfo", 0) == 1;
			if (useBasicDI) {
				{
					StringBuilder _DeviceInfo = new StringBuilder();

					_DeviceInfo.append("gps_adid=");
					String tempGpsAdif = getAdvertisingID();
					// An advertising ID of "none" is sent as empty, for example
					// "gps_adid=&android_id=abc&idfa=&idfv=&os_version=13&device_name=Pixel
					// 7&issimulator=0". device_name carries Build.MODEL, not getDeviceName.
					if (tempGpsAdif != null && !tempGpsAdif.isEmpty() && !tempGpsAdif.contentEquals("none")) {
						_DeviceInfo.append(tempGpsAdif);
					} else {
						_DeviceInfo.append("");
					}

					_DeviceInfo.append("&").append("android_id").append("=").append(getAndroidID());
					_DeviceInfo.append("&").append("idfa=");
					_DeviceInfo.append("&").append("idfv=");
					_DeviceInfo.append("&").append("os_version").append("=").append(getOSVersion());
					_DeviceInfo.append("&").append("device_name").append("=").append(getDeviceModel());
					str = _DeviceInfo.toString();
				}
			} else {
				str = DeviceInformation.LazyGetAll();
			}

			{
				boolean IS_SIMULATOR = AndroidUtile.CheckEmulator();
				str += ("&issimulator=" + (IS_SIMULATOR ? 1 : 0));
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceInfo, Throwable: " + t.toString());
			}
		}

		if (str != null) {
			str = str.replace("\r", "");
			str = str.replace("\n", "");
			str = str.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getDeviceInfo, ret: " + str);
		}
		return str;
	}

	/**
	 * -1 means AndroidUtile threw.
	 */
	static public int getAssetsTier() {
		int n = -1;
		try {
			n = AndroidUtile.GetAssetsTier(getCurrentActivity());
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAssetsTier, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getAssetsTier, ret: " + n);
		}
		return n;
	}

	/**
	 * An empty or null string gives -1. Non-numeric text throws NumberFormatException, which is
	 * caught and also gives -1; "3" gives 3.
	 */
	static public int getAssetsRegionGroup() {
		int n = -1;
		try {
			String s = AndroidUtile.GetAssetsRegionGroup(getCurrentActivity());
			if (s != null && !s.isEmpty()) {
				n = Integer.parseInt(s);
			}
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getAssetsRegionGroup, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getAssetsRegionGroup, ret: " + n);
		}
		return n;
	}

	static public String getBuildBrand() {
		String str = "";
		try {
			str = Build.BRAND;
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getBuildBrand, Throwable: " + t.toString());
			}
		}

		if (str != null) {
			str = str.replace("\r", "");
			str = str.replace("\n", "");
			str = str.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getBuildBrand, ret: " + str);
		}
		return str;
	}

	static public String getBuildDevice() {
		String str = "";
		try {
			str = Build.DEVICE;
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getBuildDevice, Throwable: " + t.toString());
			}
		}

		if (str != null) {
			str = str.replace("\r", "");
			str = str.replace("\n", "");
			str = str.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getBuildDevice, ret: " + str);
		}
		return str;
	}

	static public String getDeviceModel() {
		String model = "";
		try {
			model = Build.MODEL;
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceModel, Throwable: " + t.toString());
			}
		}

		if (model != null) {
			model = model.replace("\r", "");
			model = model.replace("\n", "");
			model = model.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getDeviceModel, ret: " + model);
		}
		return model;
	}

	/**
	 * Uses Build.PRODUCT, lowercased after stripping, so "Foo_EEA" becomes "foo_eea".
	 */
	static public String getDeviceName() {
		String name = "";
		try {
			name = Build.PRODUCT;
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getDeviceName, Throwable: " + t.toString());
			}
		}

		if (name != null) {
			name = name.replace("\r", "");
			name = name.replace("\n", "");
			name = name.replace("|", "");

			name = name.toLowerCase();
		}

		if (mLoggable) {
			Log.d(TAG, "getDeviceName, ret: " + name);
		}
		return name;
	}

	/**
	 * Always "android"; the try has nothing that can throw.
	 */
	static public String getOSName() {
		String osName = "";
		try {
			osName = "android";
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getOSName, Throwable: " + t.toString());
			}
		}

		if (mLoggable) {
			Log.d(TAG, "getOSName, ret: " + osName);
		}
		return osName;
	}

	static public String getOSVersion() {
		String osVersion = "";
		try {
			osVersion = AndroidUtile.getOsVersion();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getOSVersion, Throwable: " + t.toString());
			}
		}

		if (osVersion != null) {
			osVersion = osVersion.replace("\r", "");
			osVersion = osVersion.replace("\n", "");
			osVersion = osVersion.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getOSVersion, ret: " + osVersion);
		}
		return osVersion;
	}

	static public String getOSLanguage() {
		String str = "";
		try {
			str = AndroidUtile.getCurrentLanguage();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getOSLanguage, Throwable: " + t.toString());
			}
		}

		if (str != null) {
			str = str.replace("\r", "");
			str = str.replace("\n", "");
			str = str.replace("|", "");
		}

		if (mLoggable) {
			Log.d(TAG, "getOSLanguage, ret: " + str);
		}
		return str;
	}

	static private native void nativeSetVersionXML(
		String version,
		String logIP,
		int logPort,
		String loginIP,
		int loginPort,
		String reportIP,
		int reportPort,
		String channel,
		String adjust,
		String reportAgentIP,
		String getVersionURL
	);

	static private native void nativeSetRealVersionXML(
		String realVersion,
		String engineVersion,
		String engineInnerVersion,
		String engineBuildVersion,
		String engineSaRev
	);

	static private native void nativeSetLaunchCount(int count);

	/**
	 * Holds the first non-null activity from UnityBridge. Once set it is never refreshed, so later
	 * activity changes are not seen.
	 */
	static private Activity mCurrentActivity = null;

	static public Activity getCurrentActivity() {
		if (mCurrentActivity != null) {
			return mCurrentActivity;
		}

		try {
			mCurrentActivity = UnityBridge.getCurrentActivity();
		} catch (Throwable t) {
			if (mLoggable) {
				Log.e(TAG, "getCurrentActivity, Throwable: " + t.toString());
			}
		}

		return mCurrentActivity;
	}

	/**
	 * Only Exception is caught here, so Errors from the native call, such as a link failure, reach
	 * the caller.
	 */
	static public void customerServiceClick() {
		try {
			nativeOnCustomerServiceClick();
		} catch (Exception e) {
			if (mLoggable) {
				Log.e(TAG, "customerServiceClick, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Both callbacks hand the native pointer back unchanged; Java only carries it as an opaque
	 * long.
	 */
	static private native void nativeRunOnUIThreadCallback(long runnablePtr);

	static private native void nativePostOnMainLooperCallback(long runnablePtr);

	/**
	 * Called from native code, which passes the activity and a task pointer. runOnUiThread runs
	 * the task at once when already on the UI thread, and otherwise queues it. Failures are logged
	 * regardless of mLoggable.
	 */
	static public void runOnUIThreadFromNative(final Activity activity, final long runnablePtr) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mLoggable) {
							Log.d(TAG, "runOnUIThreadFromNative, pid: " + android.os.Process.myPid()
								+ ", tid: " + android.os.Process.myTid()
								+ ", runnablePtr: " + runnablePtr
								+ ", activity: " + activity.toString());
						}
						nativeRunOnUIThreadCallback(runnablePtr);
					} catch (Throwable t) {
						Log.e(TAG, "runOnUIThreadFromNative, run, Throwable: " + t.toString());
					}
				}
			});
		} catch (Throwable t) {
			Log.e(TAG, "runOnUIThreadFromNative, Throwable: " + t.toString());
		}
	}

	/**
	 * Each call creates a Handler on the main looper and posts with delayMillis. A delay of 0 runs
	 * the task on the looper's next pass, even when called from the main thread.
	 */
	static public void postOnMainLooperFromNative(long delayMillis, final long runnablePtr) {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (mLoggable) {
							Log.d(TAG, "postOnMainLooperFromNative, pid: " + android.os.Process.myPid()
								+ ", tid: " + android.os.Process.myTid()
								+ ", runnablePtr: " + runnablePtr);
						}
						nativePostOnMainLooperCallback(runnablePtr);
					} catch (Throwable t) {
						Log.e(TAG, "postOnMainLooperFromNative, run, Throwable: " + t.toString());
					}
				}
			}, delayMillis);
		} catch (Throwable t) {
			Log.e(TAG, "postOnMainLooperFromNative, Throwable: " + t.toString());
		}
	}
}
