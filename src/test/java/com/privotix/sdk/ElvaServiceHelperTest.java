/*
 * The first test runs init with a JSON config and waits for Unity's OnInitSuccess. It then opens
 * the support window with a welcome message holding two links, and reads back the player info from
 * the AIHelp log tag, the window title and the clickable spans. Clicking the invite link sends the
 * URL to Unity and closes the window, while clicking the FAQ link starts a VIEW intent. The second
 * test gives one config without an app id and one that is not JSON, and expects neither a message
 * nor a log line.
 */
package com.privotix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotix.unityplugin.UnityMessages;

import net.aihelp.init.AIHelpSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** AIHelp support for Unity: init to OnInitSuccess, the player's info, the support window and its links. */
@RunWith(RobolectricTestRunner.class)
public class ElvaServiceHelperTest {

    /**
     * Walks the view tree depth first and adds each ClickableSpan of every TextView with styled
     * text, in child order. found therefore lists links in the order they appear.
     */
    private static void links(View view, List<ClickableSpan> found) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                found.add(span);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                links(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void initTellsUnityAndTheWindowShowsThePlayersWelcomeWithItsLinks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (UnityMessages unity = new UnityMessages()) {
            // gameObjectName names the Unity object that receives the callbacks.
            ElvaServiceHelper.init(activity, "{\"domain2\":\"help.example\",\"appid_android\":\"app_1\",\"gameObjectName\":\"Help\",\"userId\":\"u7\"}");
            // Waits up to 2000 ms for one message, whose argument is the JSON with isSuccess true.
            assertEquals("[{\"isSuccess\":true}]", unity.await("Help", "OnInitSuccess", 1, 2000).toString());

            HashMap<String, Object> messages = new HashMap<>();
            messages.put("anotherWelcomeText", "E1");
            messages.put("WelcomeMessage", "Hi! Invite: https://aihelp/appinvites?c=9 FAQ: https://help.example/faq");
            // Set before the window opens so the avatar URL goes into the player info.
            ElvaServiceHelper.setAvatarUrl("https://cdn.example/a.png");
            ElvaServiceHelper.showElvaChatServiceOPFrom2dx("app_1", "Ann", "u7", "en", 12, "", messages);
            // Runs the work posted to the main looper so that the window shows and the log lines
            // are written.
            ShadowLooper.idleMainLooper();
            // Index 1 is the second line logged under AIHelp. The JSON there escapes slashes,
            // hence the backslashes in the avatar check.
            String user = ShadowLog.getLogsForTag("AIHelp").get(1).msg;
            assertTrue(user, user.contains("\"userName\":\"Ann\"") && user.contains("\"serverId\":\"12\"") && user.contains("\"avatarUrl\":\"https:\\/\\/cdn.example\\/a.png\""));

            AlertDialog window = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(AIHelpSupport.isAIHelpShowing());
            // The title is built from the anotherWelcomeText value and the language.
            assertEquals("AIHelp E1 (en)", shadowOf(window).getTitle().toString());
            List<ClickableSpan> found = new ArrayList<>();
            links(window.getWindow().getDecorView(), found);
            assertEquals(2, found.size());
            // Clicks the FAQ link first, then the invite link.
            found.get(1).onClick(null);
            found.get(0).onClick(null);
            assertEquals("[https://aihelp/appinvites?c=9]", unity.await("Help", "OnAsyncURLClickEventReceived", 1, 2000).toString());
            // The window is closed after the invite click.
            assertFalse(AIHelpSupport.isAIHelpShowing());
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " https://help.example/faq", opened.getAction() + " " + opened.getDataString());
        }
    }

    @Test
    public void initWithoutTheAppIdOrWithBadJsonLeavesTheSdkAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (UnityMessages unity = new UnityMessages()) {
            // This config lacks the appid_android field.
            ElvaServiceHelper.init(activity, "{\"domain2\":\"help.example\",\"gameObjectName\":\"Help\"}");
            // This config is not JSON at all.
            ElvaServiceHelper.init(activity, "domain2=help.example");
            ShadowLooper.idleMainLooper();
            assertTrue(unity.of("Help", "OnInitSuccess").isEmpty());
            // No AIHelp log lines either, so neither config got past init's checks.
            assertTrue(ShadowLog.getLogsForTag("AIHelp").isEmpty());
        }
    }
}
