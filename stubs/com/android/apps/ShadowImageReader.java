/*
 * Stand-in for the buffer queue behind an image reader's surface, as a Robolectric shadow of
 * ImageReader (registered in src/test/resources/robolectric.properties, in both graphics modes):
 * each frame that the compositor (ShadowVirtualDisplay) posts to the reader's surface waits as one
 * image, at most maxImages of them (the oldest gives way), and each acquire hands out the oldest,
 * one plane holding the frame's pixels as the bitmap lays them out (RGBA_8888, 4 bytes a pixel).
 * The listener hears of each frame as the platform tells it. Otherwise a reader is the platform's own.
 */
package com.android.apps;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ImageReader.class)
public class ShadowImageReader {
    // ImageReader's answers to an acquire
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    private static final Map<Surface, ShadowImageReader> readers = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader real;
    private Surface surface;
    private final ArrayDeque<Bitmap> frames = new ArrayDeque<>();
    private int acquired;

    @Implementation
    protected synchronized Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface();
            readers.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) throws Exception {
        if (acquired >= real.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        Bitmap frame = frames.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        pixels.rewind();
        Constructor<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane")
                .getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        Object planes = Array.newInstance(plane.getDeclaringClass(), 1);
        Array.set(planes, 0, plane.newInstance(image, frame.getRowBytes(), 4, pixels));
        Field field = image.getClass().getDeclaredField("mPlanes");
        field.setAccessible(true);
        field.set(image, planes);
        acquired++;
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        acquired--;
    }

    @Implementation
    protected synchronized void nativeClose() {
        readers.remove(surface);
        frames.clear();
    }

    /**
     * Posts a frame (the reader's size) to the surface as a display does: the reader that the
     * surface belongs to takes it and tells its listener. False if no open reader has the surface.
     */
    public static boolean post(Surface surface, Bitmap frame) throws Exception {
        ShadowImageReader reader = readers.get(surface);
        if (reader == null) {
            return false;
        }
        synchronized (reader) {
            if (reader.frames.size() >= reader.real.getMaxImages()) {
                reader.frames.poll();
            }
            reader.frames.add(frame);
        }
        Method event = ImageReader.class.getDeclaredMethod("postEventFromNative", Object.class);
        event.setAccessible(true);
        event.invoke(null, new WeakReference<>(reader.real));
        return true;
    }
}
