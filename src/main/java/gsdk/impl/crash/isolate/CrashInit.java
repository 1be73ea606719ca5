/*
 * Sets up the TeaAgent app-log stack for the crash module and starts the SDK and app monitors once
 * device registration yields both a server device id and an install id. initAppLog registers
 * deviceConfigListener, passes k.setDefault either an anonymous k forwarding to the configured
 * INetworkClient or a DefaultNetworkClient, builds a TeaConfig with region-selected URLs and
 * AppLogParams, and calls TeaAgent.init. Every registration callback funnels into
 * notifyDeviceIdsReady, which the initialized flag lets through once. It posts both monitor inits
 * to the main thread and tells the config's device listener. The monitor helpers are found by
 * reflection, so a missing helper is logged rather than thrown.
 */
package gsdk.impl.crash.isolate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bytedance.common.utility.k;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.bytedance.ttgame.module.crash.INetworkClient;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfig;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.applog.UrlConfig;
import com.ss.android.deviceregister.DeviceRegisterManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashInit {

    /**
     * These endpoints are used when CrashService reports the America region; selectUrlConfig
     * chooses between this config and singaporeUrlConfig.
     */
    private static final UrlConfig americaUrlConfig = new UrlConfig(
            new String[]{"https://log.sdk.example/service/2/app_log/"},
            new String[]{"https://rtlog.sdk.example/service/2/app_log/"},
            new String[]{
                    "https://log.sdk.example/service/2/device_register/",
                    "https://quic-va.sdk.example/service/2/device_register/",
                    "https://backup-va.sdk.example/service/2/device_register/"
            },
            new String[]{
                    "https://log.sdk.example/service/2/app_alert_check/",
                    "https://quic-va.sdk.example/service/2/app_alert_check/",
                    "https://backup-va.sdk.example/service/2/app_alert_check/"
            },
            "https://log.sdk.example/service/2/log_settings/",
            new String[]{"https://log.sdk.example/service/2/app_log/"},
            "https://log.sdk.example/service/2/log_settings/",
            "https://profile-va.oversea.example"
    );

    /**
     * This config is used for every region other than America, because selectUrlConfig tests only
     * isAmerica.
     */
    private static final UrlConfig singaporeUrlConfig = new UrlConfig(
            new String[]{
                    "https://log.sdk.example/service/2/app_log/",
                    "https://log.intl-api.example/service/2/app_log/",
            },
            new String[]{"https://rtlog.sdk.example/service/2/app_log/"},
            new String[]{
                    "https://quic-sg.sdk.example/service/2/device_register/",
                    "https://log.sdk.example/service/2/device_register/",
                    "https://backup-sg.sdk.example/service/2/device_register/"
            },
            new String[]{
                    "https://quic-sg.sdk.example/service/2/app_alert_check/",
                    "https://log.sdk.example/service/2/app_alert_check/",
                    "https://backup-sg.sdk.example/service/2/app_alert_check/"
            },
            "https://log.sdk.example/service/2/log_settings/",
            new String[]{
                    "https://log.sdk.example/service/2/app_log/",
                    "https://log.intl-api.example/service/2/app_log/",
            },
            "https://log.sdk.example/service/2/log_settings/",
            "https://profile-sg.oversea.example"
    );

    /**
     * Answers TeaConfigBuilder's app queries from AppInfoUtils and the CrashService config. The
     * getAb* values and the feedback key are null or 0, and getDeviceId returns an empty string.
     */
    static class AppLogParams implements com.ss.android.common.a {
        private final Context context;

        public AppLogParams(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public String getStringAppName() {
            return AppInfoUtils.getAppName2(context);
        }

        @Override
        public String getAppName() {
            return AppInfoUtils.getAppName2(context);
        }

        @Override
        public String getVersion() {
            return AppInfoUtils.getAppVersion(context);
        }

        @Override
        public String getChannel() {
            // A null or empty configured channel falls back to "GooglePlay". getTweakedChannel, by
            // contrast, returns the configured value as is, even when it is empty.
            String channel = CrashService.getInstance().getConfig().getChannel();
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
            return "GooglePlay";
        }

        @Override
        public String getTweakedChannel() {
            return CrashService.getInstance().getConfig().getChannel();
        }

        @Override
        public int getVersionCode() {
            return AppInfoUtils.getVersionCode(context);
        }

        @Override
        public int getUpdateVersionCode() {
            return AppInfoUtils.getUpdateVersionCode(context);
        }

        /**
         * The manifest values use the package versionCode and versionName directly, skipping the
         * CrashService overrides that getUpdateVersionCode and getVersion apply.
         */
        @Override
        public int getManifestVersionCode() {
            return AppInfoUtils.getVersionCode(context);
        }

        @Override
        public String getManifestVersion() {
            return AppInfoUtils.getVersionName(context);
        }

        @Override
        public int getAid() {
            // A null or non-numeric aid string is logged and replaced by the fixed aid 1782;
            // invokeAppMonitorInit uses the same fallback.
            try {
                return Integer.parseInt(CrashService.getInstance().getConfig().getAid());
            } catch (Throwable e) {
                Log.e("CrashService", "parse aid failed, " + e.toString());
                return 1782;
            }
        }

        @Override
        public String getAbClient() {
            return null;
        }

        @Override
        public String getAbFeature() {
            return null;
        }

        @Override
        public long getAbFlag() {
            return 0L;
        }

        @Override
        public String getAbGroup() {
            return null;
        }

        @Override
        public String getAbVersion() {
            return null;
        }

        @Override
        public String getDeviceId() {
            return "";
        }

        @Override
        public String getFeedbackAppKey() {
            return null;
        }
    }

    /**
     * All three callbacks ignore their arguments and simply re-check the ids, so whichever event
     * first finds both ids present triggers the one-time setup.
     */
    private static final DeviceRegisterManager.a deviceConfigListener = new DeviceRegisterManager.a() {
        @Override
        public void onDeviceRegistrationInfoChanged(String s, String s1) {
            CrashInit.onDeviceInfoChanged();
        }

        @Override
        public void onRemoteConfigUpdate(boolean b, boolean b1) {
            CrashInit.onDeviceInfoChanged();
        }

        @Override
        public void onDidLoadLocally(boolean b) {
            CrashInit.onDeviceInfoChanged();
        }
    };

    static void onDeviceInfoChanged() {
        notifyDeviceIdsReady();
    }

    static void initAppMonitor(String deviceId) {
        invokeAppMonitorInit(deviceId);
    }

    /**
     * Guards notifyDeviceIdsReady so that the monitors start and the listener is told at most
     * once, even if callbacks arrive on several threads.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static void notifyDeviceIdsReady() {
        final String serverDeviceId = TeaAgent.getServerDeviceId();
        final String installId = TeaAgent.getInstallId();

        // Both ids must be non-empty. A callback that arrives with only one of them leaves
        // initialized false, so a later callback can still succeed.
        if (!TextUtils.isEmpty(serverDeviceId) && !TextUtils.isEmpty(installId)) {
            // Only the first caller to flip false to true proceeds; concurrent or later callers
            // with both ids do nothing.
            if (initialized.compareAndSet(false, true)) {

                if (CrashService.getInstance().getConfig().isDebug()) {
                    Log.v("CrashService", "did = " + serverDeviceId + ", iid = " + installId);
                }

                // Monitors are initialized on the main thread once both ids are known.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invokeSdkMonitorInit(serverDeviceId);
                        initAppMonitor(serverDeviceId);
                    }
                });

                // The listener is called on the current thread right after posting, so it can run
                // before the posted monitor inits have executed.
                if (CrashService.getInstance().getConfig().getDeviceConfigListener() != null) {
                    CrashService.getInstance().getConfig().getDeviceConfigListener().onUpdate(serverDeviceId, installId);
                }
            }
        }
    }

    /**
     * Looks up AppMonitorInitHelper.init by reflection and invokes it as a static method with a
     * null receiver. It is skipped entirely when the config disables internal app monitor init.
     */
    private static void invokeAppMonitorInit(String deviceId) {
        if (!CrashService.getInstance().getConfig().isDisableInternalAppMonitorInit()) {
            try {
                Class<?> clazz = Class.forName("com.bytedance.ttgame.module.crash.AppMonitorInitHelper");

                Method method = clazz.getDeclaredMethod("init", Context.class, String.class, String.class, String.class, String.class, long.class, int.class, int.class, Map.class);
                method.setAccessible(true);

                CrashInitConfig config = CrashService.getInstance().getConfig();
                Context context = CrashService.getInstance().getApplication().getApplicationContext();

                if (config != null && context != null) {

                    // A missing or non-numeric user id silently stays 0, while a bad aid is
                    // logged.
                    long userId = 0L;
                    try {
                        userId = Long.parseLong(config.getUserId());
                    } catch (Throwable e) {
                    }

                    int aid_;
                    try {
                        aid_ = Integer.parseInt(config.getAid());
                    } catch (Throwable e) {
                        aid_ = 1782;
                        Log.e("CrashService", "you must set a right aid ,current is " + config.getAid());
                    }

                    // The argument order and types must match the getDeclaredMethod signature
                    // exactly, ending with region as an int and a null Map. A mismatch surfaces as
                    // an exception that the catch below logs.
                    method.invoke(null, context, deviceId, AppInfoUtils.getAppVersion(context), config.getChannel(), String.valueOf(AppInfoUtils.getUpdateVersionCode(context)), userId, aid_, config.getServerRegion(), null);
                }
            } catch (Throwable e) {
                // ClassNotFoundException means the helper class is absent. Any other failure is
                // logged with its stack trace, including NoSuchMethodException and exceptions
                // thrown inside init (wrapped in InvocationTargetException).
                if (e instanceof ClassNotFoundException) {
                    Log.w("CrashService", "you didn't integrate app monitor");
                } else {
                    Log.w("CrashService", "init app monitor error ", e);
                }
                Log.d("CrashService", "use default anr graphic");
            }
        } else {
            Log.d("CrashService", "use default anr graphic");
        }
    }

    /**
     * Mirrors invokeAppMonitorInit for SdkMonitorInitHelper, but passes the aid as the raw config
     * string and passes no user id.
     */
    private static void invokeSdkMonitorInit(String deviceId) {
        if (!CrashService.getInstance().getConfig().isDisableInternalSdkMonitorInit()) {

            try {
                Class<?> clazz = Class.forName("com.bytedance.ttgame.module.crash.SdkMonitorInitHelper");

                Method method = clazz.getDeclaredMethod("init", Context.class, String.class, String.class, String.class, String.class, String.class, int.class, Map.class);
                method.setAccessible(true);

                CrashInitConfig config = CrashService.getInstance().getConfig();
                Context context = CrashService.getInstance().getApplication().getApplicationContext();

                if (config != null && context != null) {
                    method.invoke(null, context, deviceId, AppInfoUtils.getAppVersion(context), config.getChannel(), String.valueOf(AppInfoUtils.getUpdateVersionCode(context)), config.getAid(), config.getServerRegion(), null);
                }
            } catch (Throwable e) {
                if (e instanceof ClassNotFoundException) {
                    Log.w("CrashService", "you didn't integrate sdk monitor");
                } else {
                    Log.w("CrashService", "init sdk monitor error ", e);
                }
            }
        }
    }

    private static UrlConfig selectUrlConfig() {
        return CrashService.getInstance().isAmerica() ? americaUrlConfig : singaporeUrlConfig;
    }

    public static void initAppLog(Context context) {
        DeviceRegisterManager.addOnDeviceConfigUpdateListener(deviceConfigListener);

        // With a configured INetworkClient, each get and post is forwarded to it and the k.a
        // listener argument is ignored. Otherwise DefaultNetworkClient is installed.
        if (CrashService.getInstance().getConfig().getNetworkClient() != null) {
            final INetworkClient networkClient = CrashService.getInstance().getConfig().getNetworkClient();
            k.setDefault(
                    new k() {
                        @Override
                        public String get(String url, Map<String, String> headers, k.a listener) {
                            return networkClient.get(url, headers);
                        }

                        @Override
                        public String post(String url, List<Pair<String, String>> params, Map<String, String> headers, k.a listener) {
                            return networkClient.post(url, params, headers);
                        }

                        @Override
                        public String post(String url, byte[] data, Map<String, String> headers, k.a listener) {
                            return networkClient.post(url, data, headers);
                        }
                    }
            );
        } else {
            k.setDefault(
                    new DefaultNetworkClient()
            );
        }

        // The encryption, event v3 and recovery switches are all fixed on. Logging is anonymous,
        // with 10 retries and an 8,000 ms Gaid timeout.
        TeaConfig config = TeaConfigBuilder.create(context, true, selectUrlConfig(), new AppLogParams(context))
                .setEncryptConfig(new AppLog.ILogEncryptConfig() {
                    @Override
                    public boolean getEncryptSwitch() {
                        return true;
                    }

                    @Override
                    public boolean getEventV3Switch() {
                        return true;
                    }

                    @Override
                    public boolean getRecoverySwitch() {
                        return true;
                    }
                })
                .setAnonymous(true)
                .setRetryCount(10)
                .setGaidTimeOut(8_000L)
                .build();

        AppLog.mLaunchFrom = 1;
        TeaAgent.init(config);
    }
}
