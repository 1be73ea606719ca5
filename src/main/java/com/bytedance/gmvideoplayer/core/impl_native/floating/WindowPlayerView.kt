/*
 * A floating player window, placed at x and y, that the user can drag. Touches inside the view's
 * bounds go to a FloatingTouchHandler. Its drag offsets are clamped so the window stays on screen,
 * added to the window's layout params and applied through updateViewLayout. Drag starts and ends
 * go to the OnDragListener, and show and dismiss are reported under the name "window" with
 * visibility type 0.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.impl_native.core.BaseNativePlayer
import com.bytedance.gmvideoplayer.core.impl_native.utils.DisplayUtils
import org.json.JSONException

/**
 * If either size is positive, both are passed on as given, so 400 by 0 stays 400 by 0. The
 * MATCH_PARENT defaults (-1) are not positive, so they become WRAP_CONTENT.
 */
internal class WindowPlayerView constructor(
    activity: Activity,
    player: BaseNativePlayer,
    x: Int,
    y: Int,
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.MATCH_PARENT
) : BaseFloatingPlayerView(
    activity, player,
    // Without a positive size the window wraps its content.
    if (width > 0 || height > 0) width else ViewGroup.LayoutParams.WRAP_CONTENT,
    if (width > 0 || height > 0) height else ViewGroup.LayoutParams.WRAP_CONTENT,
) {
    private val TAG = "WindowPlayerView"

    /**
     * Screen size is cached on first use; -1 means it has not been read yet.
     */
    private var screenWidth = -1
    private var screenHeight = -1

    /**
     * Moves the whole window by the clamped offsets rather than moving content inside the view.
     */
    private val dragHandler: FloatingTouchHandler = object : FloatingTouchHandler() {
        override fun onDrag(downX: Int, downY: Int, dX: Int, dY: Int) {
            val oX: Int = adjustDx(dX)
            val oY: Int = adjustDy(dY)
            windowLayoutParams.x = windowLayoutParams.x + oX
            windowLayoutParams.y = windowLayoutParams.y + oY
            windowManager.updateViewLayout(this@WindowPlayerView, windowLayoutParams)
        }
    }

    init {
        // Starting position, measured from the top-left corner where the base class anchors the
        // window.
        windowLayoutParams.x = x
        windowLayoutParams.y = y
    }

    // Limits the drag offset so the window stays inside the screen.
    private fun adjustDx(dx: Int): Int {
        // A step past the left edge is dropped entirely rather than cut short: at x 10 with dx -30
        // this returns 0 and the window stays at 10. A step past the right edge lands the window
        // flush with it: with a 1080 screen, x 900, width 200 and dx 50, it returns -20 and the
        // window moves to 880.
        if (windowLayoutParams.x + dx < 0) {
            return 0
        } else if (getScreenWidth() > 0 && windowLayoutParams.x + width + dx > getScreenWidth()) {
            return getScreenWidth() - windowLayoutParams.x - width
        }
        return dx
    }

    private fun adjustDy(dy: Int): Int {
        // Same clamping on the vertical axis, using the view's height and the screen height; a
        // screen height of 0 or less skips the bottom check.
        if (windowLayoutParams.y + dy < 0) {
            return 0
        } else if (getScreenHeight() > 0 && windowLayoutParams.y + height + dy > getScreenHeight()) {
            return getScreenHeight() - windowLayoutParams.y - height
        }
        return dy
    }

    private fun getScreenHeight(): Int {
        // Only a negative cached value triggers a new read, so a reading of 0 is kept and leaves
        // the bottom bound disabled.
        if (screenHeight < 0) {
            screenHeight = DisplayUtils.getScreenHeight(context)
        }
        return screenHeight
    }

    private fun getScreenWidth(): Int {
        if (screenWidth < 0) {
            screenWidth = DisplayUtils.getScreenWidth(context)
        }
        return screenWidth
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Touches outside the view's bounds, and touches the drag handler does not consume, fall
        // through to super, which runs the overlay click listener.
        if (touchInRange(event)) {
            if (dragHandler.onTouch(this, event)) {
                // Only DOWN and UP are reported, as the start and end of a drag; other consumed
                // actions are not reported.
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    onDragListener?.onDrag(this, com.bytedance.gmvideoplayer.core.impl_native.floating.OnDragListener.STATE_DOWN)
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    onDragListener?.onDrag(this, com.bytedance.gmvideoplayer.core.impl_native.floating.OnDragListener.STATE_UP)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun touchInRange(event: MotionEvent?): Boolean {
        // A null event yields -1 coordinates, which fail the range check below.
        val x = event?.x ?: -1f
        val y = event?.y ?: -1f
        if (width < 0 || height < 0) {
            return false
        }
        PlayerLog.debug(
            TAG, "x = $x y = $y " +
                    "width = $width " +
                    "height = $height"
        )
        // The bounds are strict, so a touch at exactly 0, or exactly at the width or height, does
        // not count.
        return x > 0 && x < width && y > 0 && y < height
    }

    @Throws(JSONException::class)
    override fun onPageShow() {
        FloatingEventReporter.reportPageShow("window")
        // Type 0 marks this window variant for the visibility listener; the full-screen view uses
        // 1.
        visibleListener?.onFloatingVisibilityChanged(0)
    }

    @Throws(JSONException::class)
    override fun onPageDismiss(reason: Int, stayDuration: Long, currentPosition: Double, totalDuration: Double) {
        FloatingEventReporter.reportPageDismiss(
            "window",
            reason,
            stayDuration,
            currentPosition,
            totalDuration
        )
        visibleListener?.onFloatingVisibilityChangedWithReason(
            0,
            reason
        )
    }
}
