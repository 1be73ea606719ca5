/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the size of the loaded video,
 * as its header gives it.
 */
package exoplayer.apk.reduction.playerevents;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
