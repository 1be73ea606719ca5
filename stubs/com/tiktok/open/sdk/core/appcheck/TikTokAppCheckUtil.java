/*
 * Stand-in for the TikTok Open SDK's app check (no registry here serves the SDK; the TikTok app is
 * another app, not rebuilt, and reaches no server here). The phone of the run has the TikTok app
 * when the system property tiktok.app is set; its value is how the app answers each request that
 * the game sends it (appAnswer): a user name authorises or shares as that user, "cancel" is the
 * player backing out, "error:<code>:<message>" an error the app reports.
 */
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;

public final class TikTokAppCheckUtil {
    public static final TikTokAppCheckUtil INSTANCE = new TikTokAppCheckUtil();

    private TikTokAppCheckUtil() {
    }

    public boolean isTikTokAppInstalled(Context context) {
        return !appAnswer().isEmpty();
    }

    public static String appAnswer() {
        return System.getProperty("tiktok.app", "");
    }
}
