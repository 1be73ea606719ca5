/*
 * Checks ReStart, ExitGame and ReStartByThanos through AndroidUtileInterface against Robolectric's
 * main looper and ShadowProcess, which records kills instead of ending the JVM. ReStart waits 200
 * ms on the looper's clock, then starts MobaGameRestartActivity, finishes the activity and kills
 * its own pid. When a process named after the package with :UnityKillsMe is listed, ExitGame
 * instead starts two tagged activities and leaves the process alive. ReStartByThanos still kills
 * the process in that case.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** J48: exit and restart, as Unity calls them through AndroidUtileInterface. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtileImplTest {
    private Activity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadow = shadowOf(activity);
        // Kills recorded by an earlier test would otherwise make the wasKilled checks pass.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void restartOpensRestartActivityThenEndsTheProcessAfter200ms() {
        AndroidUtileInterface.ReStart(activity, 10);
        // At 199 ms nothing has happened yet; one more millisecond reaches the 200 ms post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        Intent started = shadow.getNextStartedActivity();
        assertEquals(MobaGameRestartActivity.class.getName(), started.getComponent().getClassName());
        // The restart intent carries tag 0; -1 would mean the extra is missing.
        assertEquals(0, started.getIntExtra(AndroidUtile.ACTIVITY_TAG, -1));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withUnityKillsMeProcessExitTagsBothActivitiesAndKeepsTheProcess() {
        // Only the process name matters here; 99 is any pid other than this one.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName() + ":UnityKillsMe", 99, null);
        // setProcesses replaces the list of running processes that the ActivityManager reports.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));

        AndroidUtileInterface.ExitGame(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Map<String, Integer> tags = new HashMap<>();
        // Drains every started intent into a map keyed by class name; the size check of 2 expects
        // one start of each activity.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            tags.put(i.getComponent().getClassName(), i.getIntExtra(AndroidUtile.ACTIVITY_TAG, -1));
        }
        assertEquals(2, tags.size());
        assertEquals(MobaGameActivityTags.MAIN_KILL, (int) tags.get(MobaGameMainActivityWithExtractor.class.getName()));
        assertEquals(MobaGameActivityTags.UNITY_KILL, (int) tags.get(MobaGameUnityActivity.class.getName()));
        assertFalse(activity.isFinishing());
        // The activity stays open and no kill is recorded.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void restartByThanosEndsTheProcessEvenBesideAUnityKillsMeProcess() {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName() + ":UnityKillsMe", 99, null);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));

        AndroidUtileInterface.ReStartByThanos(activity, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(MobaGameRestartActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
