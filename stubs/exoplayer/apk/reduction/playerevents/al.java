/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the empty list a stopped
 * player's text output holds; EXOPlayer.stop reads it.
 */
package exoplayer.apk.reduction.playerevents;

import java.util.Collections;
import java.util.List;

public final class al {
    public static final List<Object> b = Collections.emptyList();

    private al() {
    }
}
