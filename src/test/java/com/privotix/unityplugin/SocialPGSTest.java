/*
 * Robolectric tests of the static SocialPGS bridge, sending to the Unity object PGS. With an
 * account in the google.account property, PGS receives an authenticated flag of 1, a player id and
 * a server auth code, and achievements work. Without an account, it receives 0 and an empty id,
 * and achievements do nothing. setUp nulls the static helper by reflection and builds a fresh
 * activity so that one test's sign-in does not carry into the next. Init, the client id and the
 * game object are set before any query.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** Play Games v2 for Unity: authentication, the server code and the player id, and the gate on achievements. */
@RunWith(RobolectricTestRunner.class)
public class SocialPGSTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The helper lives in a static field, so it is nulled here before Init runs for this
        // test's activity.
        Field helper = SocialPGS.class.getDeclaredField("mSocialPGSHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("google.account");
    }

    @Test
    public void anAuthenticatedPlayerGetsAServerCodeAndTheIdOfTheAccount() throws Exception {
        System.setProperty("google.account", "ann@example.com");
        SocialPGS.Init(activity);
        SocialPGS.SetClientId("42-web.apps.googleusercontent.com");
        SocialPGS.SetGameObject("PGS");
        try (UnityMessages unity = new UnityMessages()) {
            SocialPGS.IsAuthenticated();
            assertEquals("[1]", unity.await("PGS", "OnAuthenticated", 1, 3000).toString());
            String id = unity.await("PGS", "OnGetPlayerId", 1, 3000).get(0);
            // An id is "g" followed by exactly twenty digits; the id is also the assertion
            // message, so a mismatch shows it.
            assertTrue(id, id.matches("g\\d{20}"));
            assertEquals(id, SocialPGS.GetPlayerId2());
            // Only the start of the server code is checked.
            assertTrue(unity.await("PGS", "OnRequestServerSideAccess", 1, 3000).get(0).startsWith("4/0"));
        }
        SocialPGS.UnlockAchievement("CgkI_first_win");
        SocialPGS.ShowAchievements();
        // Unlocking and the achievements screen go through the main looper, so it is run before
        // the log line and the started activity are checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The unlock log line names the player id, which ties the achievement to the signed-in
        // player.
        assertEquals("unlock CgkI_first_win player=" + SocialPGS.GetPlayerId2(), ShadowLog.getLogsForTag("PlayGames").get(0).msg);
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withoutAnAccountThePlayerIsNotAuthenticatedAndAchievementsStayClosed() throws Exception {
        // No google.account property is set, so there is no account to authenticate.
        SocialPGS.Init(activity);
        SocialPGS.SetGameObject("PGS");
        try (UnityMessages unity = new UnityMessages()) {
            SocialPGS.GetPGSInfo();
            assertEquals("[0]", unity.await("PGS", "OnAuthenticated", 1, 3000).toString());
            SocialPGS.GetPlayerId();
            assertEquals("[]", unity.await("PGS", "OnGetPlayerId", 1, 3000).toString());
            // An unauthenticated player gets no server code request within the wait above.
            assertEquals(0, unity.of("PGS", "OnRequestServerSideAccess").size());
        }
        // Both achievement calls are made without an authenticated player; the asserts below show
        // that neither starts a screen nor logs under the PlayGames tag.
        SocialPGS.ShowAchievements();
        SocialPGS.UnlockAchievement("CgkI_first_win");
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("PlayGames").isEmpty());
    }
}
