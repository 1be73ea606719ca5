/*
 * Stand-in for the repackaged ExoPlayer's player (exoplayer.apk.reduction, which no registry
 * serves), with the members EXOPlayer calls. It plays no media but runs its states as a player
 * does: a prepared item is buffering (2) while its source is opened and its header read on the
 * playback thread (hb, hg), then ready (3) with the header's duration and video size, or idle (1)
 * with an error if the source cannot be read. Playing is ready, play-when-ready and not suppressed;
 * the position then runs on SystemClock.elapsedRealtime at the set speed, and at the duration the
 * item ends (4), or starts over when it repeats. Listeners are called on the looper of the thread
 * that built the player.
 */
package exoplayer.apk.reduction.playerevents;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ei implements dt, jc {
    private static final String TAG = "ExoPlayerStandIn";

    /** The playback state; see fc. */
    public fc T;
    /** Audio focus, which no other app holds here. */
    public final AudioFocus u = new AudioFocus();
    public float N = 1f;
    /** The video scaling mode last set (1 fit, 2 crop). */
    public int K = 1;
    /** Playback state updates sent and not yet acknowledged. */
    public int A;
    /** The playback thread. */
    public final Playback i;
    public final Period l = new Period();
    public final Window W = new Window();

    private final Context context;
    private final Handler app;
    private final cv[] renderers;
    private final hb sources;
    private final CopyOnWriteArraySet<Player.Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable end = this::onEnd;
    private iv item;
    private hg.Format media;
    private int loads;
    private int repeatMode;
    private int surfaceWidth;
    private int surfaceHeight;

    ei(Context context, eo renderersFactory, hb mediaSourceFactory) {
        this.context = context;
        Looper looper = Looper.myLooper();
        app = new Handler(looper != null ? looper : Looper.getMainLooper());
        renderers = renderersFactory.a(app, this::onVideoSize, null, null, null);
        sources = mediaSourceFactory;
        i = new Playback();
        PeriodId period = new PeriodId(null);
        T = new fc(Timeline.EMPTY, period, 0, SystemClock.elapsedRealtime(), 1, null, false, null, null,
                Collections.emptyList(), period, false, 0, new fr(1f, 1f), 0, 0, 0, false, false);
    }

    // --- dt and jc

    @Override
    public void b(Player.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void a(iv mediaItem) {
        item = mediaItem;
        media = null;
        fc next = T.timeline(new Timeline(mediaItem, ad.TIME_UNSET)).at(0, SystemClock.elapsedRealtime());
        if (T.f == 1) {
            update(next);
        } else {
            // a prepared player loads the new item at once
            update(next.state(2));
            load();
        }
    }

    // --- the members EXOPlayer calls

    /** Checks the calling thread; the player belongs to the looper that built it. */
    public void d() {
        if (Looper.myLooper() != app.getLooper()) {
            Log.w(TAG, "Player is accessed on the wrong thread: " + Thread.currentThread().getName());
        }
    }

    /** Prepares the media item: buffering, then ready or an error. */
    public void e() {
        if (T.f != 1 || item == null) {
            return;
        }
        update(T.state(2));
        load();
    }

    /** Play when ready. */
    public boolean f() {
        return T.m;
    }

    /** Releases the player: no more loads, timers or listener calls. */
    public void g() {
        loads++;
        app.removeCallbacks(end);
        listeners.clear();
        i.thread.quitSafely();
        T = T.state(1).at(j(), SystemClock.elapsedRealtime());
    }

    /** The index of the playing item; this player has one. */
    public int i() {
        return 0;
    }

    /** The position in ms. */
    public long j() {
        long position = T.d;
        if (playing(T)) {
            position += (long) ((SystemClock.elapsedRealtime() - T.e) * T.o.b);
        }
        long duration = ad.a(T.b.durationUs);
        return duration >= 0 ? Math.min(position, duration) : position;
    }

    /** Whether an ad plays; this player has none. */
    public boolean l() {
        return false;
    }

    public Timeline p() {
        return T.b;
    }

    /** Seeks item index to positionMs (ad.TIME_UNSET: its start); an ended item becomes ready. */
    public void a(int index, long positionMs) {
        if (item == null) {
            return;
        }
        long position = positionMs == ad.TIME_UNSET ? 0 : Math.max(0, positionMs);
        long duration = ad.a(T.b.durationUs);
        if (duration >= 0) {
            position = Math.min(position, duration);
        }
        fc next = T.at(position, SystemClock.elapsedRealtime());
        update(T.f == 4 ? next.state(3) : next);
    }

    public void a(Surface surface) {
        a(2, gr.MSG_SURFACE, surface);
    }

    /** The size of the surface, -1 unknown, 0 none. */
    public void a(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /** The volume, 0 to 1. */
    public void a(float volume) {
        N = Math.max(0f, Math.min(1f, volume));
        a(1, cs.MSG_VOLUME, N);
    }

    /** The repeat mode: 0 off, else the item starts over at its end. */
    public void a(int repeatMode) {
        this.repeatMode = repeatMode;
        scheduleEnd();
    }

    /** Sends a message to the renderers of a track type (1 audio, 2 video). */
    public void a(int trackType, int messageType, Object payload) {
        for (cv renderer : renderers) {
            if (renderer.a() == trackType) {
                renderer.a(messageType, payload);
            }
        }
    }

    /** Play when ready, as the audio focus command allows: -1 do not play, 1 play. */
    public void a(int playerCommand, int reason, boolean playWhenReady) {
        boolean play = playWhenReady && playerCommand != -1;
        int suppression = play && playerCommand != 1 ? 1 : 0;
        update(T.at(j(), SystemClock.elapsedRealtime()).playWhenReady(play, suppression));
    }

    /** Takes a new playback state whole, from the position reached now. */
    public void a(fc info, int operationAcks, int playWhenReadyReason, boolean positionDiscontinuity,
                  boolean seekProcessed, int discontinuityReason, long discontinuityWindowStartPositionUs,
                  int mediaItemTransitionReason) {
        A -= operationAcks;
        update(info.at(j(), SystemClock.elapsedRealtime()));
    }

    /** Stops: the player goes idle and forgets the loaded media until prepared again. */
    public void a(de error) {
        loads++;
        media = null;
        fc next = T.at(j(), SystemClock.elapsedRealtime());
        update(error != null ? next.error(error) : next.state(1));
    }

    // --- playback

    private void load() {
        int load = ++loads;
        iv loading = item;
        i.handler.post(() -> {
            try {
                hg.Format format = sources.b(loading);
                app.post(() -> loaded(load, format));
            } catch (PlaybackException e) {
                app.post(() -> {
                    if (load == loads) {
                        update(T.error(e));
                    }
                });
            }
        });
    }

    private void loaded(int load, hg.Format format) {
        if (load != loads || T.f != 2) {
            return;
        }
        media = format;
        update(T.timeline(new Timeline(item, format.durationUs)).state(3));
        for (cv renderer : renderers) {
            renderer.a(format);
        }
    }

    private void onVideoSize(int width, int height) {
        for (Player.Listener listener : listeners) {
            listener.onVideoSizeChanged(new VideoSize(width, height));
        }
    }

    private void update(fc next) {
        fc previous = T;
        if (!playing(previous) && playing(next)) {
            // the position runs from now
            next = next.at(next.d, SystemClock.elapsedRealtime());
        }
        T = next;
        if (previous.f != next.f) {
            for (Player.Listener listener : listeners) {
                listener.onPlaybackStateChanged(next.f);
            }
        }
        if (next.g != null && previous.g != next.g) {
            for (Player.Listener listener : listeners) {
                listener.onPlayerError(next.g);
            }
        }
        if (playing(previous) != playing(next)) {
            for (Player.Listener listener : listeners) {
                listener.onIsPlayingChanged(playing(next));
            }
        }
        scheduleEnd();
    }

    private static boolean playing(fc info) {
        return info.f == 3 && info.m && info.n == 0;
    }

    private void scheduleEnd() {
        app.removeCallbacks(end);
        long duration = ad.a(T.b.durationUs);
        if (playing(T) && media != null && duration >= 0) {
            app.postDelayed(end, Math.max(0, (long) ((duration - j()) / T.o.b)));
        }
    }

    private void onEnd() {
        if (!playing(T)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (repeatMode != 0) {
            update(T.at(0, now));
        } else {
            update(T.at(ad.a(T.b.durationUs), now).state(4));
        }
    }

    // --- the types EXOPlayer reaches through these members

    /** The items to play: empty, or one window. */
    public static final class Timeline {
        static final Timeline EMPTY = new Timeline(null, ad.TIME_UNSET);

        private final iv item;
        final long durationUs;

        Timeline(iv item, long durationUs) {
            this.item = item;
            this.durationUs = durationUs;
        }

        /** Whether it is empty. */
        public boolean c() {
            return item == null;
        }

        /** The number of windows. */
        public int a() {
            return item == null ? 0 : 1;
        }

        /** Fills window with the window at index and returns it. */
        public Window a(int index, Window window, long defaultPositionProjectionUs) {
            window.g = item;
            window.r = durationUs;
            return window;
        }

        /** Fills period with the period of uid and returns it. */
        public Period a(Object uid, Period period) {
            period.durationUs = durationUs;
            return period;
        }
    }

    public static final class Window {
        /** The media item. */
        public iv g;
        /** The duration in µs. */
        public long r = ad.TIME_UNSET;
    }

    public static final class Period {
        /** Its ad groups; this player has none. */
        public final AdGroups h = new AdGroups();
        long durationUs = ad.TIME_UNSET;
    }

    public static final class AdGroups {
        public AdGroup a(int index) {
            return new AdGroup();
        }
    }

    public static final class AdGroup {
        /** The number of ads, -1 unknown. */
        public final int c = -1;
        /** Their durations in µs. */
        public final long[] f = new long[0];
    }

    /** The playing period: a its uid, b the ad group (-1 none), c the ad in it (-1 none). */
    public static final class PeriodId {
        public final Object a;
        public final int b = -1;
        public final int c = -1;

        PeriodId(Object uid) {
            a = uid;
        }
    }

    public static final class AudioFocus {
        /** The command for a state and play-when-ready: 1 play, -1 do not play. */
        public int a(int playbackState, boolean playWhenReady) {
            return playWhenReady ? 1 : -1;
        }
    }

    /** The playback thread, where sources are opened and read, and its messages (h). */
    public final class Playback {
        final HandlerThread thread = new HandlerThread("ExoPlayer:Playback");
        final Handler handler;
        public final Messages h = new Messages();

        Playback() {
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public final class Messages {
        /** A message to the playback thread; 4 sets the playback parameters. */
        public Message a(int what, Object obj) {
            return new Message(what, obj);
        }
    }

    public final class Message {
        private final int what;
        private final Object obj;

        Message(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        /**
         * Sends it; once the playback thread has taken it, the update it belongs to is
         * acknowledged (A), and with new playback parameters the end is timed at the new speed.
         */
        public void a() {
            i.handler.post(() -> app.post(() -> {
                A--;
                if (what == 4 && obj instanceof fr) {
                    scheduleEnd();
                }
            }));
        }
    }
}
