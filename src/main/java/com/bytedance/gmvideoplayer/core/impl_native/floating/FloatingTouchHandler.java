/*
 * Turns raw touch events on a view into drag callbacks or a click. A down records the start point,
 * moves past a slop distance switch to dragging and pass per-event deltas to onDrag, and an up
 * ends the drag, clicking the view only when no drag happened and the press was short. Subclasses
 * override the three empty hooks to act on the drag.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating;

import android.view.MotionEvent;
import android.view.View;

import com.bytedance.gmvideoplayer.core.impl_native.utils.DisplayUtils;

public class FloatingTouchHandler {

    private enum DragState {
        STATE_MOVE, STATE_STOP
    }

    private static final int TOUCH_SLOP_FACTOR = 4;
    private static final int CLICK_TIMEOUT_MS = 1000;
    private DragState dragState = DragState.STATE_STOP;
    private int lastRawX;
    private int lastRawY;
    private int downRawX;
    private int downRawY;
    private long downTime;

    public boolean onTouch(View v, MotionEvent e) {
        // The slop is four times what DisplayUtils gives for 1dp, recomputed on each event; if 1dp
        // is 3 px the slop is 12 px.
        int mTouchSlop = TOUCH_SLOP_FACTOR * DisplayUtils.INSTANCE.dpToPx(v.getContext(), 1.0F);
        int rawX = (int) e.getRawX();
        int rawY = (int) e.getRawY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragState = DragState.STATE_STOP;
                downRawX = rawX;
                downRawY = rawY;
                lastRawY = rawY;
                lastRawX = rawX;
                downTime = e.getEventTime();
                onDragStart(rawX, rawY);
                break;

            case MotionEvent.ACTION_MOVE:
                // Measured from the down point rather than the last event, so slow creeping still
                // starts a drag once the total offset reaches the slop.
                if (Math.abs(rawX - downRawX) >= mTouchSlop
                        || Math.abs(rawY - downRawY) >= mTouchSlop) {
                    if (dragState != DragState.STATE_MOVE) {
                        dragState = DragState.STATE_MOVE;
                    }
                } else {
                    // Still within the touch slop and no drag in progress: not handled
                    if (dragState == DragState.STATE_STOP) {
                        return false;
                    }
                }

                // Once dragging starts it stays on until the up event, so small later moves still
                // reach onDrag; the first delta is taken from the down point.
                onDrag(lastRawX, lastRawY, rawX - lastRawX, rawY - lastRawY);

                lastRawY = rawY;
                lastRawX = rawX;
                dragState = DragState.STATE_MOVE;
                break;

            case MotionEvent.ACTION_UP:
                onDragEnd(rawX, rawY);
                // A click needs no drag and under 1000 ms from down to up, e.g. a 300 ms tap
                // inside the slop clicks, a 1200 ms hold does not.
                if (dragState != DragState.STATE_MOVE && e.getEventTime() - downTime < CLICK_TIMEOUT_MS) {
                    v.performClick();
                }

                dragState = DragState.STATE_STOP;
                break;

            default:
                // Other actions, such as cancel, are reported unhandled and leave the drag state
                // as it was.
                return false;
        }
        return true;

    }

    protected void onDragStart(int rawX, int rawY) {

    }

    /**
     * Receives the previous raw point and the change since it, so adding dx and dy gives the
     * current point.
     */
    protected void onDrag(int rawX, int rawY, int dx, int dy) {

    }

    protected void onDragEnd(int rawX, int rawY) {

    }
}
