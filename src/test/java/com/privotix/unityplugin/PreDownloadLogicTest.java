/*
 * Stages an override next to a persistent assets folder at version 1.0.0.12.34, runs
 * PreDownloadLogic.check, and reads its single result from the callback. On the PreDownload path
 * the check posts to a local server and moves the files only if the listed versions include the
 * staged 1.0.0.12.35. SlowUpdate checks the file MD5s first and asks no server. Each test checks
 * the moved or kept files, the version written, and whether the version preference is emptied.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The pre-download check: a staged override, named by the "__SDKOverride*__" preferences, is
 * verified and moved into the persistent assets; a PreDownload one only once the server at
 * "__SDKOverrideServerHttpUrl__" lists its target version. The server here is a local one.
 */
@RunWith(RobolectricTestRunner.class)
public class PreDownloadLogicTest {
    /**
     * Content of the staged file; its MD5 decides whether verification passes.
     */
    private static final byte[] NEW_FILE = "patched document".getBytes(StandardCharsets.UTF_8);

    private Activity activity;
    private File persist;
    private File staged;
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    /**
     * A single slot that the callback writes and await polls; null means no result has arrived
     * yet.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfo.Init(activity.getApplication(), true);
        persist = new File(activity.getFilesDir(), "persist");
        // The current version 1.0.0.12.34 supplies the first half of the staged folder name
        // 12.34--12.35.
        write(new File(persist, "version/android/realversion.xml"), "<root realversion=\"1.0.0.12.34\" />".getBytes(StandardCharsets.UTF_8));
        PreDownloadLogic.setPersistentAssetsDataPath(persist.getAbsolutePath());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void serverListingTheTargetLetsTheOverrideIn() throws Exception {
        stage("PreDownload", md5(NEW_FILE));
        serve("{\"Code\":0,\"ClientVersion\":\"1.0.0.12.33;1.0.0.12.35\"}");

        // check returns at once the type it found in the preferences; the outcome arrives later
        // through the callback.
        assertEquals("PreDownload", PreDownloadLogic.check(activity, callback()));

        assertEquals("onSucceeded", await());
        // Exactly one POST is made, with channel=nil and the zone id 7 taken from the preferences.
        assertEquals("[POST channel=nil&zoneid=7]", requests.toString());
        assertArrayEquals(NEW_FILE, Files.readAllBytes(new File(persist, "Document/a.bin").toPath()));
        // The version is now read from the moved realversion_u5.xml, which says 1.0.0.12.35.
        assertEquals("1.0.0.12.35", AppInfo.getExternalRealVersion(persist.getAbsolutePath()));
        assertFalse(new File(staged, "Document/a.bin").exists());
        // On success the PreDownload preference is emptied.
        assertEquals("", Utile.GetSharedPreferences(activity, "__SDKOverrideVersionPreDownload__", ""));
        // getPreDownloadType returns 1 after a PreDownload override has been applied.
        assertEquals(1, AppInfo.getPreDownloadType());
    }

    @Test
    public void serverWithoutTheTargetLeavesTheOverrideStaged() throws Exception {
        stage("PreDownload", md5(NEW_FILE));
        // The server lists only the current version, not the target 12.35.
        serve("{\"Code\":0,\"ClientVersion\":\"1.0.0.12.34\"}");

        PreDownloadLogic.check(activity, callback());

        assertEquals("onFailed SDKOverride_ServerVersionsNotMatched", await());
        assertTrue(new File(staged, "Document/a.bin").exists());
        // On a mismatch the PreDownload preference keeps its value, so the override is still named
        // for a later check.
        assertEquals("12.34--12.35", Utile.GetSharedPreferences(activity, "__SDKOverrideVersionPreDownload__", ""));
    }

    @Test
    public void slowUpdateIsVerifiedBeforeAnyMoveWithoutAskingAServer() throws Exception {
        // The MD5 listed is that of other bytes, so a.bin fails verification.
        stage("SlowUpdate", md5("something else".getBytes(StandardCharsets.UTF_8)));

        assertEquals("SlowUpdate", PreDownloadLogic.check(activity, callback()));

        // No server was started, so this failure can only come from verification.
        assertEquals("onFailed SDKOverride_AssetsPathMD5Invalid", await());
        assertTrue(new File(staged, "Document/a.bin").exists());
        assertFalse(new File(persist, "Document/a.bin").exists());
        // A SlowUpdate is consumed by its first try.
        assertEquals("", Utile.GetSharedPreferences(activity, "__SDKOverrideVersionSlowUpdate__", ""));
    }

    /** Stages version 12.34--12.35 under <files>/override and names it in the preferences. */
    private void stage(String type, String md5) throws Exception {
        File base = new File(activity.getFilesDir(), "override");
        staged = new File(base, "12.34--12.35");
        write(new File(staged, "Document/a.bin"), NEW_FILE);
        write(new File(staged, "version/android/realversion_u5.xml"), "<root realversion=\"1.0.0.12.35\" />".getBytes(StandardCharsets.UTF_8));
        // The patch list gives an MD5 for a.bin only; the version file is listed without one.
        write(new File(staged, "PatchFileList_SDK.xml"), ("<root><item name=\"Document/a.bin\" md5=\"" + md5 + "\"/>"
                + "<item name=\"version/android/realversion_u5.xml\"/></root>").getBytes(StandardCharsets.UTF_8));
        // This preference names the parent folder, and the version preference names the subfolder
        // inside it.
        Utile.SetSharedPreferences(activity, "__SDKOverrideAssetsPath__", base.getAbsolutePath(), true);
        Utile.SetSharedPreferences(activity, "__SDKOverrideVersion" + type + "__", "12.34--12.35", true);
        Utile.SetSharedPreferences(activity, "__SDKOverrideTimeStart__", "0", true);
        Utile.SetSharedPreferences(activity, "__SDKOverrideZoneId__", "7", true);
    }

    /** A local server that answers every request with the body, and notes its method and query. */
    private void serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The request body is read in full before the reply, so the client's write
                // completes.
                in.readAllBytes();
            }
            // The handler runs on the server's thread while the test reads the list, hence the
            // lock.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The check reads the server address from this preference, so it must be written before
        // check runs.
        Utile.SetSharedPreferences(activity, "__SDKOverrideServerHttpUrl__", "http://127.0.0.1:" + server.getAddress().getPort() + "/", true);
    }

    private PreDownloadLogic.CheckResult callback() {
        return new PreDownloadLogic.CheckResult() {
            @Override
            public void onSucceeded() {
                result[0] = "onSucceeded";
            }

            @Override
            public void onFailed(PreDownloadLogic.kResultCode errorCode, String errorMsg) {
                result[0] = "onFailed " + errorCode;
            }
        };
    }

    /**
     * Results come through the main looper; it is run while the request and the copy thread work.
     * Its clock moves slower than real time, so the check's own fallback timer (twice the 2 s
     * request timeout) cannot overtake a local answer.
     */
    private Object await() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Gives up after 10 s of real time and returns null, which then fails the caller's
        // assertion.
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        return result[0];
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Writes two lower-case hex digits per byte, giving the 32-character form written into
            // the patch list.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
