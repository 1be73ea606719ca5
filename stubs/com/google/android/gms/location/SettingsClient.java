/*
 * Stand-in for Google Play services' SettingsClient (play-services-location). The check passes
 * when the device's location is on and a provider that can serve the requests is enabled: GPS or
 * network, and for a high-accuracy request GPS itself.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final LocationManager mLocationManager;

    SettingsClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean satisfied = mLocationManager.isLocationEnabled() && (gps || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && !gps) {
                satisfied = false;
            }
        }
        if (satisfied) {
            source.setResult(new LocationSettingsResponse());
        } else {
            source.setException(new IllegalStateException("Location settings are not satisfied"));
        }
        return source.getTask();
    }
}
