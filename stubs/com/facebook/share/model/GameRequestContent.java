/*
 * Stand-in for the Facebook SDK's game request content (an AAR no registry here serves): the
 * message, title, data and recipients of a request to friends.
 */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    private final Bundle bundle;

    private GameRequestContent(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle toBundle() {
        return bundle;
    }

    public static final class Builder {
        private final Bundle bundle = new Bundle();

        public Builder setMessage(String message) {
            bundle.putString("message", message);
            return this;
        }

        public Builder setTitle(String title) {
            bundle.putString("title", title);
            return this;
        }

        public Builder setData(String data) {
            bundle.putString("data", data);
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            bundle.putStringArrayList("to", recipients != null ? new ArrayList<>(recipients) : null);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(bundle);
        }
    }
}
