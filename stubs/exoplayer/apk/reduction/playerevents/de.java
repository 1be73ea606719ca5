/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the error a stop may carry
 * (ei.a(de)); EXOPlayer stops with none.
 */
package exoplayer.apk.reduction.playerevents;

public class de extends PlaybackException {
    public de(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
