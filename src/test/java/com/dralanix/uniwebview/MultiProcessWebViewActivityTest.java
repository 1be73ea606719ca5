/*
 * Tests MultiProcessWebViewActivity and UniWebViewUtil. The activity reads its page from the "url"
 * extra, sets its orientation from tokens in that URL and loads the rest in a UniWebViewDialog.
 * The page's UnityNative object can start a browser activity or finish the host. The util tests
 * send Unity messages through UnityPlayer.currentActivity and turn files into content URIs.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotix.unityplugin.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A web page in its own activity (and process): the URL's tokens set the orientation, the page
 * loads in the plugin's dialog, its JavaScript object UnityNative opens links outside and closes
 * the activity; UniWebViewUtil's messages reach Unity and files become content URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessWebViewActivityTest {
    @Test
    public void thePageLoadsInTheOrientationItAsksForAndItsCloseEndsTheActivity() {
        // The "UVPortraitH5=true" token and its "|" separator are removed from the loaded URL,
        // leaving "?lang=en".
        ActivityController<MultiProcessWebViewActivity> controller = Robolectric.buildActivity(MultiProcessWebViewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:9/h5?UVPortraitH5=true|lang=en")).setup();
        MultiProcessWebViewActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The dialog the activity showed during setup is the latest dialog.
        UniWebViewDialog dialog = (UniWebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = find(dialog.getWindow().getDecorView());
        assertEquals("http://127.0.0.1:9/h5?lang=en", shadowOf(web).getLastLoadedUrl());
        UniJavascriptInterface js = (UniJavascriptInterface) shadowOf(web).getJavascriptInterface("UnityNative");

        js.OpenWeb("https://example.org/news");
        // OpenWeb starts an activity whose data is the given link.
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());

        js.OnClose();
        // The close is only seen after the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity dismisses its dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aUrlWithoutTokensOpensInLandscape() {
        MultiProcessWebViewActivity activity = Robolectric.buildActivity(MultiProcessWebViewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:9/h5")).setup().get();

        // With no orientation token in the URL, the page opens in sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void noUrlEndsTheActivity() {
        // Without a "url" extra, the activity is already finishing once setup completes.
        assertTrue(Robolectric.buildActivity(MultiProcessWebViewActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void utilSendsToUnityAndGivesFilesAsContentUris() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set for the sends below and reset in the finally block, so later tests start with no
        // current activity.
        UnityPlayer.currentActivity = activity;
        String printed;
        try {
            printed = UnityMessages.printed(() -> {
                UniWebViewUtil.sendMessage("Web", "OnMessage", "hi");
                // An empty object name is dropped, so only one line is printed.
                UniWebViewUtil.sendMessage("", "OnMessage", "dropped");
            });
        } finally {
            UnityPlayer.currentActivity = null;
        }
        assertEquals("UnitySendMessage Web OnMessage hi\n", printed);
        // The URI is the provider authority, then "/root", then the file's absolute path.
        assertEquals("content://com.privotix.unityplugin.fileprovider/root" + new File(activity.getFilesDir(), "shot.png").getAbsolutePath(),
                UniWebViewUtil.GetFileUri(activity, new File(activity.getFilesDir(), "shot.png")).toString());
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
