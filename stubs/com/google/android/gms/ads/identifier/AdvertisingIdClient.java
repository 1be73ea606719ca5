/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier, an AAR
 * that the build cannot use). It answers as a device without Google Play services does: there is
 * no advertising id, so getAdvertisingIdInfo throws.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available");
    }

    public static final class Info {
        private final String mId;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
