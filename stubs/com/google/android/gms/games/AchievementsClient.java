/*
 * Stand-in for Google Play Games' achievements client (play-services-games-v2, an AAR the build
 * cannot use): an unlock is written to the log as it would be sent; the screen is Play Games' own.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class AchievementsClient {
    public void unlock(String achievementId) {
        if (PlayGames.signedIn()) {
            Log.i("PlayGames", "unlock " + achievementId + " player=" + PlayGames.playerId());
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return PlayGames.forPlayer(PlayGames.screen("VIEW_ACHIEVEMENTS"));
    }
}
