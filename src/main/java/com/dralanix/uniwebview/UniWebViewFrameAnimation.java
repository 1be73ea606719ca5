/*
 * Moves and scales a FrameLayout from its own laid-out size to a target rectangle, either animated
 * or at once. The container's measured size (the viewport) is captured on the first animate. The
 * scale is the target size over that viewport, and the top-left pivot makes the scaled view land
 * exactly on the target. A generation counter makes stale timers and posts ignore themselves. The
 * completion callback runs from finish, reached through the timed fallback or through cancel. When
 * the display size changes, updateDisplay cancels the animation and resets scale and viewport so
 * the next animate re-measures.
 */
package com.dralanix.uniwebview;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

final class UniWebViewFrameAnimation {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout container;
    /**
     * A viewport size of 0 means not yet measured; generation is bumped by each animate and each
     * finish.
     */
    private int generation, viewportHeight, viewportWidth;
    private Rect target;
    /**
     * A non-null completion marks an animation in progress; animate refuses to start another while
     * it is set.
     */
    private Runnable timer, completion;
    private int displayWidth, displayHeight;

    @SuppressWarnings("deprecation")
    UniWebViewFrameAnimation(FrameLayout container, int width, int height) {
        displayWidth = width;
        displayHeight = height;
        (this.container = container).setPivotX(0);
        container.setPivotY(0);
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    boolean hasViewport() {
        return viewportWidth > 0 && viewportHeight > 0;
    }

    /**
     * Returns false when the size is unchanged. Otherwise it ends any pending animation and clears
     * scale, viewport and target, so later calls re-measure at unscaled size.
     */
    boolean updateDisplay(int width, int height) {
        if (width == displayWidth && height == displayHeight) return false;
        cancel();
        container.animate().cancel();
        container.setScaleX(1);
        container.setScaleY(1);
        viewportWidth = viewportHeight = 0;
        target = null;
        displayWidth = width;
        displayHeight = height;
        return true;
    }

    @SuppressWarnings("deprecation")
    boolean animate(Rect target, int duration, int delay, Runnable completion) {
        if (this.completion != null ||
                target.isEmpty() ||
                duration < 0 ||
                delay < 0) return false;
        // Scaling does not change getWidth/getHeight, so measuring once gives the unscaled size
        // for every later animation.
        if (!hasViewport()) {
            viewportWidth = container.getWidth();
            viewportHeight = container.getHeight();
        }
        if (!hasViewport()) return false;
        final int token = ++generation;
        this.target = new Rect(target);
        this.completion = completion;
        final float scale = Settings.Global.getFloat(container.getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1);
        // Example: a viewport of 1080x1920 and a target of (0,0,540,960) give a scale of 0.5 on
        // each axis.
        container.animate()
                .setListener(null)
                .setUpdateListener(null)
                .x(target.left)
                .y(target.top)
                .scaleX((float) target.width() / viewportWidth)
                .scaleY((float) target.height() / viewportHeight)
                .setDuration(duration)
                .setStartDelay(delay)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        Log.d("UniWebViewFrameAnimation",
                "start viewport=" + viewportWidth + "x" + viewportHeight + " target=" + target);
        timer = new Runnable() {
            @Override public void run() {
                if (generation != token) return;
                Log.d("UniWebViewFrameAnimation",
                        "finished viewport=" + container.getWidth() + "x" + container.getHeight());
                finish();
            }
        };
        // Fallback finish time: animation length scaled by the system animator setting, plus one frame.
        final long cleanup = (long) (((long) duration + delay) * scale) + 17L;
        // The countdown starts on the next animation frame; the token check skips it if the
        // animation was cancelled in between.
        container.postOnAnimation(new Runnable() {
            @Override public void run() {
                if (generation == token) handler.postDelayed(timer, cleanup);
            }
        });
        return true;
    }

    /**
     * Cancelling first runs any pending completion. The transform is reapplied only when the
     * rectangle is different.
     */
    void setFrame(Rect target) {
        cancel();
        if (this.target == null || !this.target.equals(target)) {
            this.target = new Rect(target);
            applyTransform();
        }
    }

    private void applyTransform() {
        // Before the viewport is known, only the target is stored; it is applied at the next
        // cancel or setFrame after measuring.
        if (!hasViewport() || target == null) return;
        container.setX(target.left);
        container.setY(target.top);
        container.setScaleX((float) target.width() / viewportWidth);
        container.setScaleY((float) target.height() / viewportHeight);
    }

    void cancel() {
        if (completion == null) return;
        container.animate().cancel();
        applyTransform();
        finish();
    }

    /**
     * Bumping generation makes a queued timer do nothing. Completion is cleared before it runs, so
     * a callback that starts a new animation is not refused.
     */
    private void finish() {
        ++generation;
        if (timer != null) handler.removeCallbacks(timer);
        timer = null;
        Runnable done = completion;
        completion = null;
        if (done != null) done.run();
    }
}
