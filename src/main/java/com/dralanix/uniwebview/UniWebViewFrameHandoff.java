/*
 * Hides the visible jump while a web view's frame changes. On API 26 and later, capture copies the
 * on-screen pixels of the given bounds with PixelCopy and places them as an ImageView over the
 * container's parent. It then makes the container transparent and runs applyFrame. finish(id)
 * waits for the WebView's visual state callback for that id and removes the cover on the next
 * animation frame. Timeouts of 300 ms for the copy and 2000 ms for the reveal fall back to cancel,
 * which restores the alpha, removes the cover and recycles the bitmap. A generation counter makes
 * every late callback ignore itself.
 */
package com.dralanix.uniwebview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class UniWebViewFrameHandoff {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Window window;
    private final android.widget.FrameLayout container;
    private final WebView webView;
    /**
     * Id of the capture whose cover is showing; -1 means none, and finish ignores any other id.
     */
    private long requestId = -1;
    private int generation;
    private android.graphics.Bitmap image;
    private ImageView cover;
    /**
     * The container's alpha before it was hidden, restored by cancel.
     */
    private float alpha;
    private Runnable captureTimeout, revealTimeout;

    UniWebViewFrameHandoff(Window window, android.widget.FrameLayout container, WebView webView) {
        this.window = window;
        this.container = container;
        this.webView = webView;
    }

    /**
     * Clears any earlier cover first. On the fallback paths the new frame is applied at once
     * without a cover.
     */
    @TargetApi(Build.VERSION_CODES.O)
    void capture(final long id, final Rect bounds, final Runnable applyFrame) {
        cancel();
        // PixelCopy from a Window needs API 26; an empty rectangle cannot back a bitmap.
        if (Build.VERSION.SDK_INT < 26 || bounds.isEmpty()) {
            applyFrame.run();
            return;
        }
        final ViewGroup parent = (ViewGroup) container.getParent();
        // A decor view width of 0 means the window is not laid out yet, so there is nothing to
        // copy.
        if (parent == null || window == null || window.getDecorView().getWidth() == 0) {
            applyFrame.run();
            return;
        }
        requestId = id;
        Log.d("UniWebViewFrameHandoff", "capture id=" + id);
        // cancel above already bumped generation, so this token identifies this capture alone.
        final int token = generation;
        final int[] origin = new int[2];
        parent.getLocationInWindow(origin);
        final Rect source = new Rect(bounds);
        // The bounds are relative to the parent, while PixelCopy wants window coordinates; e.g. a
        // parent at (0,100) turns bounds at (10,20) into a source at (10,120).
        source.offset(origin[0], origin[1]);
        final Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            cancel();
            applyFrame.run();
            return;
        }
        captureTimeout = new Runnable() {
            @Override public void run() {
                if (generation != token) return;
                captureTimeout = null;
                cancel();
                applyFrame.run();
            }
        };
        // If the copy has not reported within 300 ms, the frame is applied without a cover.
        handler.postDelayed(captureTimeout, 300);
        try {
            PixelCopy.request(window, source, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override public void onPixelCopyFinished(int result) {
                    // A result that arrives after cancel or the timeout is dropped, and its bitmap
                    // is freed here because nothing else holds it.
                    if (generation != token) {
                        bitmap.recycle();
                        return;
                    }
                    handler.removeCallbacks(captureTimeout);
                    captureTimeout = null;
                    // Also falls back if the container was moved to another parent, since the
                    // cover would sit in the wrong place.
                    if (result != PixelCopy.SUCCESS || container.getParent() != parent) {
                        Log.w("UniWebViewFrameHandoff", "capture fallback result=" + result);
                        bitmap.recycle();
                        cancel();
                        applyFrame.run();
                        return;
                    }
                    try {
                        ImageView view = new ImageView(container.getContext());
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        view.setImageBitmap(bitmap);
                        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        // The margins put the cover exactly where the pixels were copied from.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
                        params.leftMargin = bounds.left;
                        params.topMargin = bounds.top;
                        parent.addView(view, params);
                        cover = view;
                        image = bitmap;
                        alpha = container.getAlpha();
                        // With the real view transparent, the frame change underneath is hidden by
                        // the still image until cancel restores the alpha.
                        container.setAlpha(0);
                        Log.d("UniWebViewFrameHandoff", "cover ready id=" + id);
                        revealTimeout = new Runnable() {
                            @Override public void run() {
                                if (generation == token) cancel();
                            }
                        };
                        // Removes the cover after 2 s if finish never arrives for this id.
                        handler.postDelayed(revealTimeout, 2000);
                    } catch (RuntimeException error) {
                        // Once cover is set, the bitmap is also held in image and cancel recycles
                        // it; recycling here as well would free it twice.
                        if (cover == null) bitmap.recycle();
                        cancel();
                    }
                    // The new frame is applied whether or not the cover was placed.
                    applyFrame.run();
                }
            }, handler);
        } catch (RuntimeException error) {
            handler.removeCallbacks(captureTimeout);
            captureTimeout = null;
            bitmap.recycle();
            cancel();
            applyFrame.run();
        }
    }

    /**
     * Acts only for the id of the showing cover. The visual state callback fires once the WebView
     * content as of this call is ready to draw, and the cover is dropped one animation frame
     * later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void finish(final long id) {
        if (id != requestId || cover == null) return;
        final int token = generation;
        webView.postVisualStateCallback(id, new WebView.VisualStateCallback() {
            @Override public void onComplete(long ignored) {
                if (generation != token) return;
                Log.d("UniWebViewFrameHandoff", "visual ready id=" + id);
                webView.postOnAnimation(new Runnable() {
                    @Override public void run() {
                        if (generation == token) cancel();
                    }
                });
            }
        });
    }

    /**
     * Bumping generation invalidates every pending copy result, timeout and visual callback at
     * once.
     */
    void cancel() {
        ++generation;
        requestId = -1;
        if (captureTimeout != null) handler.removeCallbacks(captureTimeout);
        if (revealTimeout != null) handler.removeCallbacks(revealTimeout);
        captureTimeout = revealTimeout = null;
        if (cover != null) {
            container.setAlpha(alpha);
            cover.setImageDrawable(null);
            ViewGroup parent = (ViewGroup) cover.getParent();
            if (parent != null) parent.removeView(cover);
            cover = null;
        }
        if (image != null) {
            final Bitmap old = image;
            image = null;
            // The bitmap is recycled 64 ms after the cover is detached rather than immediately.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    old.recycle();
                }
            }, 64);
        }
    }
}
