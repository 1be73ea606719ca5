/*
 * Stand-in for Play Core's AppUpdateManager (in-app updates): this device has no Play Store that
 * offers the app a newer version, so the installed version is the latest. The check reports no
 * update (with the installed package and version), no update flow starts, and completing an update
 * fails because none was downloaded. Results come through the Play services tasks stand-in.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private final Context mContext;
    private final List<InstallStateUpdatedListener> mListeners = new ArrayList<>();

    AppUpdateManager(Context context) {
        mContext = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        TaskCompletionSource<AppUpdateInfo> source = new TaskCompletionSource<>();
        try {
            PackageInfo installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            source.setResult(new AppUpdateInfo(installed.packageName, (int) installed.getLongVersionCode(),
                    UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Listeners hear of an update's download and install; with no update, nothing is installed. */
    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Whether the update screen opened: only for an update that allows the type; with none
     * offered, no screen opens and no result comes back.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options, int requestCode) {
        return false;
    }

    public Task<Void> completeUpdate() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setException(new IllegalStateException("Install error " + InstallErrorCode.ERROR_DOWNLOAD_NOT_PRESENT + ": no update has been downloaded"));
        return source.getTask();
    }
}
