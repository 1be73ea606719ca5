/*
 * Stand-in for the Facebook SDK's settings (an AAR no registry here serves; Facebook's servers
 * cannot be had): the app id the game configures.
 */
package com.facebook;

public final class FacebookSdk {
    private static String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
