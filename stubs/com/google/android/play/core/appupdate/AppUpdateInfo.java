/*
 * Stand-in for Play Core's AppUpdateInfo: what the update check found for the app. Staleness,
 * priority and download sizes belong to an offered update; with none they are unknown or 0.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final String mPackageName;
    private final int mAvailableVersionCode;
    private final int mUpdateAvailability;
    private final int mInstallStatus;

    AppUpdateInfo(String packageName, int availableVersionCode, int updateAvailability, int installStatus) {
        mPackageName = packageName;
        mAvailableVersionCode = availableVersionCode;
        mUpdateAvailability = updateAvailability;
        mInstallStatus = installStatus;
    }

    public String packageName() {
        return mPackageName;
    }

    public int availableVersionCode() {
        return mAvailableVersionCode;
    }

    public int updateAvailability() {
        return mUpdateAvailability;
    }

    public int installStatus() {
        return mInstallStatus;
    }

    public Integer clientVersionStalenessDays() {
        return null;
    }

    public int updatePriority() {
        return 0;
    }

    public long bytesDownloaded() {
        return 0;
    }

    public long totalBytesToDownload() {
        return 0;
    }

    /** Either type of update is allowed only for an update that is offered. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return mUpdateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
