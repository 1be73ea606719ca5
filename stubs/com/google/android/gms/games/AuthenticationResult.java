/*
 * Stand-in for Google Play Games' AuthenticationResult (play-services-games-v2, an AAR the build
 * cannot use).
 */
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
