/*
 * Replaces VideoView's behaviour under Robolectric so that a clip's position advances with
 * SystemClock uptime while it plays. When the clip's length has run, a handler on the main looper
 * fires completion. setVideoURI reads that length in milliseconds from the file's MP4 movie
 * header, and start records the start time and schedules completion for the remaining time. pause,
 * stop and seek fold the elapsed time into base and cancel the pending completion through halt.
 * Completion resets the position to zero, stops playback and calls the registered completion
 * listener.
 */
package com.privotix.unityplugin;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.VideoView;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * For the start: Robolectric's video view playing its clip on the app's clock, as a phone's does.
 * Its position runs while it plays, and the end of the clip (the MP4 header's duration) completes
 * it. It draws no frames.
 */
@Implements(VideoView.class)
public class ShadowPlayingVideoView extends ShadowVideoView {
    /**
     * Completion is posted here, so it runs only when the main looper processes it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable end = this::complete;
    /**
     * Uptime at which the current run began, or -1 while not playing; getCurrentPosition adds the
     * uptime since then to base.
     */
    private long startedAt = -1;
    /**
     * Position in milliseconds where the current run starts, as left by pause or seek.
     */
    private int base;
    /**
     * Clip length in milliseconds, 0 when unknown; 0 turns off both the scheduled completion and
     * the clamp on position.
     */
    private int clip;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        String path = uri.getPath();
        try (IsoFile file = new IsoFile(path)) {
            MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
            // Header duration is in timescale units, so duration 6000 at timescale 3000 gives 6000
            // * 1000 / 3000 = 2000 ms; multiplying before dividing keeps the milliseconds.
            clip = (int) (header.getDuration() * 1000 / header.getTimescale());
        } catch (Throwable e) {
            // Any failure to read the header, such as a missing file, no movie box or a zero
            // timescale, leaves the length unknown instead of failing the test.
            clip = 0;
        }
    }

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        // Goes through the URI override so that a path also gets its clip length read.
        setVideoURI(Uri.parse(path));
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        // A second start while already playing keeps the first start time and the one pending
        // completion.
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
            if (clip > 0) {
                // Completion is due after the rest of the clip: a 2000 ms clip resumed at base
                // 1500 fires in 500 ms, and a base past the end fires at once.
                main.postDelayed(end, Math.max(0, clip - base));
            }
        }
    }

    @Implementation
    @Override
    protected void pause() {
        // The position is taken before halt clears startedAt, since afterwards getCurrentPosition
        // would only return the old base.
        base = getCurrentPosition();
        halt();
        super.pause();
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        base = 0;
        halt();
        super.stopPlayback();
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        // Whether it was playing has to be read before halt resets startedAt.
        boolean playing = startedAt >= 0;
        halt();
        base = msec;
        if (playing) {
            // Restarting from the new base reschedules completion for what remains after the seek
            // point.
            start();
        }
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        if (startedAt < 0) {
            return base;
        }
        long at = base + SystemClock.uptimeMillis() - startedAt;
        // While playing, the position is capped at the clip length: base 1500 with 800 ms elapsed
        // on a 2000 ms clip reads 2000.
        return (int) (clip > 0 ? Math.min(at, clip) : at);
    }

    private void halt() {
        startedAt = -1;
        main.removeCallbacks(end);
    }

    private void complete() {
        base = 0;
        halt();
        // Calls the parent's stopPlayback directly, not this class's override, which would repeat
        // the reset just done.
        super.stopPlayback();
        MediaPlayer.OnCompletionListener listener = getOnCompletionListener();
        if (listener != null) {
            // No MediaPlayer exists here, so the listener receives null.
            listener.onCompletion(null);
        }
    }
}
