/*
 * Translates player callbacks into calls on a shared list of PlayerStateListener objects, sending
 * each event to every listener in list order. Playback-state changes become load-state reports,
 * plus a one-time state report on the first ready. Playing toggles, errors and video size changes
 * are forwarded as numeric codes or dimensions.
 */
package exoplayer.apk.reduction.playerevents

import android.util.Log
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import java.util.concurrent.CopyOnWriteArrayList

class PlayerEventDispatcher(listeners: CopyOnWriteArrayList<PlayerStateListener>) : Player.Listener {

    /**
     * Typed as a read-only List but backed by the CopyOnWriteArrayList passed in, so each loop
     * here walks a snapshot and is not disturbed by listeners being added or removed elsewhere.
     */
    @JvmField
    val listeners: List<PlayerStateListener> = listeners

    // The prepared state is reported only the first time the player becomes ready
    @JvmField
    var firstLoadPending = true

    override fun onPlaybackStateChanged(state: Int) {
        // Any state not listed below, such as 1, produces no callback at all.
        when (state) {
            2 -> // buffering
                for (listener in listeners) {
                    listener.onLoadStateChanged(2)
                }
            3 -> { // ready
                if (firstLoadPending) {
                    for (listener in listeners) {
                        listener.onPlayerStateChanged(1, 0, null)
                    }
                    // Cleared after the loop, so on the first ready listeners get
                    // onPlayerStateChanged(1) before onLoadStateChanged(1), and on later readies
                    // only the latter.
                    firstLoadPending = false
                }
                for (listener in listeners) {
                    listener.onLoadStateChanged(1)
                }
            }
            4 -> // ended
                for (listener in listeners) {
                    listener.onPlayerStateChanged(4, 0, null)
                }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        for (listener in listeners) {
            listener.onVideoSizeChanged(videoSize.width, videoSize.height)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e(
            TAG,
            "onPlayerError: " + error.errorCode + ", " + error.message
        )
        for (listener in listeners) {
            // The player's error code is passed as the second argument and its message, which may
            // be null, as the third.
            listener.onPlayerStateChanged(5, error.errorCode, error.message)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            for (listener in listeners) {
                listener.onPlayerStateChanged(2, 0, null)
            }
        } else {
            for (listener in listeners) {
                listener.onPlayerStateChanged(3, 0, null)
            }
        }
    }

    companion object {
        private val TAG = "MediaPlayerEventListene"
    }
}
