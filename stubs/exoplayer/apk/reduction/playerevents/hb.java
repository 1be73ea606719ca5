/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the media source factory. b opens
 * a media item's uri (asset://, file:// or a path, content://, http:// or https://) and hands the
 * stream to each extractor of its factory in turn; the first that reads it gives the format.
 * ei calls it on its playback thread.
 */
package exoplayer.apk.reduction.playerevents;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class hb {

    public interface a {
        hg[] a();
    }

    private final Context context;
    private final a extractors;

    public hb(Context context, a extractors) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.extractors = extractors;
    }

    hg.Format b(iv item) throws PlaybackException {
        for (hg extractor : extractors.a()) {
            try (InputStream in = open(item.uri)) {
                hg.Format format = extractor.a(in);
                if (format != null) {
                    return format;
                }
            } catch (IOException | RuntimeException e) {
                throw new PlaybackException("Source error: " + item.uri + ": " + e, e, PlaybackException.ERROR_CODE_IO);
            }
        }
        throw new PlaybackException("None of the extractors could read " + item.uri, null, PlaybackException.ERROR_CODE_PARSING);
    }

    private InputStream open(String uri) throws IOException {
        if (uri.startsWith("asset://")) {
            return context.getAssets().open(uri.substring("asset://".length()).replaceFirst("^/+", ""));
        }
        if (uri.startsWith("file://")) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        if (uri.startsWith("/")) {
            return new FileInputStream(uri);
        }
        if (uri.startsWith("content://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (in == null) {
                throw new IOException("no content at " + uri);
            }
            return in;
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            URLConnection connection = new URL(uri).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            return connection.getInputStream();
        }
        throw new IOException("unsupported uri " + uri);
    }
}
