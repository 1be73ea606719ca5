package com.privotix.unityplugin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** MD5 and XXHash64 as upper-case hex, of text and of files. */
@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void knownTextAndFilesGiveTheirKnownHashes() throws Exception {
        File hello = folder.newFile("hello.txt");
        Files.write(hello.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File empty = folder.newFile("empty.bin");

        assertEquals("5D41402ABC4B2A76B9719D911017C592", HashUtils.MD5("hello"));
        // A buffer smaller than the file reads it in several steps.
        assertEquals("5D41402ABC4B2A76B9719D911017C592", HashUtils.FileMD5(hello.getPath(), new byte[2]));
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", HashUtils.FileMD5(empty.getPath(), null));
        // XXH64 is 0x26C7827D889F6DA3 for "hello" and 0xEF46DB3751D8E999 for nothing, low byte first.
        assertEquals("A36D9F887D82C726", HashUtils.FileXXHash(hello.getPath(), 0, new byte[3]));
        assertEquals("99E9D85137DB46EF", HashUtils.FileXXHash(empty.getPath(), 0, null));
    }

    @Test
    public void aMissingFileOrNoPathGivesEmpty() {
        String missing = new File(folder.getRoot(), "missing.bin").getPath();
        assertEquals("", HashUtils.FileMD5(missing, null));
        assertEquals("", HashUtils.FileXXHash(missing, 0, null));
        assertEquals("", HashUtils.FileMD5(null, null));
        assertEquals("", HashUtils.FileXXHash("", 0, null));
    }
}
