/*
 * Wraps the Npth crash SDK behind one eager singleton. `init` does the setup once. It sets the
 * upload URLs, debug mode, attached user data, an optional upload handler, process naming and ANR
 * options, then calls `Npth.init` and registers an activity lifecycle callback. One
 * `CrashUserData` object is filled by both `addCustomParams` and `init`, and `init` registers it
 * with Npth for all crash types. The two `reportCrash` overloads work differently: one hands the
 * strings to Npth directly, and the other builds a game-crash entry and posts it to a background
 * handler. `getParams` and `isAmerica` read `config`, so they depend on `init` having run.
 */
package com.bytedance.ttgame.module.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.Global;
import com.bytedance.crash.ICrashFilter;
import com.bytedance.crash.Npth;
import com.bytedance.crash.dumper.MemoryInfo;
import com.bytedance.crash.entity.Header;
import com.bytedance.crash.entity.b;
import com.bytedance.crash.monitor.a;
import com.bytedance.crash.monitor.f;
import com.bytedance.crash.monitor.h;
import com.bytedance.crash.runtime.ConfigManager;
import com.bytedance.crash.runtime.n;
import com.bytedance.crash.upload.CrashUploadHandler;
import com.bytedance.crash.upload.e;
import com.bytedance.crash.upload.g;
import com.bytedance.crash.util.NativeTools;
import com.bytedance.crash.util.y;

