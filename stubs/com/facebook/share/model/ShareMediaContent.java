/*
 * Stand-in for the Facebook SDK's media content (an AAR no registry here serves): photos and
 * videos, each handed on as "<kind>:<uri>" in the list "media".
 */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;

public final class ShareMediaContent extends ShareContent {
    private final ArrayList<String> media;

    private ShareMediaContent(ArrayList<String> media) {
        this.media = media;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("media", media);
        return bundle;
    }

    public static final class Builder {
        private final ArrayList<String> media = new ArrayList<>();

        public Builder addMedium(ShareMedia medium) {
            media.add(medium.kind() + ":" + medium.uri());
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(media);
        }
    }
}
