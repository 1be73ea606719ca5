/*
 * Tests FTPUploader against an in-memory FTP server on 127.0.0.1. A file is zipped and uploaded
 * into a remote folder, and each outcome is reported through UploadCallback. Callbacks arrive on
 * another thread, so Calls queues them as strings and each test reads them in order with a
 * ten-second wait. Every test gets a new server with one account and an empty /upload folder.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** J49: a file zipped and stored on an FTP server on 127.0.0.1, and each way it fails. */
@RunWith(RobolectricTestRunner.class)
public class FTPUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server's file system, which the tests read back to see what was stored.
     */
    private final UnixFakeFileSystem files = new UnixFakeFileSystem();
    private final FakeFtpServer server = new FakeFtpServer();
    private final Calls calls = new Calls();

    @Before
    public void startServer() {
        // Only /upload exists, so any other remote folder fails the directory change.
        files.add(new DirectoryEntry("/upload"));
        server.setFileSystem(files);
        server.addUserAccount(new UserAccount("game", "secret", "/"));
        // Port 0 gives a free port, read with getServerControlPort once started.
        server.setServerControlPort(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a new uploader for each call with the fixed host and user. A limit of 1 rejects a zip
     * of just over 1 MiB of random bytes, and a limit of 20 lets a small file through.
     */
    private void upload(int port, String password, String path, String remoteDir, int sizeMax) {
        new FTPUploader("127.0.0.1", port, "game", password).upload(path, remoteDir, sizeMax, calls);
    }

    @Test
    public void theZipOfTheFileIsStoredInTheRemoteDirectory() throws Exception {
        File log = tmp.newFile("log.txt");
        Files.write(log.toPath(), "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8));

        upload(server.getServerControlPort(), "secret", log.getPath(), "/upload", 20);

        // The remote name is the local name plus ".zip", and onFileUploaded comes before
        // onUploadComplete.
        assertEquals("onFileUploaded log.txt.zip", calls.next());
        assertEquals("onUploadComplete", calls.next());
        FileEntry stored = (FileEntry) files.getEntry("/upload/log.txt.zip");
        // The stored zip holds one entry, named after the file and holding its exact content.
        try (ZipInputStream zip = new ZipInputStream(stored.createInputStream())) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("log.txt", entry.getName());
            assertEquals("line 1\nline 2\n", new String(read(zip), StandardCharsets.UTF_8));
            assertNull(zip.getNextEntry());
        }
        // The local zip is removed just after onUploadComplete.
        File zip = new File(log.getPath() + ".zip");
        // Deletion happens after the callback, so the test polls 50 times at 100 ms.
        for (int i = 0; i < 50 && zip.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(zip.exists());
    }

    @Test
    public void aZipPastTheSizeLimitIsNotUploaded() throws Exception {
        // 1 MiB plus one byte of seeded random data. Random bytes barely compress, so the zip
        // stays over a limit of 1.
        byte[] noise = new byte[1024 * 1024 + 1];
        new Random(7).nextBytes(noise);
        File dump = tmp.newFile("dump.bin");
        Files.write(dump.toPath(), noise);

        upload(server.getServerControlPort(), "secret", dump.getPath(), "/upload", 1);

        // The failure names the original file, not the zip, and nothing reaches the server.
        assertEquals("onFileUploadFailed dump.bin", calls.next());
        assertFalse(files.exists("/upload/dump.bin.zip"));
    }

    @Test
    public void eachFailureBeforeTheUploadIsAConnectFailure() throws Exception {
        File log = tmp.newFile("log.txt");
        int closedPort;
        // Binding and then closing gives a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // In order, the failures tested are a missing local file, port 0, a refused connection, a
        // wrong password and a missing remote folder. Each is reported as onConnectFailed with its
        // own message.
        upload(server.getServerControlPort(), "secret", tmp.getRoot() + "/missing.txt", "/upload", 20);
        assertEquals("onConnectFailed File path does not exist.", calls.next());
        upload(0, "secret", log.getPath(), "/upload", 20);
        assertEquals("onConnectFailed Port is empty.", calls.next());
        upload(closedPort, "secret", log.getPath(), "/upload", 20);
        assertTrue(calls.next().startsWith("onConnectFailed FTP connection error: Connection refused"));
        upload(server.getServerControlPort(), "wrong", log.getPath(), "/upload", 20);
        assertEquals("onConnectFailed FTP login failed.", calls.next());
        upload(server.getServerControlPort(), "secret", log.getPath(), "/no-such-dir", 20);
        assertEquals("onConnectFailed Failed to change remote directory.", calls.next());
        // None of these failures left a file in /upload.
        assertArrayEquals(new String[0], files.listNames("/upload").toArray());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies chunk by chunk until the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The callbacks in the order they come, from the uploader's pool thread. */
    private static final class Calls implements FTPUploader.UploadCallback {
        /**
         * The queue is unbounded, so add never blocks the uploader's thread.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Returns null after ten seconds without a callback, so a missing callback fails the
            // equality asserts instead of hanging the test.
            return received.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onConnectFailed(String error) {
            received.add("onConnectFailed " + error);
        }

        @Override
        public void onFileUploadFailed(String fileName) {
            received.add("onFileUploadFailed " + fileName);
        }

        @Override
        public void onFileUploaded(String fileName) {
            received.add("onFileUploaded " + fileName);
        }

        @Override
        public void onUploadComplete() {
            received.add("onUploadComplete");
        }
    }
}