import gsdk.impl.crash.isolate.CrashInit;
import gsdk.impl.crash.isolate.CrashUserData;
import gsdk.impl.crash.isolate.CrashCommonParams;
import gsdk.impl.crash.isolate.NativeMonitorLifecycle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CrashService {
	public static final String TAG = "CrashService";

	/**
	 * Created in the constructor with the SDK version. Its `userData` map collects entries from
	 * `addCustomParams` and the emulator and init-time entries written by `init`.
	 */
	private final CrashUserData npthAttachUserData;
	/**
	 * Guards `init`, so the setup block runs at most once, even with concurrent callers. Nothing
	 * resets it.
	 */
	private final AtomicBoolean initialized;
	/**
	 * Null until the first successful `init`. Later `init` calls do not replace it.
	 */
	private CrashInitConfig config;
	/**
	 * Assigned on every `init` call, before the once-guard, so it holds the latest caller's
	 * Application even when setup is skipped.
	 */
	private Application application;
	private String deviceId = "";
	private String userId = "";
	/**
	 * Pass-through params. `getParams` merges them with the config's params.
	 */
	private Map<String, Object> params = new HashMap<>();

	/**
	 * `getSdkVersion` depends only on `isI18n`, not on `config`, so it can be called here before
	 * any `init`.
	 */
	private CrashService() {
		this.npthAttachUserData = new CrashUserData(getSdkVersion());
		this.initialized = new AtomicBoolean(false);
		this.application = null;
	}

	public static CrashService getInstance() {
		return INSTANCE;
	}

	public CrashInitConfig getConfig() {
		return config;
	}

	private static final CrashService INSTANCE = new CrashService();

	/**
	 * Regional hosts for the international branch of `init`: the America host when the server
	 * region is 20, otherwise the Singapore host.
	 */
	private static final String SINGAPORE_DOMAIN = "https://singapore.reporting.example";
	private static final String AMERICA_DOMAIN = "https://america.reporting.example";

	// cn
	private static final String API_JAVA_CRASH_UPLOAD_URL_CN = "https://mainland.reporting.example/monitor/collect/c/crash";
	private static final String API_LAUNCH_CRASH_UPLOAD_URL_CN = "https://mainland.reporting.example/monitor/collect/c/exception";
	private static final String API_NATIVE_CRASH_UPLOAD_URL_CN = "https://mainland.reporting.example/monitor/collect/c/native_bin_crash";
	

	/**
	 * 向Crash SDK中添加附加的业务方的信息数据
	 */
	public final void addUserDataWhenCrash(
			OnCrashAttachUserDataListener attachUserDataListener,
			CrashType type
	) {
		// Each call registers a new wrapper for the given type. The listener is asked at crash
		// time, and a null listener yields null data.
		Npth.addAttachUserData(new AttachUserData() {
			@Override
			public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
				return attachUserDataListener != null ? attachUserDataListener.getAttachUserData(crashType) : null;
			}
		}, type);
	}

	/**
	 * 添加自定义参数
	 */
	public final void addCustomParams(Map<String, String> customParams) {
		// A null map is ignored. Keys that already exist are overwritten.
		if (customParams != null) {
			npthAttachUserData.userData.putAll(customParams);
		}
	}

	public final void addTags(Map<String, String> tags) {
		if (tags != null) {
			Npth.addTags(tags);
		}
	}

	/**
	 * 添加场景tag
	 */
	public final void addSceneTag(final String sceneName) {
		// Each call adds another callback for all crash types that returns a one-entry map under
		// `SCENE_TAG_KEY`. Earlier scene callbacks are not removed here.
		Npth.addAttachUserData(new AttachUserData() {
			@Override
			public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
				Map<String, String> result = new HashMap<>();
				result.put(SCENE_TAG_KEY, sceneName);
				return result;
			}
		}, CrashType.ALL);


	}

	/**
	 * 上报crash
	 *
	 * @param crashName   异常名称
	 * @param crashReason 异常原因
	 * @param crashStack  异常栈
	 */
	public final void reportCrash(String crashName, String crashReason, String crashStack) {
		// Passed straight to Npth, with no checks on the strings.
		Npth.reportGameException(crashName, crashReason, crashStack);
	}

	/**
	 * App层直接抛到npth上报,gsdk仅完成直接拼装上传操作
	 *
	 * @param crashName   异常名称
	 * @param crashReason 异常原因
	 * @param data        异常栈
	 * @param filters     过滤参数
	 * @param customData  自定义业务参数
	 */
	public final void reportCrash(final String crashName, final String crashReason, final String data, final Map<String, String> filters, final Map<String, String> customData) {
		// Dropped only when `data`, name and reason are all null or empty. Any single non-empty
		// value lets the report through.
		if (TextUtils.isEmpty(data) && TextUtils.isEmpty(crashName) && TextUtils.isEmpty(crashReason)) {
			Log.w(TAG, "report content null");
			return;
		}
		// The entry is built and sent on the handler returned by `n.getDefaultHandler()`. The
		// caller therefore returns at once, and any Throwable inside the task is caught and logged
		// instead of thrown.
		n.getDefaultHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					// Time and thread name are captured when the task runs, so they describe the
					// handler thread and the run time, not the caller of `reportCrash`.
					long time = System.currentTimeMillis();
					String threadName = Thread.currentThread().getName();
					final a monitor = h.a();
					// A null result from `h.a()` abandons the report with only a warning.
					if (monitor == null) {
						Log.w(TAG, "monitor is null");
						return;
					}
					final b data2 = new b();
					data2.put("data", data);
					data2.put("crash_type", CrashType.GAME.getName());
					data2.put("crash_time", time);
					data2.put("crash_name", crashName);
					data2.put("crash_reason", crashReason);
					data2.put("crash_thread_name", threadName);
					data2.put("process_name", com.bytedance.crash.util.b.a());
					data2.put("app_start_time", Global.g());
					data2.put("upload_scene", "direct");
					MemoryInfo.a(data2.getJson());

					int pid = Process.myPid();
					// The header is built from the monitor cast to `f`, the same `time`, the GAME
					// type and this process's pid. A failed cast is caught by the outer catch.
					data2.setHeader(Header.a((f) monitor, time, CrashType.GAME, pid));

					// `filters` and `customData` are both optional. Each entry is added unchanged.
					if (filters != null) {
						for (Map.Entry<String, String> entry : filters.entrySet()) {
							data2.addFilter(entry.getKey(), entry.getValue());
						}
					}

					if (customData != null) {
						for (Map.Entry<String, String> entry : customData.entrySet()) {
							data2.addCustom(entry.getKey(), entry.getValue());
						}
					}

					// The value from `e.a` (given GAME and a value read from the header) is passed
					// with the entry's JSON to `g.a`. A false result is only logged, with no
					// retry.
					String logtype = e.a(CrashType.GAME, data2.getHeader().b());
					final boolean ret = g.a(logtype, data2.getJson());
					if (!ret) {
						y.i("upload failed!");
					}
				} catch (Throwable e) {
					y.e(e);
				}

			}
		});
	}


	public final void setScriptStackCallback(IScriptCallback callback) {
		// The callback is read when the SDK asks for the script stack. Its three strings go into a
		// JSON object under `crash_reason`, `crash_name` and `crash_data`.
		Npth.setScriptStackCallback(new com.bytedance.crash.IScriptCallback() {
			@Override
			public String getScriptStackWhenCrash() {
				String crashReason = callback.getCrashReason();
				String crashName = callback.getCrashName();
				String crashStack = callback.getCrashStack();
				Map<String, String> data = new HashMap<>();
				data.put("crash_reason", crashReason);
				data.put("crash_name", crashName);
				data.put("crash_data", crashStack);
				JSONObject jsonObject = new JSONObject(data);
				String content = jsonObject.toString();

				return content;
			}
		});
	}

	public Application getApplication() {
		return application;
	}

	public final void init(Activity activity, CrashInitConfig config) {
		// Only the activity's Application is used.
		init(activity.getApplication(), config);
	}

	public final void init(Application application, CrashInitConfig config) {
		// Checked before any field is touched, so a bad call changes no state.
		if (config == null || application == null) {
			throw new IllegalArgumentException("you must set non null config or application");
		}
		this.application = application;
		if (initialized.compareAndSet(false, true)) {
			this.config = config;
			com.bytedance.mira.plugin.hook.flipped.b.a();
			// Both filter methods return true unconditionally, whatever throwable, thread or
			// strings they receive.
			Npth.setCrashFilter(new ICrashFilter() {
				@Override
				public boolean onJavaCrashFilter(Throwable throwable, Thread thread) {
					return true;
				}

				@Override
				public boolean onNativeCrashFilter(String s, String s1) {
					return true;
				}
			});

			ConfigManager manager = Npth.getConfigManager();
			// `isAmerica` reads `this.config`, which is assigned just above, so these lines must
			// stay after that assignment. Example: region 20 gives the America host plus
			// `/monitor/collect/c/crash`, and any other region gives the Singapore host plus the
			// same path.
			String javaCrashUrl = isAmerica() ? AMERICA_DOMAIN + "/monitor/collect/c/crash" :
					SINGAPORE_DOMAIN + "/monitor/collect/c/crash";
			String launchCrashUrl = isAmerica() ? AMERICA_DOMAIN + "/monitor/collect/c/exception" :
					SINGAPORE_DOMAIN + "/monitor/collect/c/exception";
			String nativeCrashUrl = isAmerica() ? AMERICA_DOMAIN + "/monitor/collect/c/native_bin_crash" :
					SINGAPORE_DOMAIN + "/monitor/collect/c/native_bin_crash";

			// The international branch uses the regional URLs built above. The other branch uses
			// the fixed mainland constants.
			if (isI18n()) {
				manager.setJavaCrashUploadUrl(javaCrashUrl);
				manager.setLaunchCrashUrl(launchCrashUrl);
				manager.setNativeCrashUrl(nativeCrashUrl);
			} else {
				//cn
				manager.setJavaCrashUploadUrl(API_JAVA_CRASH_UPLOAD_URL_CN);
				manager.setLaunchCrashUrl(API_LAUNCH_CRASH_UPLOAD_URL_CN);
				manager.setNativeCrashUrl(API_NATIVE_CRASH_UPLOAD_URL_CN);
			}
			manager.setDebugMode(config.getDebug());

			// Stored as strings. `npthInitTime` is the wall-clock milliseconds at setup.
			npthAttachUserData.userData.put("is_emulator", String.valueOf(config.isEmulator()));
			npthAttachUserData.userData.put("emulator_type", config.getEmulatorType());
			npthAttachUserData.userData.put("npthInitTime", String.valueOf(System.currentTimeMillis()));

			// Registered for all crash types after its init entries are filled.
			Npth.addAttachUserData(npthAttachUserData, CrashType.ALL);

			if (config.getCrashUploadHandler() != null) {
				CrashUploadHandler.set(config.getCrashUploadHandler());
			}

			// Only when sub-process submission is allowed and this is the game process is the
			// current process name set to the package name. An empty package name leaves it as it
			// was.
			if (config.isAllowSubProcessSubmit() && config.isGameProcess()) {
				String packageName = application.getApplicationContext().getPackageName();
				if (!TextUtils.isEmpty(packageName)) {
					com.bytedance.crash.util.b.setCurProcessName(packageName);
				}
			}
			// The inverse of `isGameProcess`. It is passed to `Global.b` and logged.
			boolean isNative = !config.isGameProcess();
			Global.b(isNative);
			// The ANR options are set before `Npth.init`.
			Npth.setOpenNewAnrMonitor(config.isEnableNewAnrMonitor());
			Npth.setANRCheckEnable(config.isEnableAnrCheck());
			Npth.init(application.getApplicationContext(), new CrashCommonParams(config));
			Log.d(TAG, "npth init, native = " + isNative);
			// Registers with id 2292, the same number `SdkMonitorInitHelper` uses as `SDK_ID`.
			Npth.registerSdk(2292, getSdkVersion());

			// Registered after `Npth.init`, with the game activity name from the config.
			NativeMonitorLifecycle ac = new NativeMonitorLifecycle(config.getGameActivityName(), application.getApplicationContext());
			application.registerActivityLifecycleCallbacks(ac);

			CrashInit.initAppLog(application.getApplicationContext());
		}
	}

	/**
	 * True only for region code 20. It dereferences `config`, so it needs a prior `init`.
	 */
	public final boolean isAmerica() {
		return config.getServerRegion() == 20;
	}

	/**
	 * Picks one of two fixed version strings by `isI18n`. The constructor calls this method.
	 */
	private String getSdkVersion() {
		if (isI18n()) {
			return "3.14.2.9-rc14";
		} else {
			return "3.14.2.5-rc1";
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getUserId() {
		return userId;
	}


	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return 透传参数
	 */
	public Map<String, Object> getParams() {
		// Returns a copy of the local params with the config's params put on top, so config values
		// win on duplicate keys. Changing the returned map affects neither source.
		Map<String, Object> map = new HashMap<>(params);
		map.putAll(config.getParams());
		return map;
	}

	public void setParams(Map<String, Object> stringObjectMap) {
		if (params == null) {
			params = new HashMap<>();
		}
		// Merged in, so later values replace earlier ones for the same key.
		params.putAll(stringObjectMap);
	}

	/**
	 * Only paths starting with `/data/` are looked up. The file name is tried first, then the full
	 * path, and the first non-empty build ID is returned; otherwise the result is "Unknown".
	 * Example: `/data/app/x/lib/libgame.so` is first tried as `libgame.so`.
	 */
	public String getSoFileBuildId(String path) {
		String ret = "Unknown";
		if (path.startsWith("/data/")) {
			File file = new File(path.trim());
			String name = file.getName();
			Log.d(TAG, "soPath: " + path + "---soName: " + name);
			Log.d(TAG, "soName find buildId");
			final String buildId = NativeTools.get().getBuildID(name);
			if (!TextUtils.isEmpty(buildId)) {
				return buildId;
			}
			Log.d(TAG, "soPath find buildId");
			final String pathBuildId = NativeTools.get().getBuildID(path);
			if (!TextUtils.isEmpty(pathBuildId)) {
				return pathBuildId;
			}
		}
		return ret;
	}

	private boolean isI18n() {
		return true;
	}

	public String getCrashServiceVersion() {
		return "30.14.2-rc6";
	}

	/**
	 * Key under which `addSceneTag` stores the scene name.
	 */
	public static final String SCENE_TAG_KEY = "scene";

}
