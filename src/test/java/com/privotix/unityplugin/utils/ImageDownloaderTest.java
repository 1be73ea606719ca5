/*
 * Tests ImageDownloader.downloadImages against a local HttpServer that serves a real PNG resource
 * at /icon.png, a 404 at /missing.png, a reply delayed by two seconds at /slow.png, and a short
 * text body anywhere else. Each test calls download, which starts the batch with a 500 ms timeout
 * and runs the Robolectric main looper until the completion callback has run, then returns how
 * many times it ran. The requests counter is shared by the server threads and the assertions, and
 * shows which URLs actually reached the network. A fresh server on a free port is started before
 * each test and stopped after it.
 */
package com.privotix.unityplugin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Images fetched from a server on 127.0.0.1 and saved as JPEG files. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_info.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the two-second sleep for /slow.png
        // does not hold up the other requests of the same batch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/icon.png") ? png : "no image".getBytes(StandardCharsets.UTF_8);
            try {
                if (path.equals("/slow.png")) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ignored) {
                // answer at once
            }
            // The content length is the body length, so the client reads exactly the PNG or the
            // text and then sees the exchange close.
            exchange.sendResponseHeaders(path.equals("/missing.png") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, for the first completion, then idles
     * once more after 100 ms so a second completion call would also be counted.
     */
    private int download(java.util.List<String> urls, String dir) throws InterruptedException {
        AtomicInteger finished = new AtomicInteger();
        ImageDownloader.downloadImages(urls, dir, 500, finished::incrementAndGet);
        for (int i = 0; i < 250 && finished.get() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return finished.get();
    }

    @Test
    public void anImageIsSavedAsJpegAndEveryFailureStillFinishes() throws Exception {
        // The notification subfolder does not exist yet, so the saved file shows the download
        // creates it.
        String dir = folder.getRoot().getPath() + "/notification/";
        long start = System.currentTimeMillis();
        // Not found, too slow for the 500 ms timeout, and a bad URL.
        assertEquals(1, download(Arrays.asList(base + "icon.png", base + "missing.png", base + "slow.png",
                "no-scheme/bad.png"), dir));
        // 1900 ms is below the server's 2000 ms sleep, so the batch must have given up on
        // /slow.png at its timeout rather than waited for it.
        assertTrue(System.currentTimeMillis() - start < 1900);

        byte[] saved = Files.readAllBytes(Paths.get(dir, "icon.png"));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG bytes were re-encoded and not
        // copied as served.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved, 2));
        // The folder holds only icon.png, so none of the three failures leaves a file behind.
        assertEquals(Collections.singletonList("icon.png"), Arrays.asList(new File(dir).list()));
        // Three requests reach the server; the URL without a scheme never does.
        assertEquals(3, requests.get());
    }

    @Test
    public void anImageAlreadyOnDiskIsNotFetchedAgain() throws Exception {
        String dir = folder.getRoot().getPath() + "/";
        assertEquals(1, download(Collections.singletonList(base + "icon.png"), dir));
        // The second batch still reports completion once, but the request count stays at 1 because
        // the file is already in the folder.
        assertEquals(1, download(Collections.singletonList(base + "icon.png"), dir));
        assertEquals(1, requests.get());
    }
}
