/*
 * Callbacks for snapshot completion and per-session status changes, with active counts.
 */
package com.weltara.sdk.googleplaycore;

public interface PfdInstallWatcherListener
{
	public void onSnapshotCompleted(int activeSessionCount);

	public void onSessionStateChanged(int sessionId, int status, int activeSessionCount);
}
