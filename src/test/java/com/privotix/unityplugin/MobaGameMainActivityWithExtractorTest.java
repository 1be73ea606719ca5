/*
 * Starts the launcher activity under Robolectric with a given intent and checks what it does with
 * the activity tag extra. The launch helper runs the activity to resumed, gives it window focus
 * and lets the main looper run 50 ms of queued work; each test then reads the started-activity
 * record and the launcher's own state. A view intent without a tag is passed on to the game
 * activity carrying tag 400 and the same data URI, while tag 600 finishes the launcher and starts
 * nothing.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest {

    private ActivityController<MobaGameMainActivityWithExtractor> launch(Intent intent) {
        ActivityController<MobaGameMainActivityWithExtractor> controller =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).setup();
        controller.windowFocusChanged(true);
        // Only messages due within the next 50 ms run, so work posted on focus with a short delay
        // has happened before the asserts read the started activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return controller;
    }

    @Test
    public void launchHandsTheIntentOverToTheUnityActivityWithTag400() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1"));
        ActivityController<MobaGameMainActivityWithExtractor> controller = launch(intent);

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MobaGameUnityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(400, next.getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals(intent.getData(), next.getData());
    }

    @Test
    public void tag600KillsTheLauncherInsteadOfHandingOver() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("__ACTIVITY_TAG_", 600);
        ActivityController<MobaGameMainActivityWithExtractor> controller = launch(intent);

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
        // The launcher's own intent reads -1 for the tag afterwards, not 600, so the tag it acted
        // on has been overwritten.
        assertEquals(-1, controller.get().getIntent().getIntExtra("__ACTIVITY_TAG_", 0));
    }
}
