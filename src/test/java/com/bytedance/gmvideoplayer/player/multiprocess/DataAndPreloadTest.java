/*
 * Covers two cross-process paths. In the first, a byte DataSource in the main process is wrapped
 * by OffsetDataSource and MainDataReader and sent to a RemotePlayer as an InterprocessDataSource
 * binder. The Recorder on the player side then reads it. In the second, PreloadManager calls go
 * through MainPreloadManager and the preload service to the Cache manager defined here.
 * Players.remote carries each binder through Parcels, so even within one process every call goes
 * through marshalling. Cache keeps its config and urls in statics, so the Parcel test clears them
 * first, and teardown clears the real-binding property.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bytedance.gmvideoplayer.Players;
import com.bytedance.gmvideoplayer.core.impl.PlayerPreloader;
import com.bytedance.gmvideoplayer.player.base.api.DataSource;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadConfig;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadListener;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadManager;
import com.bytedance.gmvideoplayer.player.base.utils.OffsetDataSource;
import com.bytedance.gmvideoplayer.player.multiprocess.main.MainDataReader;
import com.bytedance.gmvideoplayer.player.multiprocess.main.MainPreloadManager;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.RemotePlayer;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.RemotePreloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Data from the main process read in the player process, and the preload manager through its proxy. */
@RunWith(RobolectricTestRunner.class)
public class DataAndPreloadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Bytes in memory, as the native plugin hands them over. */
    private static final class Bytes implements DataSource {
        /**
         * Byte i holds the value i, so each value read back equals its index in this array.
         */
        final byte[] bytes = new byte[64];
        boolean closed;

        Bytes() {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) i;
            }
        }

        @Override
        public long size() {
            return bytes.length;
        }

        @Override
        public int read(long position, byte[] buffer, int offset, int size) {
            // Copies at most what lies past position: reading 8 at position 61 of 64 copies only
            // 3.
            int n = (int) Math.min(size, bytes.length - position);
            System.arraycopy(bytes, (int) position, buffer, offset, n);
            return n;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void dataPastItsOffsetIsReadInThePlayerProcess() throws Exception {
        // Constructing RemotePlayer creates its Recorder; the wait makes sure it exists before its
        // binder is taken.
        RemotePlayer process = new RemotePlayer(app, Players.Recorder.class.getName());
        Players.idleUntil(() -> Players.Recorder.last != null);
        IDemandPlayerBehaviourWrapper player = IDemandPlayerBehaviourWrapper.Stub.asInterface(
                Players.remote(process.getPlayer().asBinder()));
        Bytes bytes = new Bytes();
        // The reader goes to the player process as a binder; its reads come back through Parcels.
        player.setEventListener(InterprocessDataSource.Stub.asInterface(
                Players.remote(new MainDataReader(new OffsetDataSource(bytes, 16)))));
        // Recorder.last.data is filled once the reader has crossed to the player, so this wait
        // covers the delivery.
        Players.idleUntil(() -> Players.Recorder.last.data != null);

        DataSource data = Players.Recorder.last.data;
        // 64 bytes minus the 16-byte offset leaves 48.
        assertEquals(48, data.size());
        byte[] buffer = new byte[8];
        assertEquals(4, data.read(10, buffer, 2, 4));
        // Position 10 past the offset is index 26, so four bytes land in buffer[2..5] as 26 to 29
        // and the rest stays zero.
        assertArrayEquals(new byte[] {0, 0, 26, 27, 28, 29, 0, 0}, buffer);
        // Past the end only what is left comes back.
        assertEquals(3, data.read(45, buffer, 0, 8));
        // Position 45 is index 61, so only 61, 62 and 63 are read, and buffer[2] holds the last of
        // them.
        assertEquals(63, buffer[2]);
        // A zero-length read returns 0.
        assertEquals(0, data.read(0, buffer, 0, 0));
        data.close();
        // Closing the remote DataSource reaches Bytes.close() back in this process.
        assertTrue(bytes.closed);
        // An offset of 80 past a 64-byte source gives size 0 rather than a negative size.
        assertEquals(0, new OffsetDataSource(bytes, 80).size());
    }

    /** A preload manager that caches each url at once under /cache. */
    public static final class Cache implements PreloadManager {
        static PreloadConfig config;
        static final List<String> cached = new ArrayList<>();

        @Override
        public void init(Context context, PreloadConfig config) {
            Cache.config = config;
        }

        @Override
        public void preload(String url, PreloadListener listener) {
            cached.add(url);
            if (url.startsWith("http")) {
                // The path number is the list size after adding, so the first url gets /cache/1.
                listener.onSuccess(url, "/cache/" + cached.size());
            } else {
                // A url without http fails with code 7 but stays in cached, so getProgress still
                // reports 1 for it.
                listener.onError(url, 7, "not a web address");
            }
        }

        @Override
        public String getCachePath(String url) {
            // indexOf finds the first occurrence, so a url preloaded twice keeps its first path.
            return cached.contains(url) ? "/cache/" + (cached.indexOf(url) + 1) : null;
        }

        @Override
        public void clearCache() {
            cached.clear();
        }

        @Override
        public float getProgress(String url) {
            return cached.contains(url) ? 1f : 0f;
        }
    }

    @Test
    public void thePreloadManagerIsInitialisedAndUsedThroughItsProxy() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // With true the registry returns a MainPreloadManager proxy, and the repeated call gets
        // the same instance.
        PreloadManager preloader = PlayerPreloader.INSTANCE.getPreloader(app, Cache.class, true);
        assertTrue(preloader instanceof MainPreloadManager);
        assertSame(preloader, PlayerPreloader.INSTANCE.getPreloader(app, Cache.class, true));

        List<String> results = new ArrayList<>();
        PreloadListener listener = new PreloadListener() {
            @Override
            public void onSuccess(String url, String path) {
                results.add(url + " -> " + path);
            }

            @Override
            public void onError(String url, int errorCode, String message) {
                results.add(url + " ! " + errorCode + " " + message);
            }
        };
        // Before the service is connected the config and the urls wait.
        preloader.init(app, new PreloadConfig("/cache", 100, 7));
        preloader.preload("http://127.0.0.1/a.mp4", listener);
        preloader.preload("b.mp4", listener);
        // Both queued preloads complete once the service connects, so waiting for two results
        // covers the connection and the queued calls.
        Players.idleUntil(() -> results.size() == 2);

        assertEquals(100, Cache.config.getMaxCacheSize());
        assertEquals("/cache", Cache.config.getCacheDirPath());
        // a.mp4 was added first and gets /cache/1; b.mp4 fails with code 7 but is still recorded.
        assertEquals(List.of("http://127.0.0.1/a.mp4 -> /cache/1", "b.mp4 ! 7 not a web address"), results);
        assertEquals("/cache/1", preloader.getCachePath("http://127.0.0.1/a.mp4"));
        // b.mp4 reports progress 1 although its preload failed, because Cache counts any recorded
        // url.
        assertEquals(1f, preloader.getProgress("b.mp4"), 0);
        preloader.clearCache();
        // clearCache reaches Cache through the proxy and empties its list, so b.mp4 no longer has
        // a path.
        assertEquals(null, preloader.getCachePath("b.mp4"));
        // In one process the manager is the registry's own.
        assertSame(PlayerPreloader.INSTANCE.getPreloader(app, Cache.class, false),
                PlayerPreloader.INSTANCE.getPreloader(app, Cache.class, false));
    }

    @Test
    public void thePreloadContractCrossesParcels() {
        // cached is static and may still hold urls from the other test; clearing it makes c.mp4
        // position 1.
        Cache.cached.clear();
        IPreloadService service = IPreloadService.PreloadServiceStub.asInterface(
                Players.remote(new RemotePreloadService(app, Cache.class.getName())));
        List<String> results = new ArrayList<>();
        // preload(PreloadConfig) delivers the config to Cache.init, and setCallback starts
        // preloading the url with the wrapped listener.
        service.preload(new PreloadConfig(null, 5, 6));
        service.setCallback("http://127.0.0.1/c.mp4", new PreloadListenerWrapper.PreloadListenerWrapperStub() {
            @Override
            public void onPreloadComplete(String url, String path) {
                results.add(url + " -> " + path);
            }

            @Override
            public void onPreloadError(String url, int errCode, String errInfo) {
                results.add(url + " ! " + errCode);
            }
        });

        assertEquals(6, Cache.config.getMaxCacheAge());
        // A null cache directory crosses the Parcel as null.
        assertNull(Cache.config.getCacheDirPath());
        // The result is already there without idling any looper, so this path delivers it within
        // the setCallback call.
        assertEquals(List.of("http://127.0.0.1/c.mp4 -> /cache/1"), results);
        assertEquals("/cache/1", service.getPreloadInfo("http://127.0.0.1/c.mp4"));
        assertEquals(1f, service.getProgress("http://127.0.0.1/c.mp4"), 0);
        service.release();
        // release() cleared Cache's list, so the url no longer has a path.
        assertNull(service.getPreloadInfo("http://127.0.0.1/c.mp4"));
    }
}
