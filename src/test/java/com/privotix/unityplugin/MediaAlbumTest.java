/*
 * Moves pictures in and out of the media store and checks what ScreenshotManager reports, using
 * Robolectric. setUp registers MediaProvider under the "media" authority and sets
 * UnityPlayer.currentActivity; tearDown stops the listener and clears that activity. Pictures are
 * real JPEG files written by ImageIO into a temporary folder, saved into the album by MediaUtil,
 * and then queried, copied out and deleted through the same content resolver. A saved screenshot
 * is expected to arrive as OnScreenshot, and other pictures only as OnMediaContentChanged.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.android.providers.media.MediaProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Album files in and out through the media store, and the screenshot listener watching it. */
@RunWith(RobolectricTestRunner.class)
public class MediaAlbumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        // Without a provider for "media", inserts and queries against the media store URIs would
        // have nothing to reach.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // Stops the listener so its callbacks do not outlive the test.
        ScreenshotManager.StopListen();
        UnityPlayer.currentActivity = null;
    }

    private String picture(String name) throws Exception {
        File file = folder.newFile(name);
        // Writes a black 32 by 24 RGB picture, so the file holds actual JPEG data.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    @Test
    public void aNewScreenshotInTheAlbumIsReportedAndItsFileComesBackOutUntilDeleted() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // savePath is the temporary folder, yet the reported screenshot path is the fixed text
            // please_use_unity_screenshot.
            ScreenshotManager.SetCallback("Shots", "{\"savePath\":\"" + folder.getRoot() + "\"}");
            ScreenshotManager.StartListen("{}");
            // Both the file name and the relative folder name contain Screenshot, which the
            // listener is expected to treat as a screenshot.
            assertTrue(MediaUtil.SaveFileToAlbum(activity, picture("Screenshot_1.jpg"), "Screenshot_1.jpg", "Screenshots"));
            assertEquals(Collections.singletonList("please_use_unity_screenshot"), unity.await("Shots", "OnScreenshot", 1, 5000));
            assertEquals("please_use_unity_screenshot", ScreenshotManager.GetFilePath());

            File out = new File(folder.getRoot(), "out/copy.jpg");
            // Copies the entry found by display name to a path whose "out" folder does not exist
            // yet; the copy has to create it.
            assertTrue(MediaUtil.GetFileFromAlbum(activity, out.getPath(), "Screenshot_1.jpg"));
            assertTrue(out.isFile());
            // Copies each image/jpeg in the Screenshots folder into folder/album and reports one
            // result string to Album.OnFiles.
            MediaUtil.GetFilesFromAlbum(activity, "Album", "OnFiles", "image/jpeg", folder.getRoot() + "/album", "Screenshots");
            assertEquals(Collections.singletonList("succeed"), unity.await("Album", "OnFiles", 1, 5000));
            assertTrue(new File(folder.getRoot(), "album/Screenshot_1.jpg").isFile());

            assertTrue(MediaUtil.DeleteFileFromAlbum(activity, "image/jpeg", "Screenshot_1.jpg"));
            // After deletion, the lookup by name finds nothing, so the copy returns false.
            assertFalse(MediaUtil.GetFileFromAlbum(activity, out.getPath(), "Screenshot_1.jpg"));
        }
    }

    @Test
    public void anAlbumCopyGoesPastAPictureThatCannotBeReadAndItsDatesAreInSeconds() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            // Seconds since the epoch, the unit date_modified is compared in.
            long now = System.currentTimeMillis() / 1000;
            assertTrue(MediaUtil.SaveFileToAlbum(activity, picture("beach.jpg"), "beach.jpg", "Trip"));
            // A row in the same folder with no file behind it, so the bulk copy meets a picture it
            // cannot read.
            ContentValues gone = new ContentValues();
            gone.put("relative_path", "Pictures/Trip");
            gone.put("_display_name", "gone.jpg");
            gone.put("mime_type", "image/jpeg");
            gone.put("date_modified", now);
            activity.getContentResolver().insert(MediaUtil.getEnvironmentUri("image/jpeg"), gone);
            try (Cursor rows = activity.getContentResolver().query(MediaUtil.getEnvironmentUri("image/jpeg"),
                    new String[] {"date_modified"}, "_display_name=?", new String[] {"beach.jpg"}, null)) {
                assertTrue(rows.moveToFirst());
                // A millisecond value would differ from now by far more than 5, so this proves
                // date_modified is in seconds.
                assertTrue(Math.abs(rows.getLong(0) - now) <= 5);
            }

            MediaUtil.GetFilesFromAlbum(activity, "Album", "OnFiles", "image/jpeg", folder.getRoot() + "/album", "Trip");
            assertEquals(Collections.singletonList("succeed"), unity.await("Album", "OnFiles", 1, 5000));
            // The unreadable row does not stop beach.jpg from being copied or turn the result into
            // failed.
            assertTrue(new File(folder.getRoot(), "album/beach.jpg").isFile());
        }
    }

    @Test
    public void aPictureWithoutAKeywordIsOnlyAMediaChangeAndAnEmptyAlbumFails() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            ScreenshotManager.SetCallback("Shots", "{\"savePath\":\"" + folder.getRoot() + "\"}");
            ScreenshotManager.StartListen("{}");
            // An empty folder name and a file name without a keyword.
            assertTrue(MediaUtil.SaveFileToAlbum(activity, picture("holiday.jpg"), "holiday.jpg", ""));
            assertEquals(Collections.singletonList(""), unity.await("Shots", "OnMediaContentChanged", 1, 5000));
            // Gives a late OnScreenshot time to arrive before checking that none came.
            Thread.sleep(300);
            assertTrue(unity.of("Shots", "OnScreenshot").isEmpty());

            // Saving a file that does not exist returns false.
            assertFalse(MediaUtil.SaveFileToAlbum(activity, folder.getRoot() + "/missing.jpg", "missing.jpg", ""));
            // No video/mp4 entries exist, so the copy reports failed.
            MediaUtil.GetFilesFromAlbum(activity, "Album", "OnFiles", "video/mp4", folder.getRoot() + "/album", "");
            assertEquals(Collections.singletonList("failed"), unity.await("Album", "OnFiles", 1, 5000));
        }
    }
}
