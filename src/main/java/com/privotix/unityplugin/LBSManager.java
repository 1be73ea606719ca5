/*
 * Finds the device's location and reports it to a Unity object as a "latitude|longitude" string.
 * SetLBSManager must run first, because LBSUtil.sendMessage silently drops results while the
 * object or method name is empty. GetLocation picks an enabled provider and tries the last known
 * fix. Failing that, RegisterLocationListener registers a one-shot listener on the main thread
 * and, from a worker thread, may start a second source: HwLocationHelper through reflection, or
 * GoogleLocationUtil after a reachability check. The static _bGetLocation flag is shared by the
 * last-known path, the listener and the fallback decision, so this class sends at most one result
 * per GetLocation call.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class LBSManager {
    private static String TAG = "LBSManager";

    private static LocationManager m_LocationManager;
    private static LocationListener m_LocationListener;

    /**
     * The empty defaults make LBSUtil.sendMessage return early, so any result produced before
     * SetLBSManager is lost.
     */
    private static String UnityGameObjectName = "";
    private static String UnityFunctionName = "";
    private static Activity mActivity;
    /**
     * Chooses which second source RegisterLocationListener starts: true means HwLocationHelper,
     * false (the default) means GoogleLocationUtil after a reachability check.
     */
    private static boolean isChannelHuaweiAG;

    /**
     * Set by GetLocation and read later by the listener registration posted to the main thread, so
     * it must be assigned before RegisterLocationListener runs.
     */
    private static String provider;

    private static List<String> listProvider;

    public static boolean _bGetLastKnownLocation = true;
    /**
     * Reset to false at the start of every GetLocation and set true once a result has been sent;
     * the listener checks it so a second fix is not sent again, and the worker thread checks it
     * before starting a second source.
     */
    public static boolean _bGetLocation;

    public static void SetDebug(boolean debug) {
        LBSUtil.SetDebug(debug);
    }

    /**
     * The same names are handed to GoogleLocationUtil so that source can report to the same Unity
     * object without going through this class.
     */
    public static void SetLBSManager (String itemName, String returnFunction) {
        UnityGameObjectName = itemName;
        UnityFunctionName = returnFunction;
        GoogleLocationUtil.setGoogleLocation(itemName, returnFunction);
    }

    public static void SetChannelHuaweiAG(boolean b) {
        isChannelHuaweiAG = b;
    }

    /**
     * The activity must be non-null, because its application context supplies the LocationManager
     * and it is kept for the second source. The network provider is preferred over GPS; for
     * example, with both enabled, network is used.
     */
    public static void GetLocation(Activity activity, boolean flag) {
        mActivity = activity;
        _bGetLocation = false;
        _bGetLastKnownLocation = flag;
        m_LocationManager = getLocationManager(activity.getApplicationContext());
        listProvider = m_LocationManager.getProviders(true);

        // Two different failure strings are sent: an empty string when no provider is enabled at
        // all, and "NoProvider" when providers are enabled but none of them is network or GPS.
        if (listProvider.size() == 0) {
            LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, "");
            return;
        }

        String s;
        if (listProvider.contains(LocationManager.NETWORK_PROVIDER)) {
            s = LocationManager.NETWORK_PROVIDER;
        } else if (listProvider.contains(LocationManager.GPS_PROVIDER)) {
            s = LocationManager.GPS_PROVIDER;
        } else {
            LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
            return;
        }

        provider = s;
        if (s != null) {
            if (LBSUtil.isDebug()) {
                LBSUtil.LogWarn(TAG, "GetLocation, provider: " + provider);
            }

            String position;

            // The listener path is reached when the flag is false or when the provider has no
            // cached fix.
            boolean getLastKnownLocation = _bGetLastKnownLocation;
            position = "";
            if (getLastKnownLocation) {
                Location location = m_LocationManager.getLastKnownLocation(s);

                if (location != null) {
                    // For example, latitude 31.2 and longitude 121.5 produce "31.2|121.5"; the
                    // listener builds the same format.
                    position = location.getLatitude() + "|" + location.getLongitude();

                    if (LBSUtil.isDebug()) {
                        LBSUtil.LogWarn(TAG, "GetLocation, Location Result : " + position);
                    }

                    if (!_bGetLocation) {
                        LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, position);
                        _bGetLocation = true;
                    }
                    return;
                }
            }
        }

        // 没有拿到最后已知的定位时, 再注册回调
        RegisterLocationListener();
    }

    /**
     * Does its work from a new thread and returns at once, so GetLocation never blocks. The
     * framework listener and the second source can both be started and run at the same time.
     */
    private static void RegisterLocationListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Posting to the main looper registers the listener on a thread that has a Looper,
                // and callbacks are delivered there.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_LocationListener = new LocationListener() {
                                @Override
                                public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
                                    if (LBSUtil.isDebug()) {
                                        LBSUtil.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onStatusChanged: arg0 :" + arg0 + ",arg1 :" + arg1 + ",arg2 :" + arg2);
                                    }
                                }

                                @Override
                                public void onProviderEnabled(String arg0) {
                                    if (LBSUtil.isDebug()) {
                                        LBSUtil.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onProviderEnabled :" + arg0);
                                    }
                                }


                                @Override
                                public void onProviderDisabled(String arg0) {
                                    if (LBSUtil.isDebug()) {
                                        LBSUtil.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onProviderDisabled :" + arg0);
                                    }
                                }


                                @Override
                                public void onLocationChanged(Location location) {
                                    if (LBSUtil.isDebug()) {
                                        LBSUtil.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onLocationChanged : latitude = " + location.getLatitude() + "  longitude = " + location.getLongitude());
                                    }

                                    // A null location yields an empty string rather than
                                    // coordinates.
                                    String result = location != null ? location.getLatitude() + "|" + location.getLongitude() : "";

                                    if (!_bGetLocation) {
                                        LBSUtil.sendMessage(UnityGameObjectName, UnityFunctionName, result);
                                        _bGetLocation = true;
                                    }

                                    // The listener removes itself after the first fix whether or
                                    // not it sent anything, so it never reports more than once.
                                    if (m_LocationManager != null) {
                                        m_LocationManager.removeUpdates(this);
                                    }
                                }
                            };

                            // Asks for updates at most every 2000 ms and only after 5 m of
                            // movement. Failures such as a missing permission are caught, and they
                            // are logged only in debug mode.
                            m_LocationManager.requestLocationUpdates(provider, 2000, 5, m_LocationListener);
                        } catch (Exception exception) {
                            if (LBSUtil.isDebug()) {
                                LBSUtil.LogWarn(TAG, "RegiestLocationListenner,requestLocationUpdates, Exception :  " + exception);
                            }
                        }
                    }
                });

                // This runs right after posting and does not wait for the listener, so the second
                // source normally starts whenever no earlier result has been sent.
                if (!_bGetLocation && mActivity != null) {
                    if (isChannelHuaweiAG) {
                        startHuaweiLocation();
                    }
                    else {
                        final String baseAddress_Google = "https://play.google.com";
                        // 4500 ms is exactly the checker's cap, so the full budget is used.
                        InetAddressChecker inetAddressChecker_Google = new InetAddressChecker(mActivity,baseAddress_Google, 4500);
                        inetAddressChecker_Google.SetJavaCallback( new InetAddressChecker.InetAddressCheckerCallback() {
                            @Override
                            public void onNotify(boolean Reachable) {
                                // When the address is unreachable nothing is started and no
                                // message is sent from this path.
                                if (Reachable) {
                                    GoogleLocationUtil.getInstance().requestLocation(mActivity);
                                }
                            }
                        });
                        inetAddressChecker_Google.check();
                    }

                }
            }
        }).start();

    }

    private static LocationManager getLocationManager(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }

    /**
     * Reflection lets this class run when HwLocationHelper is absent. Its static
     * startLocationUpdate receives the activity and the Unity names and reports by itself. Every
     * failure is only printed or logged, and Unity receives no message.
     */
    private static void startHuaweiLocation() {
        try {
            Class<?> loHelperClass = Class.forName("com.privotix.unityplugin.HwLocationHelper");
            Method startLocationUpdateMethod = loHelperClass.getMethod(
                    "startLocationUpdate", Activity.class, String.class, String.class);
            startLocationUpdateMethod.invoke(null, mActivity, UnityGameObjectName, UnityFunctionName);

        } catch(ClassNotFoundException e) {
            e.printStackTrace();
            if (LBSUtil.isDebug()) {
                LBSUtil.LogWarn(TAG, "com.privotix.unityplugin.HwLocationHelper class no found, Exception :  " + e);
            }
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
            if (LBSUtil.isDebug()) {
                LBSUtil.LogWarn(TAG, "com.privotix.unityplugin.HwLocationHelper method no found, Exception :  " + e);
            }
        } catch(SecurityException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
