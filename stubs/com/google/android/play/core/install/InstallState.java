/*
 * Stand-in for Play Core's InstallState: the progress of an update's download and install, as
 * install listeners receive it.
 */
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract String packageName();

    public abstract int installStatus();

    public abstract int installErrorCode();

    public abstract long bytesDownloaded();

    public abstract long totalBytesToDownload();
}
