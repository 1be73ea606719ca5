/*
 * Carries the settings used to initialise crash reporting: identity values such as aid, channel,
 * device and user ids, region and emulator info, plus optional network, upload and monitoring
 * hooks. The constructor is private, so instances come only from the nested Builder. The Builder
 * starts every field at a default and lets setters overwrite them. Its build() runs checkValid
 * before copying all values into final fields, which the getters return as stored.
 */
package com.bytedance.ttgame.module.crash;

import com.bytedance.crash.upload.CrashUploadHandler;
import com.ss.android.common.applog.UrlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 初始化参数配置，可以使用Builder来构造
 */
public class CrashInitConfig {

    /**
     * 是否输出debug日志
     */
    private final boolean debug;
    /**
     * 是否模拟器
     */
    private final boolean isEmulator;
    /**
     * 模拟器类型
     */
    private final String emulatorType;
    /**
     * 游戏 Activity，必传参数
     */
    private final String gameActivityName;
    /**
     * Aid，必传参数
     */
    private final String aid;
    /**
     * 设备Id
     */
    private final String deviceId;
    /**
     * 用户Id
     */
    private final String userId;
    /**
     * 渠道名称
     */
    private final String channel;
    /**
     * 是否游戏进程运行
     */
    private final boolean isGameProcess;
    /**
     * 游戏区服，必传参数
     */
    private final Integer serverRegion;
    /**
     * 上传解析服务平台的信息
     */
    private final Map<String, Object> params;
    /**
     * Defaults to true in the Builder.
     */
    private final boolean useDefaultDeviceId;
    /**
     * Null unless the Builder was given one; the same holds for the network client, listeners and
     * upload handler below.
     */
    private final UrlConfig urlConfig;
    private final INetworkClient networkClient;
    private final String appName;
    private final OnDeviceConfigReadyListener listener;
    private final CrashUploadHandler crashUploadHandler;
    /**
     * This and the other boolean switches below default to false in the Builder.
     */
    private final boolean allowSubProcessSubmit;
    final private boolean disableInternalSdkMonitorInit;
    final private boolean disableInternalAppMonitorInit;
    private final OnNetworkClientListener networkClientListener;
    private final boolean enableNewAnrMonitor;
    private final boolean enableAnrCheck;

    /**
     * Reads the same field as isDebug, so both accessors always agree.
     */
    public final boolean getDebug() {
        return debug;
    }

    public final boolean isEmulator() {
        return isEmulator;
    }

    public final String getEmulatorType() {
        return emulatorType;
    }

    public final String getGameActivityName() {
        return gameActivityName;
    }

