/*
 * Stand-in for Google Play Games' players client (play-services-games-v2, an AAR the build cannot
 * use): the signed-in player's id.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public final class PlayersClient {
    public Task<String> getCurrentPlayerId() {
        return PlayGames.forPlayer(PlayGames.playerId());
    }
}
