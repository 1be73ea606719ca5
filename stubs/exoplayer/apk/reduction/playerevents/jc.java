/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the player's media list; ei
 * implements it.
 */
package exoplayer.apk.reduction.playerevents;

public interface jc {
    /** Sets the one media item to play; a prepared player loads it at once. */
    void a(iv mediaItem);
}
