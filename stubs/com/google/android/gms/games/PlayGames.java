/*
 * Stand-in for Google Play Games' client factory (play-services-games-v2, an AAR the build cannot
 * use): the clients of the phone's Google account (common/GoogleAccount). Play Games signs the
 * player in with that account once the SDK is initialised; without an account, for a player who
 * closes the account sheet ("cancel"), or before initialize, the player is not signed in and the
 * calls that need a player fail with SIGN_IN_REQUIRED.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GoogleAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayGames {
    private PlayGames() {
    }

    static boolean signedIn() {
        String email = GoogleAccount.email();
        return PlayGamesSdk.isInitialized() && !email.isEmpty() && !email.equals("cancel");
    }

    /** The player id, derived from the account: the same on every run. */
    static String playerId() {
        return String.format("g%020d", Math.abs((long) GoogleAccount.email().hashCode() * 1000003L));
    }

    static <T> Task<T> forPlayer(T result) {
        return signedIn() ? Tasks.forResult(result) : Tasks.forException(new IllegalStateException("4: SIGN_IN_REQUIRED"));
    }

    static Intent screen(String action) {
        return new Intent("com.google.android.gms.games." + action).setPackage("com.google.android.gms");
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
