/*
 * Checks PfdInstallWatcher's lifecycle. Session queries stay unavailable until the snapshot that
 * InitForExtraction requests lands on the main looper. The listener then receives the active
 * session count, and Stop makes queries unavailable again.
 */
package com.weltara.sdk.googleplaycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The watcher's snapshot of the store's install sessions: none on this device, and queries answer once it is in. */
@RunWith(RobolectricTestRunner.class)
public class PfdInstallWatcherTest {

    @Test
    public void theSnapshotMakesSessionQueriesAvailable() {
        List<Integer> snapshots = new ArrayList<>();
        PfdInstallWatcher.SetListener(new PfdInstallWatcherListener() {
            @Override
            public void onSnapshotCompleted(int activeSessionCount) {
                // Each snapshot's count is collected; exactly one snapshot, with 0 active
                // sessions, is expected here.
                snapshots.add(activeSessionCount);
            }

            @Override
            public void onSessionStateChanged(int sessionId, int status, int activeSessionCount) {
            }
        });
        assertFalse(PfdInstallWatcher.IsSessionQueryAvailable());
        PfdInstallWatcher.InitForExtraction(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle(); // the store's answer arrives on the main thread
        assertTrue(PfdInstallWatcher.IsSessionQueryAvailable());
        assertFalse(PfdInstallWatcher.HasActiveInstallSessions());
        assertEquals(java.util.Arrays.asList(0), snapshots);
        // Once a snapshot exists, the time since the last session update is a real, non-negative
        // value.
        assertTrue(PfdInstallWatcher.GetLastSessionUpdateElapsedMs() >= 0);
        PfdInstallWatcher.Stop();
        assertFalse(PfdInstallWatcher.IsSessionQueryAvailable());
    }
}
