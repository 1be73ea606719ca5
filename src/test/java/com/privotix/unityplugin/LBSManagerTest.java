/*
 * Tests LBSManager and GoogleLocationUtil against Robolectric's shadow LocationManager, whose
 * simulated fixes and provider switches feed both sources. setUp clears GoogleLocationUtil's
 * static client, request and instance by reflection, so each test builds them again. It also turns
 * SetChannelHuaweiAG off and sends results to the Unity receiver "LBS", method "OnLocation". A fix
 * reaches Unity as "latitude|longitude"; the tests expect "NoProvider" or an empty string when no
 * fix can be had.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

/**
 * Location for Unity: the platform's LocationManager first, then Google's fused provider (the
 * stand-in over LocationManager) once play.google.com answers; that name points at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LBSManagerTest {
    private Activity activity;
    /**
     * Shadow of the activity's LocationManager; the fixes and provider states set through it are
     * what the code under test sees.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        for (String field : Arrays.asList("fusedLocationClient", "mLocationRequest", "instance")) {
            java.lang.reflect.Field f = GoogleLocationUtil.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        LBSManager.SetChannelHuaweiAG(false);
        LBSManager.SetLBSManager("LBS", "OnLocation");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aKnownFixIsSentAsLatitudeBarLongitudeByEitherSource() throws Exception {
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.85, 2.35));
        try (UnityMessages unity = new UnityMessages()) {
            // Static flags that the Google source reads when it requests; with these values it
            // answers with the known GPS fix.
            LBSManager._bGetLocation = false;
            LBSManager._bGetLastKnownLocation = true;
            GoogleLocationUtil.getInstance().requestLocation(activity);
            assertEquals("48.85|2.35", unity.await("LBS", "OnLocation", 2000));

            LBSManager.GetLocation(activity, true);
            // Both sources report the same simulated fix, so two identical messages build up.
            assertEquals(Arrays.asList("48.85|2.35", "48.85|2.35"), unity.of("LBS", "OnLocation"));
        }
    }

    @Test
    public void withoutEnabledProvidersItSendsEmptyOrNoProvider() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // GPS off while location stays on gives "NoProvider"; location off entirely gives an
            // empty string, in that order in the expected list.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            LBSManager.GetLocation(activity, true);
            locations.setLocationEnabled(false);
            LBSManager.GetLocation(activity, true);

            assertEquals(Arrays.asList("NoProvider", ""), unity.of("LBS", "OnLocation"));
        }
    }

    @Test
    public void withoutAFixTheFirstNewFixIsSentOnceAndTheGoogleSourceStartsAfterTheProbe() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        try (UnityMessages unity = new UnityMessages()) {
            // Called with false and no fix known; the test name expects only the first new fix to
            // be sent.
            LBSManager.GetLocation(activity, false);
            // The probe reached play.google.com (here), so Google's source started; its
            // high-accuracy settings check fails without GPS.
            assertEquals("NoProvider", unity.await("LBS", "OnLocation", 8000));

            locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5));
            locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 3.5, 4.5));
            // Asks for three messages within 500 ms but expects two, so the second simulated fix
            // must not be sent.
            assertEquals(Arrays.asList("NoProvider", "1.5|2.5"), unity.await("LBS", "OnLocation", 3, 500));
        }
    }
}
