/*
 * Stand-in for the Facebook SDK's link content (an AAR no registry here serves): a link and a
 * quote.
 */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * Turns a link and a quote into the dialog's bundle: "link" is always set, as the text "null" when
 * no url was given, and "quote" only when set.
 */
public final class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;
    private final String quote;

    private ShareLinkContent(Builder b) {
        contentUrl = b.contentUrl;
        quote = b.quote;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("link", String.valueOf(contentUrl));
        if (quote != null) {
            bundle.putString("quote", quote);
        }
        return bundle;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String quote;

        public Builder setContentUrl(Uri url) {
            contentUrl = url;
            return this;
        }

        public Builder setQuote(String text) {
            quote = text;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
