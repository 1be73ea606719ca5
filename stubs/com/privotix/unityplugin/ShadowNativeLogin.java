/*
 * Stand-in for the receiving end of the login screen's native callbacks, the native login library
 * (libnativelogin, absent here): a Robolectric shadow, registered in robolectric.properties for
 * the tests and the start, that prints each callback on one line, "nativelogin <callback> [...]".
 * NativeLogin's other natives stay native: without the library they fail as before.
 */
package com.privotix.unityplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeLogin.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowNativeLogin {

    @Implementation
    protected static void nativeOnZoneSelected(int index, int zoneId, boolean recommend) {
        System.out.println("nativelogin nativeOnZoneSelected " + index + " " + zoneId + " " + recommend);
    }

    @Implementation
    protected static void nativeOnCustomerServiceClick() {
        System.out.println("nativelogin nativeOnCustomerServiceClick");
    }

    @Implementation
    protected static void nativeOnNetworkProblemUrlOpen() {
        System.out.println("nativelogin nativeOnNetworkProblemUrlOpen");
    }
}
