/*
 * Stand-in for Google Play Games' leaderboards client (play-services-games-v2, an AAR the build
 * cannot use): a score is written to the log as it would be submitted; the screens are Play
 * Games' own (an intent to com.google.android.gms).
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class LeaderboardsClient {
    public void submitScore(String leaderboardId, long score) {
        if (PlayGames.signedIn()) {
            Log.i("PlayGames", "submitScore " + leaderboardId + " " + score + " player=" + PlayGames.playerId());
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.forPlayer(PlayGames.screen("VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return PlayGames.forPlayer(PlayGames.screen("VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }
}
