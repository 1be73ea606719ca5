/*
 * Stand-in for the Facebook SDK's shared photo (an AAR no registry here serves).
 */
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto extends ShareMedia {
    private final Uri imageUrl;

    private SharePhoto(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    String kind() {
        return "photo";
    }

    @Override
    Uri uri() {
        return imageUrl;
    }

    public static final class Builder {
        private Uri imageUrl;

        public Builder setImageUrl(Uri url) {
            imageUrl = url;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(imageUrl);
        }
    }
}
