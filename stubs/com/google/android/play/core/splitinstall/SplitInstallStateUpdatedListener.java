/*
 * Stand-in for Play Core's split install listener (an AAR on Google's repository, not served
 * here). See SplitInstallManager.
 */
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
