/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): time conversion.
 */
package exoplayer.apk.reduction.playerevents;

public final class ad {
    /** The value for a time that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private ad() {
    }

    /** Microseconds to milliseconds; an unknown time stays unknown. */
    public static long a(long us) {
        return us == TIME_UNSET || us == Long.MIN_VALUE ? us : us / 1000;
    }
}
