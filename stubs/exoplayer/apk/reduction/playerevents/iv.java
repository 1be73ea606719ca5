/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): a media item, the uri of what to
 * play (asset://, file://, a path, content://, http:// or https://).
 */
package exoplayer.apk.reduction.playerevents;

public final class iv {
    public final String uri;

    private iv(String uri) {
        this.uri = uri;
    }

    public static iv a(String uri) {
        return new iv(uri);
    }
}
