/*
 * Tests how DeeplinkPlugin takes the link from the activity's launch intent on refresh. It checks
 * the raw URL and the decoded URI, that the URI is cleared once read, and what a later intent with
 * data only, or an empty URL, changes.
 */
package com.privotix.unityplugin.deeplink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The deep link that opened the game: the intent's data and the link extra. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkPluginTest {

    @Test
    public void withoutInitTheTagComesFromUtileAndTheExtraWinsOverTheData() throws Exception {
        // Blanks the private static tag as if init had never run, so the plugin falls back to the
        // key the extra below is stored under.
        java.lang.reflect.Field tag = Deeplink.class.getDeclaredField("DEEP_LINK_TAG");
        tag.setAccessible(true);
        tag.set(null, "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?from=mail"))
                .putExtra("__DEEP_LINK_TAG_", "game://shop?item=a+b%26c");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();

        DeeplinkPlugin.OnRefresh(activity);
        assertEquals("game://shop?item=a+b%26c", DeeplinkPlugin.GetDeepLinkUrl());
        // The URI form is decoded: + becomes a space and %26 becomes &.
        assertEquals("game://shop?item=a b&c", DeeplinkPlugin.GetDeepLinkURI());
        // A second read gives an empty string, because reading the URI consumes it.
        assertEquals("", DeeplinkPlugin.GetDeepLinkURI());

        // A link with data only sets the URL; an empty one keeps it.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?from=push")));
        DeeplinkPlugin.OnRefresh(activity);
        DeeplinkPlugin.SetDeepLinkUrl("");
        assertEquals("game://open?from=push", DeeplinkPlugin.GetDeepLinkUrl());
        // The newer intent has no link extra, so the URI stays empty even though the URL moved on
        // to the intent's data.
        assertEquals("", DeeplinkPlugin.GetDeepLinkURI());
    }
}
