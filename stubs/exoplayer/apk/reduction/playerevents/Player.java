/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction, which no registry serves): the
 * player's listener, through which ei reports state, size, error and playing changes on the
 * application looper. PlayerEventDispatcher implements it.
 */
package exoplayer.apk.reduction.playerevents;

public interface Player {

    interface Listener {
        /** 1 idle, 2 buffering, 3 ready, 4 ended. */
        default void onPlaybackStateChanged(int state) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }
    }
}
