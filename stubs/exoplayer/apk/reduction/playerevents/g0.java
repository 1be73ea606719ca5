/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the audio capabilities the audio
 * renderer is built with; only the default (a).
 */
package exoplayer.apk.reduction.playerevents;

public final class g0 {
    public static final g0 a = new g0();

    private g0() {
    }
}
