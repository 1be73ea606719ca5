/*
 * Stand-in for Play Core's split install session state (an AAR on Google's repository, not served
 * here): a session's id and status. See SplitInstallManager.
 */
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {
    private final int sessionId;
    private final int status;

    public SplitInstallSessionState(int sessionId, int status) {
        this.sessionId = sessionId;
        this.status = status;
    }

    public int sessionId() {
        return sessionId;
    }

    public int status() {
        return status;
    }
}
