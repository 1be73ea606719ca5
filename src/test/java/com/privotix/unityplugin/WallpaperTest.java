/*
 * Tests WallpaperManager.CreateLiveWallpaper. It takes JSON parameters naming a folder of numbered
 * frames, the size, frame rate, frame count and thread count, encodes the frames on several
 * threads and merges the segments into one MP4. Progress and completion are reported to a Unity
 * object as messages. Each test points UnityPlayer.currentActivity at a fresh activity, registers
 * the Wall callback and waits on UnityMessages for completion, and the result file is then parsed
 * with mp4parser. tearDown cancels any run, turns debug off and clears the activity so that no
 * work carries into the next test.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** A live wallpaper video made from a folder of frames by several encoder threads, merged in order. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        WallpaperManager.Cancel();
        WallpaperManager.SetDebug(false);
        UnityPlayer.currentActivity = null;
    }

    /**
     * Every value is sent as a JSON string; the 64x96 size matches the frames the tests write, and
     * callers change frameCount or threadCount by text replacement.
     */
    private static String params(String folderPath, String fps) {
        return "{\"FPS\":\"" + fps + "\",\"width\":\"64\",\"height\":\"96\",\"fileType\":\"png\",\"frameCount\":\"10\","
                + "\"folderPath\":\"" + folderPath + "\",\"fileNamePrefix\":\"f\",\"threadCount\":\"3\"}";
    }

    @Test
    public void tenFramesOnThreeThreadsBecomeOneVideoOfTenFramesAtItsFrameRate() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Frame names are the prefix f plus a five-digit, one-based number, f00001.png to
            // f00010.png, matching the folderPath and fileNamePrefix parameters.
            ImageIO.write(new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), String.format("f%05d.png", i)));
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        try (UnityMessages unity = new UnityMessages()) {
            WallpaperManager.SetCallback("Wall", "");
            WallpaperManager.CreateLiveWallpaper(params(folder.getRoot().getPath(), "5"));
            // Encoding can take long, so up to a minute is allowed; success is a single empty
            // completion text.
            assertEquals(Collections.singletonList(""), unity.await("Wall", "OnCreateLiveWallpaperCompleted", 1, 60000));
            List<String> progress = unity.of("Wall", "OnCreateLiveWallpaperProgress");
            assertEquals("0.025", progress.get(0));
            assertEquals("1.0", progress.get(progress.size() - 1));
        }
        File video = new File(WallpaperManager.GetWallpaperVideoFilePath(activity));
        Movie movie = MovieCreator.build(video.getPath());
        Track track = movie.getTracks().get(0);
        // Every frame becomes one sample, however the frames were split across the threads.
        assertEquals(10, track.getSamples().size());
        // Ten frames at 5 fps last 10 / 5 = 2 seconds, which is the track duration divided by its
        // timescale, within 0.01.
        assertEquals(2.0, (double) track.getDuration() / track.getTrackMetaData().getTimescale(), 0.01);
        // Each track is closed before the test ends.
        for (Track t : movie.getTracks()) {
            t.close();
        }
        // The segments are deleted once merged, and the merged file moved out of the cache.
        File cache = new File(WallpaperManager.GetWallpaperVideoCacheFilePath(activity, "")).getParentFile();
        // Only names ending in .mp4 are counted, so other files in the cache folder do not matter.
        assertEquals(0, cache.list((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void threeFramesOnFourThreadsInDebugStillCompleteTheVideo() throws Exception {
        // Three frames on four threads leave at least one thread without a frame, and the run
        // still has to complete.
        for (int i = 1; i <= 3; i++) {
            ImageIO.write(new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), String.format("f%05d.png", i)));
        }
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        try (UnityMessages unity = new UnityMessages()) {
            WallpaperManager.SetDebug(true);
            WallpaperManager.SetCallback("Wall", "");
            WallpaperManager.CreateLiveWallpaper(params(folder.getRoot().getPath(), "5")
                    .replace("\"frameCount\":\"10\"", "\"frameCount\":\"3\"").replace("\"threadCount\":\"3\"", "\"threadCount\":\"4\""));
            // Completion within half the first test's timeout, for a third of the frames.
            assertEquals(Collections.singletonList(""), unity.await("Wall", "OnCreateLiveWallpaperCompleted", 1, 30000));
        }
    }

    @Test
    public void aFolderWithoutTheFramesOrParametersWithoutARateFail() throws Exception {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        try (UnityMessages unity = new UnityMessages()) {
            WallpaperManager.SetCallback("Wall", "");
            // The folder does not exist, so no frames are found and completion carries the error
            // text.
            WallpaperManager.CreateLiveWallpaper(params(folder.getRoot() + "/none", "5"));
            assertEquals(Collections.singletonList("can not create video from images"), unity.await("Wall", "OnCreateLiveWallpaperCompleted", 1, 10000));
            // Without FPS the run fails on its parameters; index 1 is read because index 0 came
            // from the previous call.
            WallpaperManager.CreateLiveWallpaper("{\"width\":\"64\"}");
            assertEquals("fps is null or empty", unity.await("Wall", "OnCreateLiveWallpaperCompleted", 2, 10000).get(1));
        }
    }
}
