/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the presentation time of a
 * stopped player's empty text output (0); EXOPlayer.stop reads it.
 */
package exoplayer.apk.reduction.playerevents;

public final class bd {
    public static final long c = 0L;

    private bd() {
    }
}
