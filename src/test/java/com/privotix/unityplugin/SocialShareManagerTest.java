/*
 * Robolectric tests of SocialShareManager and the system share sheet. The first test shares images
 * from a game activity: it writes one real file next to a missing one, checks that the chooser
 * wraps an ACTION_SEND_MULTIPLE carrying content URIs, a read grant and text, then delivers a
 * result to the activity and reads the JSON that reaches Unity. The second test starts the chooser
 * once with a null intent and once with a text intent. It checks that the callback object gets
 * "failed" for the first and the chosen app's package name for the second.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The system share sheet: the intents it opens, the game activity's result to Unity, the chosen app. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareManagerTest {

    @Test
    public void imagesGoToTheShareSheetAndItsResultComesBackToUnity() throws Exception {
        // The activity is built but not set up; Init, SetCallback and Setup register it and the
        // Unity callback object before sharing.
        Activity game = Robolectric.buildActivity(MobaGameUnityActivity.class).get();
        File image = new File(game.getFilesDir(), "shot.png");
        // A file has to exist on disk to be shared; the second path in the list below does not.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        SocialShareManager.Init(game);
        SocialShareManager.SetCallback("Share");
        SocialShareManager.Setup();
        Map<String, Object> options = new HashMap<>();
        // Paths are split on ';'; the empty entry between the two separators and the missing file
        // are both left out, leaving one stream.
        options.put("ImagePaths", image.getPath() + ";;/no/such.png");
        SocialShareManager.ShareMultipleImage("", "Season 40", "Join me", options);

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // Shares start for a result with request code 37, which comes back in the JSON sent to
        // Unity.
        assertEquals(37, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Share Images", started.intent.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URI joins the FileProvider authority, the root path name and the file's canonical
        // path, so the expected text uses getCanonicalPath rather than getPath.
        assertEquals("[content://com.privotix.unityplugin.fileprovider/root" + image.getCanonicalPath() + "]", streams.toString());
        // Without the read grant the receiving app could not open the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));

        try (UnityMessages unity = new UnityMessages()) {
            // Delivering the result to the activity is what makes it send OnShareResult; the null
            // data arrives as an empty string in the JSON.
            shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null);
            JSONObject result = new JSONObject(unity.of("Share", "OnShareResult").get(0));
            assertEquals(37, result.getInt("requestCode"));
            assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
            assertEquals("", result.getString("data"));
        }
    }

    @Test
    public void theChooserCallbackGivesTheChosenAppOrFailed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (UnityMessages unity = new UnityMessages()) {
            // A null intent cannot be shared, so the callback gets "failed", the first entry in
            // the list checked below.
            SocialShareManager.StartChooserActivityWithCallback(activity, null, "Share", "Share", "OnChosen");
            SocialShareManager.StartChooserActivityWithCallback(activity, new Intent(Intent.ACTION_SEND).setType("text/plain"), "Share", "Share", "OnChosen");
            // Only the second call starts an activity, the chooser.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The chooser tells the sender which app the player picked.
            IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            // Sending an intent with the chosen component imitates the player picking an app; the
            // callback reports that component's package name.
            sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.chat", "com.example.chat.Share")), null, null);
            assertEquals("[failed, com.example.chat]", unity.await("Share", "OnChosen", 2, 2000).toString());
        }
    }
}
