/*
 * Stand-in for the Adjust SDK's deep-link holder (an AAR no registry here serves): the opened link.
 */
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    private final Uri url;

    public AdjustDeeplink(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
