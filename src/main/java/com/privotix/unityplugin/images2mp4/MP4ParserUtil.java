package com.privotix.unityplugin.images2mp4;

import android.util.Log;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Joins MP4 files one after another into one file. */
public class MP4ParserUtil {
    private static final String TAG = "MP4ParserUtil";

    /**
     * Writes the video tracks of the parts, in list order, as one track of outputPath. False when
     * a part is missing or not an MP4 with video, or the output cannot be written.
     */
    public static boolean merge(String outputPath, List<String> parts) {
        List<Track> tracks = new ArrayList<>();
        try {
            for (String part : parts) {
                for (Track track : MovieCreator.build(part).getTracks()) {
                    if ("vide".equals(track.getHandler())) {
                        tracks.add(track);
                    }
                }
            }
            if (tracks.isEmpty()) {
                return false;
            }
            Movie movie = new Movie();
            movie.addTrack(new AppendTrack(tracks.toArray(new Track[0])));
            Container container = new DefaultMp4Builder().build(movie);
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                container.writeContainer(out.getChannel());
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "merge, Throwable: " + e);
            return false;
        } finally {
            for (Track track : tracks) {
                try {
                    track.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
