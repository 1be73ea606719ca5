/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the video renderer. It keeps the
 * surface (message 1) and scaling mode (message 4) the player sends it and reports the loaded
 * video's size to its listener on the player's handler; it draws nothing on the surface.
 */
package exoplayer.apk.reduction.playerevents;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

public final class gr extends cv {
    static final int MSG_SURFACE = 1;
    static final int MSG_SCALING_MODE = 4;

    public interface a {
        void a(int width, int height);
    }

    private final Handler handler;
    private final a listener;
    Surface surface;
    int scalingMode = 1;

    public gr(Context context, fa codecSelector, Handler handler, a listener) {
        super(2);
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    protected void a(int messageType, Object payload) {
        if (messageType == MSG_SURFACE) {
            surface = (Surface) payload;
        } else if (messageType == MSG_SCALING_MODE) {
            scalingMode = (Integer) payload;
        }
    }

    @Override
    protected void a(hg.Format format) {
        if (format.width > 0 && format.height > 0 && listener != null) {
            handler.post(() -> listener.a(format.width, format.height));
        }
    }
}
