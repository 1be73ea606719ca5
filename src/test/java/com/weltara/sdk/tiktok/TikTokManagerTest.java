/*
 * Checks TikTokManager login and share as Unity calls them. The tiktok.app system property picks
 * how the TikTok app of the run answers: ann, cancel, or unset for no app. Setup clears TikTok's
 * static mInstance by reflection and initialises the manager with a client key, and teardown
 * clears the property. answer takes the intent the app sends back, checks that it resolves to
 * TikTokEntryActivity, and starts that activity with it, which is how the result reaches Unity.
 */
package com.weltara.sdk.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.privotix.unityplugin.UnityMessages;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** TikTok login and share for Unity, answered by the TikTok app of the run through TikTokEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class TikTokManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Field instance = TikTok.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // This reset stops a TikTok instance made in an earlier test from being kept into this
        // one.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TikTokManager.Init(activity, "TT", "{\"clientKey\":\"aw-client\"}");
    }

    @After
    public void tearDown() {
        System.clearProperty("tiktok.app");
    }

    /** The TikTok app's answer reaches the game as Android delivers it: to the activity its intent resolves to. */
    private void answer() {
        // Runs pending main-looper work, so the app's answer has been started as an activity.
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(activity).getNextStartedActivity();
        ResolveInfo to = activity.getPackageManager().resolveActivity(back, 0);
        // An intent that the package manager resolves is checked by the activity it resolves to.
        // An intent that does not resolve must name TikTokEntryActivity explicitly.
        assertEquals(TikTokEntryActivity.class.getName(), to != null ? to.activityInfo.name : back.getComponent().getClassName());
        // Creating, starting and resuming the entry activity with the answer is what hands the
        // result back.
        Robolectric.buildActivity(TikTokEntryActivity.class, back).setup();
    }

    @Test
    public void theAppAuthorisesWithACodeForTheVerifierKeptInThePreferences() throws Exception {
        System.setProperty("tiktok.app", "ann");
        try (UnityMessages unity = new UnityMessages()) {
            assertTrue(TikTokManager.IsAppInstalled());
            TikTokManager.Login();
            answer();
            // A successful login gives Unity a code of 32 lowercase hex digits.
            assertTrue(unity.of("TT", "OnTikTokLoginSucceeded").get(0).matches("[0-9a-f]{32}"));
            // 43 characters is the shortest code verifier PKCE allows, and the same value must be
            // the one stored in the preferences.
            assertEquals(43, TikTokManager.getCodeVerifier().length());
            assertEquals(TikTokManager.getCodeVerifier(), activity.getSharedPreferences("__TikTok__", Context.MODE_PRIVATE).getString("key_code_verifier", ""));

            // cancel makes the app refuse. Unity then gets OnTikTokLoginFailed with code -2 and
            // its message.
            System.setProperty("tiktok.app", "cancel");
            TikTokManager.Login();
            answer();
            JSONObject failed = new JSONObject(unity.of("TT", "OnTikTokLoginFailed").get(0));
            assertEquals("-2 User cancelled the authorization", failed.getString("errorCode") + " " + failed.getString("errorMsg"));
        }
    }

    @Test
    public void imagesGoToTheAppWithTheirTagsAndAnchorAndBadRequestsFail() throws Exception {
        System.setProperty("tiktok.app", "ann");
        File image = new File(activity.getCacheDir(), "s40.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        try (UnityMessages unity = new UnityMessages()) {
            // hashTags is a JSON array held inside a string. The test expects the empty tag to be
            // left out, since the shared list is [s40].
            TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + image.getPath() + "\",\"hashTags\":\"[\\\"s40\\\",\\\"\\\"]\",\"anchorSourceType\":\"moba\"}");
            answer();
            // toString prints an empty list and a list holding one empty string the same way, as
            // [].
            assertEquals("[]", unity.of("TT", "OnTikTokShareSucceeded").toString());
            // The first log line under the TikTokShare tag shows what the app received: the media
            // type, the content URIs, the parameters and, at the end, the app that answered.
            String shared = ShadowLog.getLogsForTag("TikTokShare").get(0).msg;
            // The image is expected as a content URI from the plugin's FileProvider, not as a file
            // path.
            assertTrue(shared, shared.startsWith("IMAGE [content://com.privotix.unityplugin.fileprovider/root") && shared.endsWith(" by ann"));
            assertTrue(shared, shared.contains("_aweme_open_sdk_params_hashtag_list=[s40]") && shared.contains("anchor_source_type=moba") && shared.contains("photo_mode=true"));

            // A video that does not exist fails once the app answers, with code -3 and sub-code
            // 20003.
            TikTokManager.Share("{\"shareType\":1,\"sharePaths\":\"" + activity.getCacheDir() + "/gone.mp4\"}");
            answer();
            // A request that is not JSON fails without reaching the app, so no answer is needed.
            // Its failure is the second one, after the missing file's.
            TikTokManager.Share("shareType=1");
            JSONObject gone = new JSONObject(unity.of("TT", "OnTikTokShareFailed").get(0));
            assertEquals("-3 20003", gone.getString("errorCode") + " " + gone.getString("subErrorCode"));
            JSONObject bad = new JSONObject(unity.of("TT", "OnTikTokShareFailed").get(1));
            assertTrue(bad.toString(), bad.getString("errorMsg").startsWith("parameters Throwable: org.json.JSONException"));
        }
    }

    @Test
    public void withoutTheAppNothingIsSentAndUnityHearsNothing() {
        try (UnityMessages unity = new UnityMessages()) {
            // With tiktok.app unset there is no app, so sharing is reported as unsupported.
            assertFalse(TikTokManager.IsAppSupportShare());
            TikTokManager.Login();
            ShadowLooper.idleMainLooper();
            // Login starts no activity, and Unity gets neither success nor failure.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            assertTrue(unity.of("TT", "OnTikTokLoginFailed").isEmpty() && unity.of("TT", "OnTikTokLoginSucceeded").isEmpty());
        }
    }
}
