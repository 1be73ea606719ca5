/*
 * Swaps System.out to capture the UnitySendMessage line the plugin prints. It also sets
 * UnityPlayer.currentActivity to a plain activity so that CustomTabManager has an activity to
 * start from. openTab follows the manager's started intent into a CustomTabActivity, and the tests
 * then drive that activity's lifecycle by hand and read the intents it starts.
 */
package com.privotix.mlpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * A web page of the account service in a Custom Tab: CustomTabActivity opens it and closes once a
 * redirect arrives (through RedirectActivity) or the user comes back without one; Unity hears
 * OnCustomTabClose either way.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityTest {
    /**
     * The page is never loaded. Only its URL is checked on the VIEW intent.
     */
    private static final String URL = "http://127.0.0.1:9/login";
    /**
     * Receives everything printed during the test, and the redirect test compares it as a whole.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;
    private ActivityController<CustomTabActivity> tab;

    @Before
    public void setUp() throws Exception {
        // Local broadcasts live as long as the process; each test starts a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("instance");
        // Clears the private static singleton by reflection so that no receiver from an earlier
        // test is still registered.
        instance.setAccessible(true);
        instance.set(null, null);
        out = System.out;
        // Autoflush is on so printed lines reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Unity opens the page; the tab activity starts as Android starts it. */
    private void openTab() {
        CustomTabManager.OpenCustomTab("Account", URL);
        // Builds the tab activity from the exact intent the manager started, so its extras are the
        // real ones.
        tab = Robolectric.buildActivity(CustomTabActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        System.setOut(out);
        // Cleared so no later test sees this test's activity as Unity's.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void aRedirectClosesTheTabAndTellsUnity() {
        openTab();
        // The first activity the tab starts is the VIEW intent for the page, with URL-bar hiding
        // on.
        Intent view = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertTrue(view.getBooleanExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", false));
        // Pause and stop stand for the browser covering the tab.
        tab.pause().stop();

        ActivityController<RedirectActivity> redirect = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.privotix.unityplugin.mlpass://done?code=1"))).setup();
        // The redirect's signal reaches the tab through the main looper, so the looper is idled
        // before reading what the tab started.
        shadowOf(Looper.getMainLooper()).idle();
        // The tab answers by starting itself again with REFRESH_ACTION, and the redirect activity
        // stays open until that intent arrives.
        Intent refresh = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(CustomTabActivity.REFRESH_ACTION, refresh.getAction());
        assertFalse(redirect.get().isFinishing());

        // Delivers the refresh intent to the running tab, as Android would.
        tab.newIntent(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redirect.get().isFinishing());
        assertTrue(tab.get().isFinishing());
        tab.destroy();
        // Exactly one message is printed: object Account, method OnCustomTabClose, with an empty
        // argument.
        assertEquals("UnitySendMessage Account OnCustomTabClose \n", printed.toString());
    }

    @Test
    public void comingBackFromTheTabWithoutARedirectClosesIt() {
        openTab();
        tab.pause().stop();
        assertFalse(tab.get().isFinishing());

        // Resuming after the stop with no redirect means the user came back, and the tab finishes.
        tab.restart().start().resume();

        assertTrue(tab.get().isFinishing());
    }

    @Test
    public void aRedirectWithNoTabOpenFinishesAtOnce() {
        // Built with no intent data and no tab open, it must already be finishing after setup.
        assertTrue(Robolectric.buildActivity(RedirectActivity.class).setup().get().isFinishing());
    }
}
