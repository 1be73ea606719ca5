/*
 * Tests MobaFileObserver, which watches folders by path and reports each file event to a Unity
 * receiver as path, event code and file name joined by "|". Files are written and deleted in a
 * temporary folder, and the test polls UnityMessages for the results, because events arrive later
 * on another thread. tearDown removes the watch before it closes the collector.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J53: a watched folder's events sent to Unity as "path|event|name". */
@RunWith(RobolectricTestRunner.class)
public class MobaFileObserverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UnityMessages unity = new UnityMessages();

    @After
    public void tearDown() {
        MobaFileObserver.Remove(tmp.getRoot().getPath());
        unity.close();
    }

    @Test
    public void createAndDeleteAreSentUntilTheFolderIsRemoved() throws Exception {
        String dir = tmp.getRoot().getPath();
        MobaFileObserver.Add("Watcher", dir);

        File save = new File(dir, "save.dat");
        Files.write(save.toPath(), new byte[]{1});
        // The first event after the file is created is expected to be CREATE; up to 10 s is
        // allowed.
        assertEquals(dir + "|" + FileObserver.CREATE + "|save.dat", unity.await("Watcher", "onEvent", 10000));
        Files.delete(save.toPath());
        String deleted = dir + "|" + FileObserver.DELETE + "|save.dat";
        // Polls up to 100 times at 100 ms, because other events for the same file may come before
        // DELETE.
        for (int i = 0; i < 100 && !unity.of("Watcher", "onEvent").contains(deleted); i++) {
            Thread.sleep(100);
        }
        assertTrue(unity.of("Watcher", "onEvent").contains(deleted));

        MobaFileObserver.Remove(dir);
        int before = unity.of("Watcher", "onEvent").size();
        Files.write(new File(dir, "late.dat").toPath(), new byte[]{1});
        Thread.sleep(1000);
        // With count and timeout both 0, await returns the messages so far; the count must not
        // grow after Remove.
        assertEquals(before, unity.await("Watcher", "onEvent", 0, 0).size());
    }

    @Test
    public void addingAPathAgainReplacesItsObserver() throws Exception {
        String dir = tmp.getRoot().getPath();
        MobaFileObserver.Add("First", dir, FileObserver.CREATE);
        // The same path again: the second receiver replaces the first instead of both watching.
        MobaFileObserver.Add("Second", dir, FileObserver.CREATE);

        Files.write(new File(dir, "a.txt").toPath(), new byte[]{1});

        assertEquals(dir + "|" + FileObserver.CREATE + "|a.txt", unity.await("Second", "onEvent", 10000));
        // The replaced receiver gets nothing within 500 ms; a single-message await gives null on
        // timeout.
        assertNull(unity.await("First", "onEvent", 500));
    }
}
