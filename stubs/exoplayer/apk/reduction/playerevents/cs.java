/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the audio renderer. It keeps the
 * volume the player sends it (message 2); there is no audio output.
 */
package exoplayer.apk.reduction.playerevents;

import android.content.Context;
import android.os.Handler;

public final class cs extends cv {
    static final int MSG_VOLUME = 2;

    float volume = 1f;

    public cs(Context context, fa codecSelector, Handler handler, Object listener, g0 capabilities) {
        super(1);
    }

    @Override
    protected void a(int messageType, Object payload) {
        if (messageType == MSG_VOLUME) {
            volume = (Float) payload;
        }
    }
}
