/*
 * Stand-in for Google Play Games' sign-in client (play-services-games-v2, an AAR the build cannot
 * use): whether the phone's account is signed in, and codes for the game's server.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn()));
    }

    /** A one-time code for the game's server, issued for its web client id. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return PlayGames.forPlayer("4/0" + UUID.randomUUID().toString().replace("-", ""));
    }
}
