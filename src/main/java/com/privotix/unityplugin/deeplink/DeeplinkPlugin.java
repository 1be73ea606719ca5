/*
 * Capitalized static entry points that forward each call unchanged to Deeplink and share its
 * state; Init should come before OnRefresh.
 */
package com.privotix.unityplugin.deeplink;

import android.app.Activity;

public class DeeplinkPlugin {
    public static void Init(String tag, boolean debug) {
        Deeplink.init(tag, debug);
    }

    public static void SetDeepLinkUrl(String url) {
        Deeplink.setDeepLinkUrl(url);
    }

    public static String GetDeepLinkUrl() {
        return Deeplink.getDeepLinkUrl();
    }

    public static String GetDeepLinkURI() {
        return Deeplink.getDeepLinkURI();
    }

    public static void OnRefresh(Activity activity) {
        Deeplink.onRefresh(activity);
    }
}
