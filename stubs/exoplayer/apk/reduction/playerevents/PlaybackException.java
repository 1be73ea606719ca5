/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): why a media item could not be
 * played. This stand-in's codes: ERROR_CODE_IO when the source cannot be opened or read,
 * ERROR_CODE_PARSING when it holds no container it reads (hg).
 */
package exoplayer.apk.reduction.playerevents;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO = 2000;
    public static final int ERROR_CODE_PARSING = 3000;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
