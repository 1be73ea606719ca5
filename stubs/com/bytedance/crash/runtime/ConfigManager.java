/*
 * Stand-in for the crash SDK's settings: the upload url of each kind of report and the debug
 * flag; see com.bytedance.crash.Npth.
 */
package com.bytedance.crash.runtime;

public class ConfigManager {
    private volatile String javaCrashUploadUrl;
    private volatile String launchCrashUrl;
    private volatile String nativeCrashUrl;
    private volatile boolean debugMode;

    public void setJavaCrashUploadUrl(String url) {
        javaCrashUploadUrl = url;
    }

    public void setLaunchCrashUrl(String url) {
        launchCrashUrl = url;
    }

    public void setNativeCrashUrl(String url) {
        nativeCrashUrl = url;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public String getJavaCrashUploadUrl() {
        return javaCrashUploadUrl;
    }

    public String getLaunchCrashUrl() {
        return launchCrashUrl;
    }

    public String getNativeCrashUrl() {
        return nativeCrashUrl;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
