/*
 * Stand-in for the game network engine's host adapter (org.chromium.gsdk.engine, a vendor SDK that
 * no registry serves): what the host tells the engine, and where the engine's monitor events go.
 * See GameSdkClient.
 */
package org.chromium.gsdk.engine;

import android.content.Context;

import java.util.List;

public abstract class GameSdkAbsAdapter {
    private final Context context;

    public GameSdkAbsAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getDeviceId();

    public abstract String getUserId();

    public abstract String getAppId();

    public abstract String getAppName();

    public abstract String getChannel();

    public abstract String getVersionCode();

    public abstract String getVersionName();

    public abstract String getTNCHostFirst();

    public abstract String getTNCHostSecond();

    public abstract String getTNCHostThird();

    public abstract void sendAppMonitorEvent(String logContent, String logType);

    public abstract List<String> getClsReportHosts();

    public abstract List<String> getClsSettingHosts();
}
