/*
 * Stand-in for Glide's RequestManager (an AAR): starts a request for a decoded bitmap.
 */
package com.bumptech.glide;

import android.content.Context;

public final class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder asBitmap() {
        return new RequestBuilder(context);
    }
}
