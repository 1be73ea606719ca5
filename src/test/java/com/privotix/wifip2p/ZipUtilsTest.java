/*
 * Calls ZipUtils.SplitFile_MmapNew on a seven-byte merged file whose header lists a five-byte file
 * that is new and a two-byte file that already exists under base. Bytes are taken in header order:
 * "abcde" is written in place, and "XY" goes to the cache as y.pdl, leaving the old file alone.
 */
package com.privotix.wifip2p;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The newer split (TransferServer's useNewOpt): new files go in place, present ones beside as .pdl. */
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splitNewWritesNewFilesInPlaceAndPresentOnesToTheCacheAsPdl() throws Throwable {
        File base = tmp.newFolder("base");
        File cache = tmp.newFolder("cache");
        write(new File(base, "b/y.unity3d"), "old");
        File merged = tmp.newFile("merged");
        write(merged, "abcdeXY");

        // Both folders are passed with a trailing slash because names are appended to them
        // directly.
        ZipUtils.SplitFile_MmapNew(merged, base + "/", cache + "/", "a/x.unity3d:5:b/y.unity3d:2:");

        assertEquals("abcde", read(new File(base, "a/x.unity3d")));
        assertEquals("old", read(new File(base, "b/y.unity3d")));
        // In the cache the .unity3d extension is replaced by .pdl.
        assertEquals("XY", read(new File(cache, "b/y.pdl")));
        // Only the files written in place are listed, by name.
        assertEquals("\nx\n", read(new File(cache, "P2PSavefileList.txt")));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
