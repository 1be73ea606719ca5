/*
 * Gets one location fix from the Fused Location Provider and reports it to a Unity object through
 * LBSUtil.sendMessage. setGoogleLocation chooses the receiving object and method. requestLocation
 * lazily builds a high-accuracy request, which also starts a settings check, and lazily obtains
 * the client. It then either reads the last known location or starts live updates. The first
 * coordinates reported are sent as "lat|lng", and the shared LBSManager._bGetLocation flag stops
 * any further sends. Failures send "NoProvider". The client, the request and the message target
 * are static. The callback is an instance field, so updates must be requested and stopped through
 * the same instance, normally the one returned by getInstance.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleLocationUtil {

    private static String TAG = "GoogleLocationUtil";

    /**
     * Empty until setGoogleLocation is called, so messages sent before that go to an empty object
     * and method name.
     */
    private static String UnityGameObjectName = "";
    private static String UnityFunctionName = "";

    private static FusedLocationProviderClient fusedLocationClient;
    private static LocationRequest mLocationRequest;
    /**
     * The single instance whose locationCallback is registered and later removed;
     * removeLocationUpdates matches by callback object.
     */
    private static GoogleLocationUtil instance = null;

    public static GoogleLocationUtil getInstance(){
        if(instance == null){
            instance = new GoogleLocationUtil();
        }
        return instance;
    }

    /**
     * Handles update batches. Only the first coordinates across all paths are sent, and updates
     * are removed after any non-null batch, so this acts as a one-shot request.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                if(LBSUtil.isDebug()) {
                    LBSUtil.LogWarn(TAG, "locationListener ,onLocationChanged ,Google location is: latitude = "
                            + location.getLatitude() + ",longitude = "
                            + location.getLongitude());
                }
                String locationResultStr = "";
                if (location != null) {
                    // For latitude 48.85 and longitude 2.35, this produces the message
                    // "48.85|2.35".
                    locationResultStr = location.getLatitude() + "|" + location.getLongitude();
                }

                // The flag is shared with the last-known-location path, so whichever path reports
                // first wins. It is set to true after sending and is not reset anywhere in this
                // file.
                if(!LBSManager._bGetLocation)
                {
                    LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, locationResultStr);
                    LBSManager._bGetLocation = true;
                }

            }
            stopUpdate();
        }
    };

    public static void setGoogleLocation(String gameObject, String functionName){
        UnityGameObjectName = gameObject;
        UnityFunctionName = functionName;
    }

    private void createLocationRequest(final Activity activity) {
        // The request is stored statically and built only once. Later calls to requestLocation
        // reuse these settings and do not repeat the settings check.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        // The settings check runs asynchronously and does not block startLocationUpdate. Its
        // failure reports "NoProvider" even if a location is delivered later.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if(LBSUtil.isDebug()) {
                    LBSUtil.LogWarn(TAG, "OnSuccessListener");
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(LBSUtil.isDebug()) {
                    LBSUtil.LogWarn(TAG, "OnFailureListener");
                }
                LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
            }
        });
    }

    private void startLocationUpdate(final Activity activity) {
        // When _bGetLastKnownLocation is set, only the cached fix is read and no live updates are
        // requested. A null cached location falls back to live updates.
        if(LBSManager._bGetLastKnownLocation) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                if(LBSUtil.isDebug()) {
                                    LBSUtil.LogWarn(TAG, "startLocationUpdate ,the Last Google location is: latitude = "
                                            + location.getLatitude() + ",longitude = "
                                            + location.getLongitude());
                                }
                                String locationResultStr = location.getLatitude() + "|" + location.getLongitude();

                                if(!LBSManager._bGetLocation)
                                {
                                    LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, locationResultStr);
                                    LBSManager._bGetLocation = true;
                                }
                            } else {
                                requestLocationUpdate();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if(LBSUtil.isDebug()) {
                                LBSUtil.LogWarn(TAG, "startLocationUpdate ,Get Last Google location Failed, e:" + e.toString());
                            }
                            // Failure of the cached read sends "NoProvider" without checking or
                            // setting _bGetLocation.
                            LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
                        }
                    });
        } else {
            requestLocationUpdate();
        }
    }

    private void requestLocationUpdate(){
        if(fusedLocationClient != null){
            // Callbacks arrive on the main looper, so onLocationResult runs on the UI thread. The
            // request must already exist, which requestLocation guarantees by creating it first.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback,
                    Looper.getMainLooper());
        }
    }

    public void requestLocation(final Activity activity) {
        try {
            // The request is created before the client because requestLocationUpdate passes
            // mLocationRequest straight to the client.
            if(mLocationRequest == null){
                createLocationRequest(activity);
            }
            // 获取FusedLocationProviderClient 的实例
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            }
            startLocationUpdate(activity);
        } catch (Exception e) {
            if(LBSUtil.isDebug()) {
                LBSUtil.LogWarn(TAG, "requestLocation,Exception : " + e);
            }
            LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
        }
    }

    /**
     * Does nothing if requestLocation has never created the client.
     */
    public void stopUpdate(){
        if(fusedLocationClient != null){
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
}
