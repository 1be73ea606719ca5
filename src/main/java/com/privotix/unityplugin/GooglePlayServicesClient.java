/*
 * Reads the Google Play advertising id through Play services' AdvertisingIdClient. The lookup
 * blocks, so it must run off the main thread; any failure (no Play services, no id, a call from
 * the main thread) is thrown to the caller, which falls back to AndroidUtile.getGPSAdId.
 */
package com.privotix.unityplugin;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GooglePlayServicesClient {

    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new GooglePlayServicesInfo(info.getId());
    }

    public static final class GooglePlayServicesInfo {
        private final String gpsAdid;

        GooglePlayServicesInfo(String gpsAdid) {
            this.gpsAdid = gpsAdid;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }
    }
}
