/*
 * Helpers for Robolectric video player tests. idleUntil repeatedly drains the paused main looper
 * while background threads post work to it, until a condition holds or time runs out. remote hides
 * a binder's local interface, so asInterface builds a Proxy and each call goes through Parcels.
 * States turns listener callbacks into strings. Renderer reports ready at once, and Recorder logs
 * the calls it receives in calls so tests can compare the order.
 */
package com.bytedance.gmvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import com.bytedance.gmvideoplayer.player.base.api.DataSource;
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions;
import com.bytedance.gmvideoplayer.player.base.api.Player;
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener;
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener;
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface;
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer;
import com.bytedance.gmvideoplayer.render.base.VideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Test helpers for the video player: a player that records its calls, a renderer, a listener. */
public final class Players {
    private Players() {
    }

    /** Runs the main looper until done, giving the player's background threads time to work. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep, so it gives up after about three seconds. It never
        // fails by itself, so callers must assert the outcome.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Runs the tasks that background threads posted to the paused main looper, so their
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Drains tasks posted after the condition became true or the rounds ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A binder of another process, as its proxy side sees it: no local interface, so every call
     * goes through Parcels to the binder behind it.
     */
    public static IBinder remote(IBinder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With no local interface, a Stub's asInterface returns its Proxy, which exercises
                // the marshalling code.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passes the Parcels unchanged, so the target's onTransact reads exactly what the
                // proxy wrote.
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /** Records each state change as "state/subState", "load/state" or "size/w x h". */
    public static final class States implements PlayerStateListener {
        public final List<String> seen = new ArrayList<>();

        @Override
        public void onPlayerStateChanged(int state, int subState, String msg) {
            // A zero subState is left out. For example, state 3 with subState 0 gives "state/3",
            // and with subState 2 it gives "state/3/2".
            seen.add("state/" + state + (subState != 0 ? "/" + subState : ""));
        }

        @Override
        public void onLoadStateChanged(int loadState) {
            seen.add("load/" + loadState);
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            // For example, 640 by 480 is recorded as "size/640x480".
            seen.add("size/" + width + "x" + height);
        }
    }

    /** A renderer that is ready at once, with texture 7 and no surface. */
    public static final class Renderer implements VideoRenderer<Long> {
        public boolean released;

        @Override
        public Long getTexture() {
            return 7L;
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public void init(Context context, int videoWidth, int videoHeight, boolean horizontalFlip, boolean verticalFlip,
                         boolean isLinearColorSpace, Function0<Unit> callback) {
            // The callback runs synchronously inside init, so code waiting for the renderer
            // continues on the same thread before init returns.
            callback.invoke();
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void drawFrame() {
        }

        @Override
        public void release() {
            released = true;
        }
    }

    /** A player that records the calls it gets, made by name as the player process does. */
    public static class Recorder implements PlayerSurface, VideoPlayer {
        /**
         * Overwritten by each new Recorder. Tests read it to reach the instance that was created
         * by class name.
         */
        public static Recorder last;
        public final List<String> calls = new ArrayList<>();
        public final List<PlayerStateListener> listeners = new ArrayList<>();
        public boolean playing;
        public DataSource data;
        public AspectRatio aspectRatio;

        /**
         * The context is not kept.
         */
        public Recorder(Context context) {
            last = this;
        }

        @Override public Player getBehaviour() { return this; }
        @Override public void setSurface(Surface surface) { calls.add("setSurface"); }
        @Override public void release() { calls.add("release"); }
        @Override public void setUrl(String url) { calls.add("setUrl " + url); }
        /**
         * Records the options' data offset. A null options would throw here.
         */
        @Override public void setUrlWithOptions(String url, PlaybackOptions options) { calls.add("setUrlWithOptions " + url + " " + options.getDataOffset()); }
        /**
         * isPlaying reports this flag, which pause and stop clear.
         */
        @Override public void play() { calls.add("play"); playing = true; }
        @Override public void pause() { calls.add("pause"); playing = false; }
        @Override public void stop() { calls.add("stop"); playing = false; }
        /**
         * Kept so tests can push state changes into the registered listeners.
         */
        @Override public void addPlayerStateListener(PlayerStateListener listener) { listeners.add(listener); }
        @Override public void removePlayerStateListener(PlayerStateListener listener) { listeners.remove(listener); }
        /**
         * Event listeners are ignored and not recorded.
         */
        @Override public void addPlayerEventListener(PlayerEventListener listener) { }
        @Override public void removePlayerEventListener(PlayerEventListener listener) { }
        @Override public boolean isPlaying() { return playing; }
        /**
         * Fixed volume, time and duration values, so tests can check that they are passed through
         * unchanged.
         */
        @Override public float getCurrentVolume() { return 0.25f; }
        @Override public void setVolume(float volume) { calls.add("setVolume " + volume); }
        @Override public AspectRatio getAspectRatio() { return aspectRatio; }
        /**
         * Aspect ratio and data are stored for inspection but not added to calls.
         */
        @Override public void setAspectRatio(AspectRatio ratio) { aspectRatio = ratio; }
        @Override public void setData(DataSource source) { data = source; }
        @Override public void setLoop(boolean loop) { calls.add("setLoop " + loop); }
        @Override public void seekTo(double seconds) { calls.add("seekTo " + seconds); }
        @Override public double getTime() { return 2.5; }
        @Override public double getDuration() { return 9.0; }
        @Override public void setSpeed(double speed) { calls.add("setSpeed " + speed); }
    }
}
