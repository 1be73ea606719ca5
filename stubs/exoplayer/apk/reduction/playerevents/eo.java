/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the renderers factory. ei calls
 * it once with its application handler and its video listener (a video renderer reports the
 * loaded video's size there); this stand-in has no audio, text or metadata listeners (null).
 */
package exoplayer.apk.reduction.playerevents;

import android.os.Handler;

public interface eo {
    cv[] a(Handler handler, gr.a videoListener, Object audioListener, Object textOutput, Object metadataOutput);
}
