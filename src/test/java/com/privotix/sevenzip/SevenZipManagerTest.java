/*
 * Checks SevenZipManager's retry and report rule with real archive bytes. setUp clears the
 * singleton by reflection and registers a callback that records finished tasks. It then writes the
 * packaged Resources.dat, and a copy cut to half its length, into a temporary folder. Callbacks
 * are delivered through the main looper, so the tests poll with waitFor, which idles that looper
 * between checks. The second test holds a good task on a FIFO, so the failed task must wait in the
 * final queue until that task ends.
 */
package com.privotix.sevenzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The extraction tasks' failure rule: a failed task is retried, then queued and retried once more
 * when no other task is left, and only then reported failed, once.
 */
@RunWith(RobolectricTestRunner.class)
public class SevenZipManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tasks the callback reported, in the order they were reported.
     */
    private final List<SevenZipTask> failed = new CopyOnWriteArrayList<>();
    private final List<SevenZipTask> succeeded = new CopyOnWriteArrayList<>();
    private File archive;
    private File broken;

    @Before
    public void setUp() throws Exception {
        // A new process: the manager is a singleton whose counters would outlive a test here.
        Field instance = SevenZipManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The callbacks arrive through the main looper, which runs only when the test idles it;
        // this is why every check idles it first.
        SevenZipManager.getInstance().setHandlerCallback(Looper.getMainLooper(), new ISevenZipTaskCallback() {
            public void onSevenZipTaskStart(SevenZipTask task) {
            }

            public void onSevenZipTaskSetTotalFileCount(SevenZipTask task) {
            }

            public void onSevenZipTaskSetProgress(SevenZipTask task) {
            }

            public void onSevenZipTaskFailed(SevenZipTask task) {
                failed.add(task);
            }

            public void onSevenZipTaskSucceeded(SevenZipTask task) {
                succeeded.add(task);
            }
        });
        // The app's Resources.dat, and the same cut in half as a broken download would be.
        byte[] bytes;
        // Both files come from the same asset, so the two tasks differ only in whether the archive
        // is complete.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Resources.dat")) {
            bytes = in.readAllBytes();
        }
        archive = tmp.newFile("Resources.dat");
        Files.write(archive.toPath(), bytes);
        broken = tmp.newFile("broken.dat");
        // Integer division rounds down: a 1001-byte asset gives a 500-byte broken file.
        Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
    }

    @Test
    public void aBrokenArchiveIsReportedFailedOnceAfterItsRetries() throws Exception {
        // true means the manager accepted the task with id 1, writing into its own output folder.
        assertTrue(SevenZipManager.getInstance().addFileTask(1, broken.getPath(), tmp.newFolder("out").getPath(), 0));

        assertTrue(waitFor(() -> !failed.isEmpty()));
        // The first failure is seen; the extra 1.5 s and a final idle give any late retry report
        // time to arrive, so a second report would fail the size check.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failed.size());
        // The truncated archive fails while extracting.
        assertEquals(SevenZipErrorCode.EXTRACT_FILE_ERROR_CODE_EXTRACTING, failed.get(0).getErrorCode());
        assertEquals(0, succeeded.size());
        assertEquals(1, SevenZipManager.getInstance().getTaskFailedCount());
        // Both queues are empty, so nothing is left to retry.
        assertEquals(0, SevenZipManager.getInstance().getTaskRemainingCount() + SevenZipManager.getInstance().getFinalTaskRemainingCount());
    }

    @Test
    public void aFailureQueuedWhileAnotherTaskRunsIsRetriedAndReportedWhenThatTaskSucceeds() throws Exception {
        // The good archive's first file is a FIFO, so its task waits until the test reads it.
        File out = tmp.newFolder("good");
        File fifo = new File(out, "Document/android/BinaryPatchMD5.xml");
        assertTrue(fifo.getParentFile().mkdirs());
        // mkfifo runs on the host, so this test needs that command. Opening a FIFO for writing
        // blocks until a reader opens it, which holds task 2 at this file.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // The broken task is added first, so it fails while the good one is still blocked.
        assertTrue(SevenZipManager.getInstance().addFileTask(1, broken.getPath(), tmp.newFolder("out").getPath(), 0));
        assertTrue(SevenZipManager.getInstance().addFileTask(2, archive.getPath(), out.getPath(), 0));

        // Task 1 now waits in the final queue, unreported, while task 2 still runs.
        assertTrue(waitFor(() -> SevenZipManager.getInstance().getFinalTaskRemainingCount() == 1));
        assertEquals(0, failed.size());

        // Reading the FIFO to its end releases task 2's writer; the data must be the version file,
        // which contains realversion.
        try (InputStream in = new BufferedInputStream(new FileInputStream(fifo))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("realversion"));
        }
        // Once task 2 succeeds, the final queue is retried and task 1 fails again, this time
        // reported.
        assertTrue(waitFor(() -> failed.size() == 1 && succeeded.size() == 1));
        assertEquals(1, failed.get(0).getId());
        assertEquals(2, succeeded.get(0).getId());
        // A later file of the archive shows that extraction went on past the FIFO.
        assertTrue(new File(out, "comlibs/armeabi-v7a/liblogic.bytes").isFile());
    }

    /** Delivers the tasks' callbacks on the main looper until the condition holds (at most 10 s). */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10000 ms of wall time, idling the main looper before each
        // check so that pending callbacks have run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
