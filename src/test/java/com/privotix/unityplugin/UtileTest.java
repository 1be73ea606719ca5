/*
 * Robolectric tests of the Utile file and preference helpers, each run against the application
 * context. Cache files are written under an MLSDK cache folder and read back with normalised line
 * ends, and they are also looked up in an ML-Logcats folder. Missing files and keys give empty
 * strings or defaults. Moves and copies return an empty string on success and an error text
 * otherwise. The debug flag decides whether log calls reach a file in the FileLog cache folder,
 * and tearDown turns it off so a test that enables it does not affect the next.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J45: the log file, cache and private files, file moves and the shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class UtileTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Utile.setDebug(false);
    }

    @Test
    public void cacheFileRoundTripRemovesTheFile() {
        // The text uses CRLF; the read below returns it with LF line ends and a trailing newline.
        Utile.saveToCacheFile(app, "line1\r\nline2", "report.temp");
        File file = new File(Utile.GetCacheDir(app, "MLSDK"), "report.temp");
        assertTrue(file.exists());

        // The true argument deletes the file after reading, as the next line checks.
        assertEquals("line1\nline2\n", Utile.readFromCacheFile(app, "report.temp", true));
        assertFalse(file.exists());
    }

    @Test
    public void cacheFileIsAlsoLookedForInLogcatsFolder() throws Exception {
        // Written only to the ML-Logcats folder, yet the same read finds it; false keeps the file.
        write(new File(Utile.GetCacheDir(app, "ML-Logcats"), "logcat.txt"), "dump");

        assertEquals("dump\n", Utile.readFromCacheFile(app, "logcat.txt", false));
    }

    @Test
    public void missingFilesAndKeysGiveEmptyOrDefault() {
        assertEquals("", Utile.readFromCacheFile(app, "absent.temp", true));
        assertEquals("", Utile.readFromFile(app, "absent.txt"));
        // The one-argument form gives "0" for a missing key, while a null default gives the empty
        // string.
        assertEquals("0", Utile.GetSharedPreferences(app, "absent"));
        assertEquals("", Utile.GetSharedPreferences(app, "absent", null));
    }

    @Test
    public void privateFileAndSharedPreferenceRoundTrip() {
        assertTrue(Utile.writeToFile(app, "state.txt", "abc"));
        // A null context still finds the file just written through the application context.
        assertEquals("abc", Utile.readFromFile(null, "state.txt"));

        Utile.SetSharedPreferences(app, "key", "value");
        // Utile writes to the same preferences that AppInfo.getSharedPrefs returns.
        assertEquals("value", AppInfo.getSharedPrefs(app).getString("key", ""));
        Utile.RemoveSharedPrefrences(app, "key");
        assertEquals("d", Utile.GetSharedPreferences(app, "key", "d"));
    }

    @Test
    public void moveFileReplacesTargetAndRemovesSource() throws Exception {
        File from = new File(app.getFilesDir(), "a.bin");
        File to = new File(app.getFilesDir(), "sub/b.bin");
        write(from, "new");
        write(to, "old content");

        // An empty string means success; the existing target in the subfolder is overwritten with
        // the new content.
        assertEquals("", Utile.moveFile(from, to));
        assertFalse(from.exists());
        assertEquals("new", read(to));
    }

    @Test
    public void copyOntoItselfOrFromMissingFileFailsAndKeepsSource() throws Exception {
        File file = new File(app.getFilesDir(), "a.bin");
        write(file, "data");

        // Copying onto an equal path is refused, and the file's content stays intact.
        assertTrue(Utile.copyFileWithBuffer(file, new File(file.getPath()), null).startsWith("copyFile, to path is equals"));
        assertEquals("data", read(file));
        assertTrue(Utile.copyFileWithBuffer(new File(app.getFilesDir(), "none"), file, null).startsWith("copyFile, not exists"));
        assertTrue(Utile.moveFile(new File(app.getFilesDir(), "none"), file).startsWith("moveFile, not exists"));
    }

    @Test
    public void debugLogGoesToFileLogOnlyWhenDebugIsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ActivityInstanceManager is given a live activity before any log call is made.
        ActivityInstanceManager.SetupEnvironment(activity);
        File dir = new File(Utile.GetCacheDir(app, "FileLog"));

        Utile.setDebug(false);
        Utile.LogDebug("Tag", "hidden");
        // With debug off even a debug call writes nothing, so the folder stays empty.
        assertEquals(0, dir.list().length);

        Utile.setDebug(true);
        Utile.LogWarn("Tag", "shown");
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        // Each log line ends with the tag, a colon, the message and CRLF.
        assertTrue(read(logs[0]).endsWith(" Tag: shown\r\n"));
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, such as sub for the move target.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
