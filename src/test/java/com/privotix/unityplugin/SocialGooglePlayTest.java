/*
 * Robolectric tests of SocialGooglePlay sign-in, whose outcome follows the google.account system
 * property, and of the Unity messages it sends to the object named Google. They also cover the
 * leaderboard screens opened after sign-in. Each test builds an activity, initialises the plugin
 * with a web client id and collects Unity messages through UnityMessages while waiting for the
 * asynchronous result. The property is cleared after each test so that an account set in one
 * cannot leak into the next.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.google.android.gms.games.PlayGamesSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Google sign-in through Credential Manager with the phone's account of the run; Play Games screens once signed in. */
@RunWith(RobolectricTestRunner.class)
public class SocialGooglePlayTest {

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, because a leftover account value would change
        // the next test's sign-in.
        System.clearProperty("google.account");
    }

    /**
     * Gives the plugin the client id that the token's aud claim is later checked against, and
     * binds it to the Unity object Google that every message here is addressed to.
     */
    private static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialGooglePlay.Init(Collections.singletonMap("clientId", "42-web.apps.googleusercontent.com"));
        SocialGooglePlay.InitSocialGooglePlay(activity, "Google");
        return activity;
    }

    @Test
    public void theAccountSignsInWithAnIdTokenForTheClientAndOpensTheLeaderboards() throws Exception {
        // The value is an email and a display name joined by a colon; each comes back as its own
        // Unity message.
        System.setProperty("google.account", "ann@example.com:Ann");
        Activity activity = start();
        try (UnityMessages unity = new UnityMessages()) {
            SocialGooglePlay.Login();
            // Sign-in finishes asynchronously, so this waits up to three seconds while idling the
            // main looper; the other messages are then read without waiting, so they must arrive
            // before the success message.
            assertEquals(1, unity.await("Google", "OnSignInSucceeded", 1, 3000).size());
            assertEquals("[google]", unity.of("Google", "OnSetTokenType").toString());
            assertEquals("[ann@example.com]", unity.of("Google", "OnSetEmail").toString());
            assertEquals("[Ann]", unity.of("Google", "OnSetAccount").toString());
            // The token is a JWT: the middle of its three dot-separated parts holds the claims,
            // base64url-encoded.
            String claims = unity.of("Google", "OnSetToken").get(0).split("\\.")[1];
            JSONObject token = new JSONObject(new String(Base64.decode(claims, Base64.URL_SAFE), StandardCharsets.UTF_8));
            assertEquals("42-web.apps.googleusercontent.com ann@example.com", token.getString("aud") + " " + token.getString("email"));
        }

        // Play Games is initialised after sign-in and before any leaderboard screen is requested.
        PlayGamesSdk.initialize(activity);
        // An empty id asks for the list of all leaderboards, and a non-empty id asks for that one
        // board, as the intents checked below show.
        SocialGooglePlay.ShowLeaderboard("");
        SocialGooglePlay.ShowLeaderboard("CgkI_weekly");
        // The screens start from main-looper tasks, so the looper is run before the started
        // activities are inspected.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The latest comes first.
        ShadowActivity.IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
        // Action and request code are joined into one string so that a failure shows both.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 9004", all.intent.getAction() + " " + all.requestCode);
        assertEquals("CgkI_weekly", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    @Test
    public void noAccountOrACancelFailsAndPlayServicesAreTheInstalledPackage() throws Exception {
        Activity activity = start();
        try (UnityMessages unity = new UnityMessages()) {
            // With no google.account property set there is no account to sign in with, so this
            // fails with NoCredentialException.
            SocialGooglePlay.Login();
            unity.await("Google", "OnSignInFailed", 3000);
            System.setProperty("google.account", "cancel");
            SocialGooglePlay.Login();
            assertEquals("[onError androidx.credentials.exceptions.NoCredentialException: No credentials available, "
                            + "onError androidx.credentials.exceptions.GetCredentialCancellationException: activity is cancelled by the user.]",
                    unity.await("Google", "OnSignInFailed", 2, 3000).toString());
        }
        // No Play Services package is installed yet; installing one with the gms package name is
        // enough to flip the check.
        assertFalse(SocialGooglePlay.isGooglePlayServicesAvailable());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(SocialGooglePlay.isGooglePlayServicesAvailable());
    }
}
