/*
 * Starts a native log reporter and routes log lines to it. start reads an on/off switch config and
 * installs one wrapper as the reporter for ReportManager, sdk_coldstartapp_elapsedtime_log and
 * SDKCommonReport. It then works on a background thread: it loads the native library, resolves
 * the app id, token and server lists from cached prefs or string resources, waits for a device id
 * and calls MLSDKLogReport.init. Until that finishes, sStarting is true and the wrapper parks
 * lines in queueItems under sQLock, and flushQueue later sends or drops them. Lines built before
 * the device id is known carry a placeholder, which the start or a main-thread poll replaces
 * before the queue is flushed.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.DynamicSOLoader;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.SDKCommonReport;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.logreport.MLSDKLogReport;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MLSDKLogReportInit {
	private final static String TAG = "MLSDKLogReportInit";

	/**
	 * Level passed along with both logcat switches; stays -1 unless the seventh '|' field of the
	 * switch config parses as an int.
	 */
	private static int sILogcatLevelChache = -1;
	private static boolean sIsLoggable = false;
	private static boolean sIsUseDataFileCache = false;
	private static boolean sIsLogFileEnabled = false;
	private static boolean sIsBreakOldReport = false;
	
	/**
	 * True from class load until the worker thread in start finishes init or gives up; while
	 * true, the wrapper queues every line instead of sending it.
	 */
	public static volatile boolean sStarting = true;
	/**
	 * Set before the worker thread runs, so a second start call returns at once even if that
	 * thread later fails.
	 */
	private static boolean mIsStarted = false;
	/**
	 * Stays 0 until the worker thread resolves an app id; report sends with whatever value is
	 * here.
	 */
	private static int sAppId = 0;
	/**
	 * Result of MLSDKLogReport.init; the wrapper sends lines directly only while this and sEnable
	 * are both true.
	 */
	private static boolean mCanUse = false;
	private static int env = 3; // 3: release build, 1 or 2: debug build (by package env)

	/**
	 * Pending lines keyed by tag, created on the first queueReport and set back to null by
	 * flushQueue; only touched under sQLock.
	 */
	private static Map<String, List<String>> queueItems;

	private static ReentrantLock sQLock = new ReentrantLock();

	/**
	 * Filled once, on the first header the wrapper builds.
	 */
	private static boolean _sEmulator = false;
	private static volatile boolean _sEmulatorCheckFinish = false;

	/**
	 * Switch control: 
	 * Configuration value > 0 enables report; 
	 * Configuration value = -1 disables report; 
	 * Configuration value not cached: controlled by the default string resource of the application; 
	 */
	public static volatile boolean sEnable = false;

	/**
	 * Weak, so the reporter does not hold the activity; the wrapper stops building headers once it
	 * is cleared.
	 */
	private static WeakReference<Activity> sActivityWeakRef = null;

	/**
	 * Fields of the pipe-delimited header the wrapper prepends; set by
	 * RefreshStandardReportBasicInfo and the Set methods.
	 */
	private static long _sAccountId = 0;
	private static long _sZoneId = 0;
	private static long _sLevel = 0;
	private static String _sUserCreateTime = "";

	/**
	 * Needs a live activity; the worker thread captures it directly for its resource and pref
	 * lookups.
	 */
	public static void start(final Activity activity) {
		if (mIsStarted)
			return;

		// Sets sEnable and the logging flags from the switch config, and advances its start
		// counter.
		checkSwitch(activity);
		if (!sEnable) {
			// Reporting is off for this run, so anything queued so far is discarded.
			flushQueue(true);
			return;
		}

		sActivityWeakRef = new WeakReference<Activity>(activity);

		RefreshStandardReportBasicInfo();

		mIsStarted = true;

		MLSDKLogReportWrapper mWrapper = new MLSDKLogReportWrapper();
		// All three consumers get the same wrapper, which shares this class's queue and flags.
		ReportManager.setLogReporter(mWrapper);
		sdk_coldstartapp_elapsedtime_log.setLogReporter(mWrapper);
		SDKCommonReport.setLogReporter(mWrapper);

		try {
			new Thread(new Runnable() {
				public void run() {
					 try {
						final String libName = "libmlsdk_logreport";
						boolean loaded = false;
						boolean replace = true;
						// A failed copy is only logged; loading is still attempted through
						// DynamicSOLoader.
						if (!DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary(libName, replace)) {
							if (AppInfo.isDebugMode()) {
								Log.w(TAG, "start, copy: " + libName + ", failed");
							}
						}
						// Try the loader first, then the system library path under the plain name.
						loaded = DynamicSOLoader.getInstance().loadDynamicLibrary(libName);
						if (!loaded) {
							try {
								System.loadLibrary("mlsdk_logreport");
								loaded = true;
							} catch (Throwable t) {
								if (AppInfo.isDebugMode()) {
									Log.w(TAG, "start, load: " + libName + ", Exception:" + t);
								}
							}
						}
						if (!loaded) {
							if (AppInfo.isDebugMode()) {
								Log.w(TAG, "start, load: " + libName + ", failed");
							}
							// Without the library nothing can be sent, so leave the starting state
							// and discard the queue.
							sStarting = false;
							flushQueue(true);
							return;
						} else {
							if (AppInfo.isDebugMode()) {
								Log.d(TAG, "start, load: " + libName + ", succeeded");
							}
						}
						/**
						 * Fall back to the no-arg setSOLoaded via reflection if the direct call fails.
						 * */
						try {
							MLSDKLogReport.setSOLoaded(activity, (AppInfo.isDebugMode() && sIsLoggable));
						} catch (final Throwable e) {
							try {
								Class<?> reportCls = Class.forName("com.privotix.unityplugin.logreport.MLSDKLogReport");
								Method method = reportCls.getDeclaredMethod("setSOLoaded", new Class[] {});
								method.setAccessible(true);
								method.invoke(null, new Object[] {});
							} catch (Throwable t) {
								if (AppInfo.isDebugMode()) {
									Log.e(TAG, "start, " + "MLSDKLogReport.setSOLoaded, Throwable: " + t.toString());
								}
							}
						}
						// Logcat output needs debug mode plus the loggable flag; file logging
						// follows its own flag in any build.
						MLSDKLogReport.setLogcatEnabled(AppInfo.isDebugMode() && sIsLoggable, sILogcatLevelChache);
						MLSDKLogReport.setLogcatFileEnabled(sIsLogFileEnabled, sILogcatLevelChache);

						String token = "0";
						ArrayList<String> fallbackDomainPortPairs = new ArrayList<>();
						ArrayList<String> fallbackIPPortPairs = new ArrayList<>();
						Resources res = activity.getResources();
						String pkgName = activity.getPackageName();
						
						// env picks the resource set: pkg env '1' gives 1, any other debug pkg env
						// gives 2, a release build gives 3.
						if (AppInfo.isDebugMode()) {
							final String pkgEnv = AppInfo.getPkgEnv();
							if ("1".equals(pkgEnv)) {
								env = 1;
							} else {
								env = 2;
							}
						} else {
							env = 3;
						}

						int appid = 0;
						String sAppId = null;
						// Each setting is looked up the same way: a cached pref key wins,
						// otherwise the string resource named for env, for example
						// mlsdk_logreport_env3_appid in a release build.
						final String appIDKey = "mlsdk_logreport_CacheKey_AppId";
						if (UnityPlayerPrefs.contains(activity, appIDKey)) {
							sAppId = UnityPlayerPrefs.getString(activity, appIDKey);
						} else {
							int nAppIdResId = res.getIdentifier("mlsdk_logreport_env"+env+"_appid", "string", pkgName);
							if (nAppIdResId > 0) {
								sAppId = res.getString(nAppIdResId);
							}
						}
						if (!TextUtils.isEmpty(sAppId)) {
							// A non-numeric value throws NumberFormatException, which the outer
							// catch logs, so init is never reached.
							appid = Integer.parseInt(sAppId);
						} else {
							if (AppInfo.isDebugMode()) {
								Log.e(TAG, "start, " + "appid is null or Empty");
							}
							sStarting = false;
							flushQueue(true);
							return;
						}
						
						final String tokenKey = "mlsdk_logreport_CacheKey_token";
						if (UnityPlayerPrefs.contains(activity, tokenKey)) {
							token = UnityPlayerPrefs.getString(activity, tokenKey);
						} else {
							int nResId = res.getIdentifier("mlsdk_logreport_env"+env+"_token", "string", pkgName);
							if (nResId > 0) {
								token = res.getString(nResId);
							}
						}
						if (TextUtils.isEmpty(token)) {
							if (AppInfo.isDebugMode()) {
								Log.e(TAG, "start, " + "token is null or Empty");
							}
							sStarting = false;
							flushQueue(true);
							return;
						}
						
						// The cache keys for the server lists include the app id, so each app id
						// has its own cached values.
						final String cacheDomainPortKey = "mlsdk_logreport_CacheKey_FallbackDomainPortPairs"+appid;
						final String cacheIPPortKey = "mlsdk_logreport_CacheKey_FallbackIPPortPairs"+appid;
						String domainPortStr = null; 
						String ipPortStr = null;
						
						if (UnityPlayerPrefs.contains(activity, cacheDomainPortKey)) {
							domainPortStr = UnityPlayerPrefs.getString(activity, cacheDomainPortKey);
						} else {
							int nDomainPortPairsResId = res.getIdentifier("mlsdk_logreport_env"+env+"_serverfallbackdomainportpairs", "string", pkgName);
							// A resource value of '_' marks a list as unset; the other three list
							// resources are read the same way.
							if (nDomainPortPairsResId > 0 && !"_".equals(res.getString(nDomainPortPairsResId))) {
								domainPortStr = res.getString(nDomainPortPairsResId);
							}
						}
						if (!TextUtils.isEmpty(domainPortStr)) {
							// Lists are comma separated, e.g. 'x:1,y:2' gives the entries 'x:1'
							// and 'y:2'; entries are not trimmed.
							Collections.addAll(fallbackDomainPortPairs, domainPortStr.split(","));
						}
						
						if (UnityPlayerPrefs.contains(activity, cacheIPPortKey)) {
							ipPortStr = UnityPlayerPrefs.getString(activity, cacheIPPortKey);
						} else {
							int nIPPortPairsResId = res.getIdentifier("mlsdk_logreport_env"+env+"_serverfallbackipportpairs", "string", pkgName);
							if (nIPPortPairsResId > 0) {
								ipPortStr = res.getString(nIPPortPairsResId);
								if ("_".equals(ipPortStr)) {
									ipPortStr = null;
								}
							}
						}
						if (!TextUtils.isEmpty(ipPortStr)) {
							Collections.addAll(fallbackIPPortPairs, ipPortStr.split(","));
						}
						
						MLSDKLogReportInit.sAppId = appid;
						// Storage and environment are set before init; the fallback lists go to
						// setEnvironment here and also seed the primary lists below when those are
						// unset.
						MLSDKLogReport.setPersistentDir(MLSDKLogReportInit.sAppId, activity.getExternalFilesDir("").getAbsolutePath());
						MLSDKLogReport.setEnvironment(MLSDKLogReportInit.sAppId, env, fallbackDomainPortPairs, fallbackIPPortPairs);

						String deviceId = null;
						domainPortStr = null;
						ipPortStr = null;

						final String cDomainPortKey  = "mlsdk_logreport_CacheKey_DomainPortPairs"+appid; 
						if (UnityPlayerPrefs.contains(activity, cDomainPortKey)) {
							domainPortStr = UnityPlayerPrefs.getString(activity, cDomainPortKey);
							if (AppInfo.isDebugMode()) {
								Log.d(TAG, "start, cacheDomainPortPairs:" + domainPortStr);
							}
						} else {
							int nDomainPortPairsResId = res.getIdentifier("mlsdk_logreport_env"+env+"_domainportpairs", "string", pkgName);
							if (nDomainPortPairsResId > 0) {
								domainPortStr = res.getString(nDomainPortPairsResId);
								if ("_".equals(domainPortStr)) {
									domainPortStr = null;
								}
							}
						}
						ArrayList<String> domainPortStringList = null;
						if (!TextUtils.isEmpty(domainPortStr)) {
							domainPortStringList = new ArrayList<>();
							Collections.addAll(domainPortStringList, domainPortStr.split(","));
						}

						final String cIPPortKey = "mlsdk_logreport_CacheKey_IPPortPairs"+appid;
						if (UnityPlayerPrefs.contains(activity, cIPPortKey)) {
							ipPortStr = UnityPlayerPrefs.getString(activity, cIPPortKey);
							if (AppInfo.isDebugMode()) {
								Log.d(TAG, "start, cacheIPPortPairs:" + ipPortStr);
							}
						} else {
							int nIPPortPairsResId = res.getIdentifier("mlsdk_logreport_env"+env+"_ipportpairs", "string", pkgName);
							if (nIPPortPairsResId > 0) {
								ipPortStr = res.getString(nIPPortPairsResId);
								if ("_".equals(ipPortStr)) {
									ipPortStr = null;
								}
							}
						}
						ArrayList<String> ipPortStringList = null;
						if (!TextUtils.isEmpty(ipPortStr)) {
							ipPortStringList = new ArrayList<>();
							Collections.addAll(ipPortStringList, ipPortStr.split(","));
						}

						
						// With no primary list configured, a copy of the fallback list is used, so
						// init always gets non-null lists.
						if (domainPortStringList == null){
							domainPortStringList = new ArrayList<>(fallbackDomainPortPairs);
						}
						if (ipPortStringList == null){
							ipPortStringList = new ArrayList<>(fallbackIPPortPairs);
						}

						// One-shot config override: it is removed from prefs before parsing, so it
						// is applied at most once, even when the JSON is malformed.
						final String mNewOssControlActivity_Client_sSdkParam = "mlsdk_logreport_NewOssCtrolActivity_Client_sSdkParam_j";
						String mNewOssControlActivity_Client_sSdkParam_str = UnityPlayerPrefs.getString(activity, mNewOssControlActivity_Client_sSdkParam, "");
						if (!TextUtils.isEmpty(mNewOssControlActivity_Client_sSdkParam_str)) {
							UnityPlayerPrefs.remove(activity, mNewOssControlActivity_Client_sSdkParam);
							try {
								JSONObject object = new JSONObject(mNewOssControlActivity_Client_sSdkParam_str);
								HashMap<String, Object> map = new HashMap<String, Object>();
								Iterator<String> it = object.keys();
								while(it.hasNext()) {
									String key = it.next();
									// optString turns every value into its string form, so numbers
									// and booleans reach changeConfig as text.
									String value = object.optString(key);
									map.put(key, value);
								}
								MLSDKLogReport.changeConfig(MLSDKLogReportInit.sAppId, map);
							} catch(Throwable t) {
								if (AppInfo.isDebugMode()) {
									Log.d(TAG, "start, changeConfig, Exception:" + t);
								}
							}
						}

						// Native ids win; the C# side is asked only when the native value is zero
						// or negative.
						int sZoneId = (int)AppInfo.getNativeZoneId();
						if (sZoneId <= 0) {
							sZoneId = (int)AppInfo.getCSharpZoneId();
						}
						long sAccountId = AppInfo.getNativeAccountId();
						if (sAccountId <= 0) {
							sAccountId = AppInfo.getCSharpAccountId();
						}
						deviceId = "";
						// Blocks this worker thread, polling every 20 ms, until NativeLogin
						// reports a non-empty device id.
						while (deviceId == null || deviceId.isEmpty()) {
							try {
								Thread.sleep(20);
							} catch(Throwable t) {

							}
							deviceId = NativeLogin.getDeviceID();
						}
						// Published before init so the wrapper stops using the placeholder and the
						// main-thread poll can rewrite queued lines.
						MLSDKLogReportInit.sDeviceId = deviceId;

						MLSDKLogReport.setUserInfo(appid, sZoneId, sAccountId, 0, deviceId);
						mCanUse = MLSDKLogReport.init(appid, token, deviceId, domainPortStringList, ipPortStringList, sIsUseDataFileCache);

						// Leaving the starting state before flushing lets new wrapper calls go
						// straight through; queued lines are sent only if init succeeded, with the
						// device id in place of the placeholder, otherwise dropped.
						sStarting = false;
						if (mCanUse) {
							replacePlaceholderDeviceId();
						} else {
							flushQueue(true);
						}
					} catch (Throwable t) {
						if (AppInfo.isDebugMode()) {
							Log.e(TAG, "start, init, Throwable: " + t.toString());
						}
						sStarting = false;
						flushQueue(true);
					}
				}
			}).start();
		} catch (final Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "start, Throwable: " + t.toString());
			}
		}
	}

	public static boolean canUse() {
		return mCanUse;
	}

	/**
	 * Prefixes the tag with 'reportserver_' and escapes CR and LF, so a message holding a line
	 * break is sent as one line with a literal backslash-n; an empty tag or message is ignored.
	 */
	public static void report(String type, String msg) {
		if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(msg)){
			type = "reportserver_"+type;
			msg = msg.replace("\r", "\\r").replace("\n", "\\n");
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "[MLSDK.StandardReporter] java report:" + type + "  data:" + msg);
			}
			// Sends under whatever sAppId holds, which is 0 until start resolves it.
			MLSDKLogReport.send(sAppId, type, msg, false);
		}
	}
	
	/**
	 * Called from the wrapper on any thread; lines with the same tag keep their arrival order in
	 * one list, and duplicates are kept.
	 */
	public static void queueReport(String type, String msg) {
		sQLock.lock();
		try {
			if (queueItems == null) {
				queueItems = new HashMap<>();
			}
			List<String> itemList = null;
			if (!queueItems.containsKey(type)) {
				itemList = new LinkedList<>();
				queueItems.put(type, itemList);
			} else {
				itemList = queueItems.get(type);
			}
			itemList.add(msg);
		} catch(final Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.d(TAG, "queueReport, Exception:" + t);
			}
		}
		sQLock.unlock();
	}
	
	/**
	 * Runs the Runnable inline on the calling thread, not on a new one. With drop false, every
	 * queued line goes through report in per-tag order, and the tags follow HashMap iteration.
	 * Either way the queue is cleared and reset to null, so the next queueReport starts fresh.
	 */
	public static void flushQueue(final boolean drop) {
		new Runnable() {
			public void run() {
				sQLock.lock();
				try {
					if (queueItems != null) {
						if (AppInfo.isDebugMode()) {
							Log.d(TAG, "flushQueue, drop:" + drop + " size:" + queueItems.size());
						}
						if (!drop) {
							for (String strModule : queueItems.keySet()) {
								List<String> itemList = queueItems.get(strModule);
								for (int i = 0; i < itemList.size(); i++) {
									report(strModule, itemList.get(i));
								}
							}
						}
						queueItems.clear();
						queueItems = null;
					}
				} catch (final Throwable t) {
					if (AppInfo.isDebugMode()) {
						Log.d(TAG, "flushQueue, Exception:" + t);
					}
				}
				sQLock.unlock();
			}
		}.run();
	}

	/**
	 * Config format is count|loggable|logFile|dataFileCache|breakOldReport|sixth
	 * field|logcatLevel, where '1' turns a flag on.
	 */
	private static void checkSwitch(Activity activity) {
		try {
			// Used when neither a cached config nor the resource exists.
			String conf = "10"; // Default value 10 = number of starts with reporting enabled

			boolean isContains = UnityPlayerPrefs.contains(activity, "mlsdk_logreport_Key_Switch_j");
			if (!isContains) {
				Resources res = activity.getResources();
				int nResId = res.getIdentifier("mlsdk_logreport_Key_Switch", "string", activity.getPackageName());
				if (nResId > 0) {
					conf = res.getString(nResId);
				}
			} else {
				conf = UnityPlayerPrefs.getString(activity, "mlsdk_logreport_Key_Switch_j", "10");
			}

			if (AppInfo.isDebugMode()) {
				Log.d(TAG, "checkSwitch, conf:" + conf);
			}

			// '-1' turns reporting off and leaves the stored config as it is, so reporting stays
			// off on later starts.
			if ("-1".equals(conf)) {
				sEnable = false;
				return;
			}

			String[] items = conf.split("\\|");
			String strReportCount = items[0];

			// A non-numeric count throws and is caught below, leaving sEnable unchanged.
			int iReportCount = Integer.parseInt(strReportCount);
			sEnable = iReportCount > 0;

			// A count of zero or less disables reporting and removes the stored config, so the
			// next start falls back to the resource or the default.
			if (!sEnable) {
				setNextConf(activity, null);
				return;
			}

			// Each enabled start uses up one count: '3|1|0' stores '2|1|0', while '1|1|0' removes
			// the key, so this run reports and the next start rereads the resource.
			iReportCount--;
			if (iReportCount > 0) {
				setNextConf(activity, iReportCount + conf.substring(strReportCount.length()));
			} else {
				setNextConf(activity, null);
			}

			// Missing trailing fields leave the flags at their earlier values.
			if (items.length > 1) {
				sIsLoggable = "1".equals(items[1]);
			}
			if (items.length > 2) {
				sIsLogFileEnabled = "1".equals(items[2]);
			}
			if (items.length > 3) {
				sIsUseDataFileCache = "1".equals(items[3]);
			}
			if (items.length > 4) {
				sIsBreakOldReport = "1".equals(items[4]);
			}
			if (items.length > 6) {
				final String LogcatLevelChache = items[6];
				try {
					sILogcatLevelChache = Integer.parseInt(LogcatLevelChache);
				} catch(final Throwable t) {
					if (AppInfo.isDebugMode()) {
						Log.e(TAG, "checkSwitch, LogcatLevelChache, Exception:" + t.toString());
					}
				}
			}
		} catch (final Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "checkSwitch, Exception:" + t.toString());
			}
		}
	}

	/**
	 * Stores the next switch config, or removes it when empty.
	 */
	private static void setNextConf(Activity activity, String nextConf) {
		try {
			if (AppInfo.isDebugMode()) {
				Log.d(TAG, "setNextConf, conf:" + nextConf);
			}
			// Null also counts as empty, so callers pass null to remove the key.
			if (TextUtils.isEmpty(nextConf)) {
				UnityPlayerPrefs.remove(activity, "mlsdk_logreport_Key_Switch_j");
			} else {
				UnityPlayerPrefs.setString(activity, "mlsdk_logreport_Key_Switch_j", nextConf);
			}
		} catch(final Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "setNextConf, Exception:" + t.toString());
			}
		}
	}

	/****************************************************************************************/
	/********************************LogReporter Implementation******************************/
	private static class MLSDKLogReportWrapper implements ILogReporter {
		/**
		 * Builds and routes one line. For logcat lines, while reporting is enabled or usable, it
		 * prepends a pipe-delimited header of user ids, OS, channel, device id, network type,
		 * emulator flag and versions, and leaves the {osslog_...} tokens in the text as written.
		 * The line is then queued (no device id yet, or still starting), dropped (disabled or
		 * unusable) or sent.
		 */
		@Override
		public void report(String tag, String strLog, boolean bLogcat) {

			boolean bQueue = false;
			boolean bReporting = false;
			
			// Both flags are read up front for the header; the usable flag is read again once
			// starting is over.
			boolean bEnable = MLSDKLogReportInit.sEnable;
			boolean bCanUse = MLSDKLogReportInit.canUse();

			if (bLogcat) {
				if (bEnable || bCanUse) {
					if (MLSDKLogReportInit.sActivityWeakRef == null) return;
					Activity activity = MLSDKLogReportInit.sActivityWeakRef.get();
					if (activity == null) return;
					
					String strNetworkTypeKey = AndroidUtile.GetNetworkType(activity);

					// Checked lazily; the flag is set after the result is stored so no call reads
					// the flag before its result.
					if (!MLSDKLogReportInit._sEmulatorCheckFinish) {
						MLSDKLogReportInit._sEmulator = AndroidUtile.CheckEmulator();
						MLSDKLogReportInit._sEmulatorCheckFinish = true;
					}

					String sDEVICEID = MLSDKLogReportInit.sDeviceId;
					// Until start publishes a device id, lines carry a placeholder and are queued,
					// and a poll is scheduled to fill it in.
					if (TextUtils.isEmpty(sDEVICEID)) {
						sDEVICEID = PLACEHOLDER_DEVICE_ID;
						bQueue = true;
						bReporting = true;
					}
					strLog = "{osslog_datetime}" + "|" + MLSDKLogReportInit._sAccountId + "|" + MLSDKLogReportInit._sZoneId
								+ "|" + MLSDKLogReportInit._sLevel + "|" + MLSDKLogReportInit._sUserCreateTime
								+ "|{osslog_client_ip}|2|" + AndroidUtile.getOsVersion() + "|" + AppInfo.getChannel()
								+ "|" + sDEVICEID + "|" + strNetworkTypeKey + "|" + (MLSDKLogReportInit._sEmulator ? "1" : "0")
								+ "|" + AppInfo.getRealVersion() + "|" + AppInfo.getClientGameVersion() + "||" + strLog;
				}
			}
			
			if (bQueue) {
				queueReport(tag, strLog);
				if (bReporting) {
					scheduleDeviceIdCheck();
				}
				return;
			}

			// Lines arriving before the worker thread finishes are kept for flushQueue.
			if (MLSDKLogReportInit.sStarting) {
				queueReport(tag, strLog);
				return;
			}
			bCanUse = MLSDKLogReportInit.canUse();

			if(!bEnable) {
				return;
			}
			
			if (!bCanUse) {
				return;
			}
			
			MLSDKLogReportInit.report(tag, strLog);
		}
		
		/**
		 * Returns the breakOldReport flag only once start has finished, reporting is enabled and
		 * init succeeded; otherwise false.
		 */
		@Override
		public boolean isBreakOldReport() {
			if (MLSDKLogReportInit.sStarting) {
				return false;
			}
			if(!MLSDKLogReportInit.sEnable) {
				return false;
			}
			if (!MLSDKLogReportInit.canUse()) {
				return false;
			}
			return MLSDKLogReportInit.sIsBreakOldReport;
		}
	};
	
	public static void SetZoneId(long zoneId) {
		MLSDKLogReportInit._sZoneId = zoneId;
	}
	
	public static void SetAccountId(long accountId) {
		MLSDKLogReportInit._sAccountId = accountId;
	}
	
	public static void SetLevel(long level) {
		MLSDKLogReportInit._sLevel = level;
	}
	
	public static void SetUserCreateTime(String userCreateTime) {
		MLSDKLogReportInit._sUserCreateTime = userCreateTime;
	}

	/**
	 * Copies the current ids, level and create time from AppInfo into the header fields; headers
	 * built afterwards use the new values.
	 */
	public static void RefreshStandardReportBasicInfo() {
		SetZoneId(AppInfo.getMLSDKZoneId());
		SetAccountId(AppInfo.getMLSDKAccountId());
		SetLevel(AppInfo.getMLSDKLevel());
		SetUserCreateTime(AppInfo.getMLSDKUserCreateTime());
	}

	/**
	 * Token written into headers in place of an unknown device id; replacePlaceholderDeviceId
	 * swaps it for the real one in queued lines.
	 */
	private static final String PLACEHOLDER_DEVICE_ID = "{placeholder_id_did}";
	volatile static String sDeviceId = null;
	final static Handler sMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * True while a device id poll is pending, so repeated placeholder lines schedule only one;
	 * DeviceIdCheckRunnable clears it once the id is set.
	 */
	final static AtomicBoolean sDeviceIdCheckScheduled = new AtomicBoolean(false);
	private final static Runnable sDeviceIdCheckRunnable = new DeviceIdCheckRunnable();

	/**
	 * compareAndSet lets exactly one caller post the first check 600 ms later.
	 */
	private static void scheduleDeviceIdCheck() {
		if (sDeviceIdCheckScheduled.compareAndSet(false, true)) {
			sMainHandler.postDelayed(sDeviceIdCheckRunnable, 600);
		}
	}

	/**
	 * Does nothing until sDeviceId is set. It rewrites every queued line holding the placeholder,
	 * then releases the lock before flushQueue, which takes the lock again and sends everything
	 * queued.
	 */
	static void replacePlaceholderDeviceId() {
		final String actualDeviceId = MLSDKLogReportInit.sDeviceId;
		if (TextUtils.isEmpty(actualDeviceId)) {
			return;
		}
		sQLock.lock();
		try {
			final Map<String, List<String>> items = queueItems;
			if (items != null) {
				for (final List<String> itemList : items.values()) {
					for (int i = 0; i < itemList.size(); i++) {
						final String item = itemList.get(i);
						if (item != null && item.contains(PLACEHOLDER_DEVICE_ID)) {
							itemList.set(i, item.replace(PLACEHOLDER_DEVICE_ID, actualDeviceId));
						}
					}
				}
			}
		} catch (final Throwable t) {
			if (AppInfo.isDebugMode()) {
				Log.d(TAG, "replacePlaceholderDeviceId, Exception:" + t);
			}
		} finally {
			sQLock.unlock();
		}
		flushQueue(false);
	}

}
