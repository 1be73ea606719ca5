/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the codec selector the renderers
 * are built with. This stand-in decodes nothing, so it only names the default (a).
 */
package exoplayer.apk.reduction.playerevents;

public final class fa {
    public static final fa a = new fa();

    private fa() {
    }
}
