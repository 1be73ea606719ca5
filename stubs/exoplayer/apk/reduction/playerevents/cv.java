/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): a renderer of one track type
 * (1 audio, 2 video). It takes the messages the player sends to its track type and the format of
 * the loaded media; it decodes nothing.
 */
package exoplayer.apk.reduction.playerevents;

public abstract class cv {
    private final int trackType;

    protected cv(int trackType) {
        this.trackType = trackType;
    }

    public final int a() {
        return trackType;
    }

    /** A message from ei.a(trackType, messageType, payload). */
    protected void a(int messageType, Object payload) {
    }

    /** The loaded media's format. */
    protected void a(hg.Format format) {
    }
}
