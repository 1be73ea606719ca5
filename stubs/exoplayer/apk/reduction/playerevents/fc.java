/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): a snapshot of the player's
 * playback state, replaced whole on each change (ei.T). Fields this stand-in uses: b the timeline,
 * c the playing period, d the position in ms as of e (SystemClock.elapsedRealtime), f the state
 * (1 idle, 2 buffering, 3 ready, 4 ended), g the error, h loading, m play when ready, n why play is
 * suppressed (0 not), o the playback parameters. i, j, k, l, r, s, t, p and q are carried from copy
 * to copy; the stand-in gives them no meaning.
 */
package exoplayer.apk.reduction.playerevents;

public final class fc {
    public final ei.Timeline b;
    public final ei.PeriodId c;
    public final long d;
    public final long e;
    public final int f;
    public final PlaybackException g;
    public final boolean h;
    public final Object i;
    public final Object j;
    public final Object k;
    public final Object l;
    public final boolean m;
    public final int n;
    public final fr o;
    public final long r;
    public final long s;
    public final long t;
    public final boolean p;
    public final boolean q;

    public fc(ei.Timeline b, ei.PeriodId c, long d, long e, int f, PlaybackException g, boolean h, Object i, Object j,
              Object k, Object l, boolean m, int n, fr o, long r, long s, long t, boolean p, boolean q) {
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.r = r;
        this.s = s;
        this.t = t;
        this.p = p;
        this.q = q;
    }

    fc timeline(ei.Timeline timeline) {
        return new fc(timeline, c, d, e, f, g, h, i, j, k, l, m, n, o, r, s, t, p, q);
    }

    fc at(long positionMs, long realtimeMs) {
        return new fc(b, c, positionMs, realtimeMs, f, g, h, i, j, k, l, m, n, o, r, s, t, p, q);
    }

    /** A new state; loading goes on while buffering, and leaving idle clears the error. */
    fc state(int state) {
        return new fc(b, c, d, e, state, state == 1 ? g : null, state == 2, i, j, k, l, m, n, o, r, s, t, p, q);
    }

    fc error(PlaybackException error) {
        return new fc(b, c, d, e, 1, error, false, i, j, k, l, m, n, o, r, s, t, p, q);
    }

    fc playWhenReady(boolean playWhenReady, int suppression) {
        return new fc(b, c, d, e, f, g, h, i, j, k, l, playWhenReady, suppression, o, r, s, t, p, q);
    }
}
