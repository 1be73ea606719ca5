/*
 * Stand-in for Play Core's AppUpdateOptions: the type of update flow asked for.
 */
package com.google.android.play.core.appupdate;

/**
 * Holds only the update type; Play Core's options also carry allowAssetPackDeletion, which this
 * stub lacks.
 */
public class AppUpdateOptions {
    private final int mAppUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        mAppUpdateType = appUpdateType;
    }

    public static Builder newBuilder(int appUpdateType) {
        return new Builder(appUpdateType);
    }

    public int appUpdateType() {
        return mAppUpdateType;
    }

    public static class Builder {
        private final int mAppUpdateType;

        private Builder(int appUpdateType) {
            mAppUpdateType = appUpdateType;
        }

        public AppUpdateOptions build() {
            return new AppUpdateOptions(mAppUpdateType);
        }
    }
}
