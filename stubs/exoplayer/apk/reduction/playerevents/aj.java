/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): what EXOPlayer's monitor reports
 * keep of a url's load: c the url, a_4 its data type (1, a url, as PlayerMonitor.DATA_TYPE_URL) and
 * b the time the load began.
 */
package exoplayer.apk.reduction.playerevents;

public final class aj {
    public final String c;
    public final int a_4;
    public final long b;

    public aj(String url) {
        c = url;
        a_4 = 1;
        b = System.currentTimeMillis();
    }
}
