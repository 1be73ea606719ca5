/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the player, built by dt.b from
 * a renderers factory and a media source factory; ei implements it.
 */
package exoplayer.apk.reduction.playerevents;

import android.content.Context;

public interface dt {
    /** Adds a listener, called on the looper of the thread that built the player. */
    void b(Player.Listener listener);

    final class b {
        private final Context context;
        private final eo renderersFactory;
        private final hb mediaSourceFactory;

        public b(Context context, eo renderersFactory, hb mediaSourceFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
            this.mediaSourceFactory = mediaSourceFactory;
        }

        public dt a() {
            return new ei(context, renderersFactory, mediaSourceFactory);
        }
    }
}
