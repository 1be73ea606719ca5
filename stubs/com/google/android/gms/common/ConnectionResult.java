/*
 * Stand-in for Google Play services' ConnectionResult (play-services-basement, an AAR the build
 * cannot use): the availability codes.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
