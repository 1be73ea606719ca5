/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location). It does
 * the fusing with the platform's LocationManager: the last location is the newest last known fix
 * of the enabled providers, and updates come from every enabled provider but the passive one.
 * Results are completed through TaskCompletionSource. The stand-in checks no permission itself: an
 * exception that LocationManager throws fails the task, as a phone's throws SecurityException
 * without the location permission (Robolectric's LocationManager checks none).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location newest = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            }
            source.setResult(newest);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
                }
            }
            synchronized (mListeners) {
                mListeners.put(callback, listener);
            }
            source.setResult(null);
        } catch (RuntimeException e) {
            mLocationManager.removeUpdates(listener);
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (mListeners) {
            listener = mListeners.remove(callback);
        }
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
