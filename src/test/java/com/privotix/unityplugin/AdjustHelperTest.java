/*
 * Checks, through log lines captured by ShadowLog, that AdjustHelper passes on the deep link set
 * in DeeplinkPlugin. It also checks that an INSTALL_REFERRER broadcast to the app reaches the code
 * that logs under the Adjust and GoogleConversionReporter tags.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.privotix.unityplugin.deeplink.DeeplinkPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Attribution: the opened deep link and the store's install referrer reach Adjust (and Google's tracker). */
@RunWith(RobolectricTestRunner.class)
public class AdjustHelperTest {

    /**
     * Joins every message logged under the tag, one per line, so a test can compare the full log
     * text.
     */
    private static String messages(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void theOpenedDeepLinkIsHandedToAdjust() {
        DeeplinkPlugin.SetDeepLinkUrl("game://shop?item=7");
        AdjustHelper.AppWillOpenUrl();
        assertEquals("deeplink game://shop?item=7\n", messages("Adjust"));
    }

    @Test
    public void theManifestsReferrerReceiverHandsTheReferrerToBothTrackers() {
        // setPackage makes the broadcast go only to this app's own receivers for the action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=mail&utm_campaign=s40"));
        // Broadcast delivery is posted to the main looper and happens only when the looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals("referrer utm_source=mail&utm_campaign=s40\n", messages("Adjust"));
        // contains rather than equals, since this tag may log other lines as well.
        assertTrue(messages("GoogleConversionReporter").contains("install referrer utm_source=mail&utm_campaign=s40"));
    }
}
