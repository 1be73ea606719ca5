package com.melveren.gsdk.net.impl;

/**
 * Supplies the app's identity to the engine, which asks for it through GameSdkContext.onGetAppInfo.
 */
public abstract class GameSdkAppInfoProvider {

    public abstract AppInfo getAppInfo();

    /**
     * The app's ids and versions, and the hosts of the TNC settings server.
     */
    public static class AppInfo {
        public String appId;
        public String appName;
        public String channel;
        public String deviceId;
        public String userId;
        public String versionCode;
        public String versionName;
        public String tncHostFirst;
        public String tncHostSecond;
        public String tncHostThird;
    }
}
