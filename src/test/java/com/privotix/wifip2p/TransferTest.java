package com.privotix.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Wi-Fi P2P transfer over loopback: TransferClient sends the files of its list to
 * TransferServer on the ports both default to, and the server splits each merged batch into
 * "<savePath><name>.pdl" files. Both are bound and called back as a client in another process
 * would, through their AIDL stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every controller is kept so tearDown can destroy each, closing the server's listening socket
     * before the next test binds the same port.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        // A client runs in a process of its own, so each begins its list at the first file.
        Field fileIndex = TransferClient.class.getDeclaredField("file_idx");
        fileIndex.setAccessible(true);
        fileIndex.set(null, 0);
    }

    @Test
    public void filesGoFromTheClientToTheServerAndAreSplitThere() throws Exception {
        File send = tmp.newFolder("send");
        File recv = tmp.newFolder("recv");
        write(new File(send, "a/x.unity3d"), "first file");
        write(new File(send, "b/y.bytes"), "second");
        // The list alternates a number line and a path relative to the send folder.
        write(new File(send, "diffP2PfileList.txt"), "101\na/x.unity3d\n102\nb/y.bytes\n");
        Events server = bind(TransferServer.class, new Intent()
                .putExtra("savePath", path(recv))
                .putExtra("persistentDataPath", path(recv))
                .putExtra("receiverIP", "127.0.0.1"));
        Events client = bind(TransferClient.class, new Intent()
                .putExtra("receiverIP", "127.0.0.1")
                .putExtra("persistentDataPath", path(send))
                .putExtra("zipPath", path(send))
                .putExtra("transferFileSuffix", ".pdl"));

        assertEquals("onStateChange " + P2PTransferStatus.TransferSuccess.getValue(), client.await("onStateChange"));
        // The server says how long the transfer took and how fast it was: "<secs>;<MB/s>".
        assertTrue(server.await("onStateChange " + P2PTransferStatus.TransferSuccess.getValue() + " ").matches("onStateChange 3 [0-9.]+;[0-9.]+"));
        // The suffix replaces a .unity3d extension (x.unity3d becomes x.pdl) but is appended to
        // other names (y.bytes becomes y.bytes.pdl).
        assertEquals("first file", read(new File(recv, "a/x.pdl")));
        assertEquals("second", read(new File(recv, "b/y.bytes.pdl")));
        // The merged batch file is removed once it has been split.
        assertFalse(new File(recv, ZipUtils.MergeFileName + "0").exists());
    }

    @Test
    public void aReceiverThatNeverAnswersFailsTheTransfer() throws Exception {
        File send = tmp.newFolder("send");
        write(new File(send, "a/x.unity3d"), "first file");
        write(new File(send, "diffP2PfileList.txt"), "101\na/x.unity3d\n");
        int port;
        // The socket takes a free port and closes it at once, so nothing listens there and the
        // client's connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Events client = bind(TransferClient.class, new Intent()
                .putExtra("receiverIP", "127.0.0.1")
                .putExtra("receiverPort", port)
                .putExtra("persistentDataPath", path(send))
                .putExtra("zipPath", path(send))
                .putExtra("transferFileSuffix", ".pdl"));

        // The error event's value carries the exception text.
        assertTrue(client.await("onStateChange " + P2PTransferStatus.TransferError.getValue()).contains("java.net.ConnectException"));
    }

    @Test
    public void aCutOffBatchKeepsOnlyTheFilesThatArrivedWhole() throws Exception {
        File recv = tmp.newFolder("recv");
        bind(TransferServer.class, new Intent().putExtra("savePath", path(recv)).putExtra("persistentDataPath", path(recv)));

        // The header lists two 10-byte files, but only 15 bytes follow before the socket closes.
        sendBatch("7;###:###a/x.unity3d:10:b/y.bytes:10:", "0123456789abcde");

        File merged = new File(recv, ZipUtils.MergeFileName + "0");
        // Waits until the split is done: the first file is there and the merged file is gone.
        await(() -> new File(recv, "a/x.pdl").exists() && !merged.exists());
        assertEquals("0123456789", read(new File(recv, "a/x.pdl")));
        // length is 0 both for an empty file and for one that was never made, so the five bytes
        // that did arrive for it are not kept either way.
        assertEquals(0, new File(recv, "b/y.bytes.pdl").length());
    }

    @Test
    public void aBatchNamingAFileOutsideTheFolderIsNotSplit() throws Exception {
        File recv = tmp.newFolder("recv");
        Events server = bind(TransferServer.class, new Intent().putExtra("savePath", path(recv)).putExtra("persistentDataPath", path(recv)));

        // "../evil" would resolve to a file beside recv, outside the save folder.
        sendBatch("7;###:###../evil:3:", "bad");

        // The server reports the refusal through onLogReport, naming the rejected path.
        assertTrue(server.await("onLogReport", "split failed").contains("Invalid file name: ../evil"));
        assertFalse(new File(recv.getParentFile(), "evil.pdl").exists());
    }

    /** Binds the service as a client would and registers a callback stub on its binder. */
    private Events bind(Class<? extends Service> cls, Intent intent) throws Exception {
        // create runs onCreate with the intent's extras; onBind is then called with the same
        // intent.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        services.add(controller);
        Events events = new Events();
        // On a local binder asInterface returns the service's own stub, so the callback is
        // registered in-process.
        IP2PAidlInterface.Stub.asInterface(controller.get().onBind(intent)).registerCallback(events);
        return events;
    }

    /** Sends one merged batch to the server's first port, as TransferClient does, and closes. */
    private static void sendBatch(String header, String bytes) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Retries on refused connections every 50 ms for up to ten seconds, since the server's
        // socket opens only some time after create.
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 16876)) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // writeUTF sends a two-byte length and the text; the file bytes follow with no
                // length of their own.
                out.writeUTF(header);
                out.write(bytes.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static final class Events extends OnStateChangeListener.Stub {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onStateChange(int state, String value) {
            // An empty value adds nothing, so "onStateChange 3" and "onStateChange 3 <value>" can
            // be told apart.
            events.add("onStateChange " + state + (value.isEmpty() ? "" : " " + value));
        }

        @Override
        public void onProgress(long transBytes, long totalBytes, double speedMBps) {
            events.add("onProgress " + transBytes);
        }

        @Override
        public void onDivideFileAsync(String fileName, String info, boolean divided) {
            events.add("onDivideFileAsync " + fileName + " " + divided);
        }

        @Override
        public void onLogReport(String log) {
            events.add("onLogReport " + log);
        }

        /** The next event that starts with the kind and holds the text. */
        String await(String kind, String... text) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            String event;
            // Each poll waits only for the time left; events that do not match are dropped, and a
            // null from poll ends the wait.
            while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (event.startsWith(kind) && (text.length == 0 || event.contains(text[0]))) {
                    return event;
                }
            }
            throw new AssertionError("no " + kind + " event");
        }
    }

    private interface Condition {
        boolean holds();
    }

    private static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checks every 50 ms for up to ten seconds; the assertion below checks once more so a late
        // success still passes.
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    private static String path(File dir) {
        // The trailing slash is needed because file names are appended directly to these paths.
        return dir.getAbsolutePath() + "/";
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
