/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): playback parameters, b the speed
 * and c the pitch. Equal parameters leave the player unchanged (EXOPlayer.setSpeed).
 */
package exoplayer.apk.reduction.playerevents;

public final class fr {
    public final float b;
    public final float c;

    public fr(float speed, float pitch) {
        b = speed;
        c = pitch;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof fr && ((fr) o).b == b && ((fr) o).c == c;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(b) + Float.floatToIntBits(c);
    }
}
