/*
 * Stand-in for the phone's display compositor, as a Robolectric shadow of VirtualDisplay
 * (registered in src/test/resources/robolectric.properties): it keeps each virtual display made
 * with a surface, and mirror(view) draws a frame of the screen (the view) at the display's size and
 * posts it to the surface of each one still shown, as the compositor mirrors the screen into a
 * projection's display; the image reader behind the surface (ShadowImageReader) takes it as one
 * image. Otherwise a virtual display is the platform's own.
 */
package com.android.apps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    private static final List<VirtualDisplay> displays = new CopyOnWriteArrayList<>();

    @RealObject
    private VirtualDisplay real;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) throws Exception {
        set("mGlobal", global);
        set("mDisplay", display);
        set("mToken", token);
        set("mSurface", surface);
        if (surface != null) {
            displays.add(real);
        }
    }

    private void set(String name, Object value) throws Exception {
        Field field = VirtualDisplay.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(real, value);
    }

    /**
     * Draws the view once as a frame of each virtual display that is not released and posts it to
     * the display's surface; returns how many took the frame. Call it on the main thread.
     */
    public static int mirror(View screen) {
        int frames = 0;
        for (VirtualDisplay display : displays) {
            Display shown = display.getDisplay();
            try {
                if (shown.isValid()) {
                    Bitmap frame = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(frame);
                    canvas.scale((float) shown.getWidth() / Math.max(1, screen.getWidth()),
                            (float) shown.getHeight() / Math.max(1, screen.getHeight()));
                    screen.draw(canvas);
                    if (ShadowImageReader.post(display.getSurface(), frame)) {
                        frames++;
                        continue;
                    }
                }
            } catch (Exception e) {
                // the display can take no frame any more
            }
            displays.remove(display);
        }
        return frames;
    }
}
