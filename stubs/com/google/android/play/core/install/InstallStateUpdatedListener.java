/*
 * Stand-in for Play Core's InstallStateUpdatedListener: hears each change of an update's install.
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