    public final String getAid() {
        return aid;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getUserId() {
        return userId;
    }

    public final String getChannel() {
        return channel;
    }

    public final boolean isGameProcess() {
        return isGameProcess;
    }

    /**
     * Never null when built through the Builder, because its int serverRegion is boxed in build().
     */
    public final Integer getServerRegion() {
        return serverRegion;
    }

    /**
     * Returns the map the Builder filled, not a copy, so later params() calls on the same Builder
     * also show up here.
     */
    public final Map<String, Object> getParams() {
        return params;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isUseDefaultDeviceId() {
        return useDefaultDeviceId;
    }

    public UrlConfig getUrlConfig() {
        return urlConfig;
    }

    public INetworkClient getNetworkClient() {
        return networkClient;
    }

    public String getAppName() {
        return appName;
    }

    public OnDeviceConfigReadyListener getDeviceConfigListener() {
        return listener;
    }

    public CrashUploadHandler getCrashUploadHandler() {
        return crashUploadHandler;
    }

    public boolean isAllowSubProcessSubmit() {
        return allowSubProcessSubmit;
    }

    public boolean isDisableInternalSdkMonitorInit() {
        return disableInternalSdkMonitorInit;
    }

    public boolean isDisableInternalAppMonitorInit() {
        return disableInternalAppMonitorInit;
    }

    public OnNetworkClientListener getNetworkClientListener() {
        return networkClientListener;
    }

    public boolean isEnableAnrCheck() {
        return enableAnrCheck;
    }

    public boolean isEnableNewAnrMonitor() {
        return enableNewAnrMonitor;
    }

    /**
     * Stores every argument as given, without checks; validation happens only in
     * Builder.checkValid.
     */
    private CrashInitConfig(boolean debug, boolean isEmulator, String emulatorType, String gameActivityName, String aid, String deviceId, String userId, String channel, boolean isGameProcess, boolean useDefaultDeviceId, Integer serverRegion, Map<String, Object> params, UrlConfig urlConfig, INetworkClient networkClient, String appName, OnDeviceConfigReadyListener listener, CrashUploadHandler crashUploadHandler, boolean allowSubProcessSubmit, boolean disableInternalSdkMonitorInit, boolean disableInternalAppMonitorInit, OnNetworkClientListener networkClientListener, boolean enableNewAnrMonitor, boolean enableAnrCheck) {
        this.debug = debug;
        this.isEmulator = isEmulator;
        this.emulatorType = emulatorType;
        this.gameActivityName = gameActivityName;
        this.aid = aid;
        this.deviceId = deviceId;
        this.userId = userId;
        this.channel = channel;
        this.isGameProcess = isGameProcess;
        this.useDefaultDeviceId = useDefaultDeviceId;
        this.serverRegion = serverRegion;
        this.params = params;
        this.urlConfig = urlConfig;
        this.networkClient = networkClient;
        this.appName = appName;
        this.listener = listener;
        this.crashUploadHandler = crashUploadHandler;
        this.allowSubProcessSubmit = allowSubProcessSubmit;
        this.disableInternalSdkMonitorInit = disableInternalSdkMonitorInit;
        this.disableInternalAppMonitorInit = disableInternalAppMonitorInit;
        this.networkClientListener = networkClientListener;
        this.enableNewAnrMonitor = enableNewAnrMonitor;
        this.enableAnrCheck = enableAnrCheck;
    }


    /**
     * Builder 构造器
     */
    public final static class Builder {

        /**
         * Defaults: debug, emulator and the feature switches off; game process and default device
         * id on; empty strings for emulator type, device id, user id and app name.
         */
        private boolean debug = false;
        private boolean isEmulator = false;
        private String emulatorType = "";
        /**
         * gameActivityName, aid and channel start null and must be set, since checkValid rejects
         * null.
         */
        private String gameActivityName;
        private String aid;
        private String deviceId = "";
        private String userId = "";
        private String channel;
        private boolean isGameProcess = true;
        private boolean useDefaultDeviceId = true;
        /**
         * -1 marks an unset region and is rejected by checkValid; any other int, including other
         * negatives, passes.
         */
        private int serverRegion = -1;
        /**
         * Owned by the Builder; params() merges into it and build() hands it to the config as is.
         */
        private Map<String, Object> params = new HashMap<>();
        private UrlConfig urlConfig;
        private INetworkClient networkClient;
        private String appName = "";
        private OnDeviceConfigReadyListener listener;
        private CrashUploadHandler crashUploadHandler;
        private boolean allowSubProcessSubmit = false;
        private boolean disableInternalSdkMonitorInit = false;
        private boolean disableInternalAppMonitorInit = false;
        private OnNetworkClientListener networkClientListener;
        private boolean enableNewAnrMonitor = false;
        private boolean enableAnrCheck = false;

        /**
         * 是否输出Debug日志
         *
         * @param debug true,是
         */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * 是否模拟器
         */
        public Builder isEmulator(boolean isEmulator) {
            this.isEmulator = isEmulator;
            return this;
        }

        /**
         * 模拟器类型
         *
         * @param emulatorType 模拟器类型
         */
        public Builder emulatorType(String emulatorType) {
            // Setters accept null and overwrite the default; e.g. emulatorType(null) replaces the
            // empty string with null, which checkValid does not check.
            this.emulatorType = emulatorType;
            return this;
        }

        /**
         * 游戏Activity名称
         *
         * @param gameActivityName 游戏Activity名称
         */
        public Builder gameActivityName(String gameActivityName) {
            this.gameActivityName = gameActivityName;
            return this;
        }

        /**
         * Aid值
         *
         * @param aid Aid
         */
        public Builder aid(String aid) {
            this.aid = aid;
            return this;
        }

        /**
         * 当前登录用户的设备Id
         *
         * @param deviceId 设备Id
         */
        public Builder deviceId(String deviceId) {
            // An empty device id passes validation, since only the required fields are checked.
            this.deviceId = deviceId;
            return this;
        }

        /**
         * 当前登录用户的用户Id
         *
         * @param userId 用户Id
         */
        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * 渠道包名称
         *
         * @param channel 渠道包名称
         */
        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * 是否是游戏进程
         *
         * @param isGameProcess true,是
         */
        public Builder isGameProcess(boolean isGameProcess) {
            this.isGameProcess = isGameProcess;
            return this;
        }

        /**
         * 是否使用本地生成的设备Id
         *
         * @param useDefaultDeviceId true或者false
         */
        public Builder useDefaultDeviceId(boolean useDefaultDeviceId) {
            this.useDefaultDeviceId = useDefaultDeviceId;
            return this;
        }

        /**
         * 游戏定义的区服信息
         *
         * @param serverRegion 游戏区服
         */
        public Builder serverRegion(int serverRegion) {
            // Any value other than -1 satisfies checkValid, so 0 is accepted.
            this.serverRegion = serverRegion;
            return this;
        }

        /**
         * 设置crash-sdk上传的Url配置
         *
         * @param urlConfig 游戏url上传配置
         */
        public Builder urlConfig(UrlConfig urlConfig) {
            this.urlConfig = urlConfig;
            return this;
        }

        /**
         * 游戏上报附加的参数信息
         *
         * @param params 上传参数
         */
        public Builder params(Map<String, Object> params) {
            if (params != null && !params.isEmpty()) {
                // Null or empty maps are ignored; otherwise entries merge and later keys win, e.g.
                // params({a=1}) then params({a=2, b=3}) leaves {a=2, b=3}.
                this.params.putAll(params);
            }
            return this;
        }

        /**
         * 设置网络请求的实现
         *
         * @param networkClient 网络上传的实现
         */
        public Builder networkClient(INetworkClient networkClient) {
            // Optional; stays null when not set.
            this.networkClient = networkClient;
            return this;
        }

        /**
         * 游戏名称
         *
         * @param appName 游戏名称
         */
        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * 设备信息监听器
         *
         * @param listener 设备信息监听器
         */
        public Builder deviceConfigReadyListener(OnDeviceConfigReadyListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 设置networkClient监听器
         *
         * @param networkClientListener networkClient监听器
         */
        public Builder networkClientListener(OnNetworkClientListener networkClientListener) {
            this.networkClientListener = networkClientListener;
            return this;
        }

        /**
         * 游戏自定义的Crash上传逻辑
         *
         * @param crashUploadHandler 自定义的上传操作实现
         */
        public Builder crashUploadHandler(CrashUploadHandler crashUploadHandler) {
            this.crashUploadHandler = crashUploadHandler;
            return this;
        }

        /**
         * 是否关闭App监控Sdk初始化功能
         *
         * @param disabled 关闭sdkMonitor的初始化
         */
        public Builder disableInternalSdkMonitorInit(boolean disabled) {
            this.disableInternalSdkMonitorInit = disabled;
            return this;
        }

        /**
         * 是否关闭App性能监控初始化功能
         *
         * @param disabled 关闭AppMonitor的初始化
         */
        public Builder disableInternalAppMonitorInit(boolean disabled) {
            this.disableInternalAppMonitorInit = disabled;
            return this;
        }

        /**
         * 是否允许子进程crash信息单独上报
         *
         * @param allow true 表示允许上报，默认是false
         * @hide
         */
        public Builder allowSubProcessSubmit(boolean allow) {
            this.allowSubProcessSubmit = allow;
            return this;
        }

        /**
         * 是否开启新版本ANR监控
         *
         * @param enable true 表示开启新版本ANR监控，默认关闭
         */
        public Builder enableNewAnrMonitor(boolean enable) {
            this.enableNewAnrMonitor = enable;
            return this;
        }

        public Builder enableAnrCheck(boolean enable) {
            // Both ANR switches default to false and are set independently of each other.
            this.enableAnrCheck = enable;
            return this;
        }

        /**
         * 获取Build对象
         */
        public CrashInitConfig build() {
            // Validation runs before construction, so an invalid Builder never yields a config and
            // can be corrected and built again.
            checkValid();
            return new CrashInitConfig(debug, isEmulator, emulatorType, gameActivityName, aid, deviceId, userId, channel, isGameProcess, useDefaultDeviceId, serverRegion, params, urlConfig, networkClient, appName, listener, crashUploadHandler, allowSubProcessSubmit, disableInternalSdkMonitorInit, disableInternalAppMonitorInit, networkClientListener, enableNewAnrMonitor, enableAnrCheck);
        }

        private void checkValid() {
            // Only null is rejected, so empty strings pass; checks stop at the first failure, e.g.
            // with neither aid nor channel set, only the aid message is thrown.
            if (gameActivityName == null) {
                throw new IllegalArgumentException("Must set a gameActivityName!");
            }
            if (aid == null) {
                throw new IllegalArgumentException("Must set aid!");
            }
            if (channel == null) {
                throw new IllegalArgumentException("Must set channel!");
            }
            if (serverRegion == -1) {
                // The message carries the current value, which at this point is always -1.
                throw new IllegalArgumentException("Please set correct serverRegion, current is " + serverRegion);
            }
        }
    }

}
