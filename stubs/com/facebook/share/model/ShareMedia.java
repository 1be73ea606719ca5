/*
 * Stand-in for the Facebook SDK's shared medium (an AAR no registry here serves): a photo or a
 * video, by its URI.
 */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareMedia {
    abstract String kind();

    abstract Uri uri();
}
