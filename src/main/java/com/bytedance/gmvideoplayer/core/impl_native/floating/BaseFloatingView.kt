/*
 * Base for views that appear as their own window through the activity's WindowManager. The window
 * has a fixed size and is anchored at the top-left, so its x and y values place it. Its layout
 * params copy the activity window's fullscreen flag, its cutout mode on API 28+ and its system UI
 * visibility. show and dismiss add and remove the view, guarded by isShowing, and call the
 * onPageShow and onPageDismiss hooks that subclasses override for reporting.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import org.json.JSONException

internal abstract class BaseFloatingView(protected val activity: Activity, width: Int, height: Int) :
    FrameLayout(
        activity
    ) {
    protected val windowManager: WindowManager
    protected val windowLayoutParams: WindowManager.LayoutParams
    private var isShowing = false

    init {
        windowManager = activity.windowManager
        windowLayoutParams = WindowManager.LayoutParams()
        super.setBackgroundColor(Color.BLACK)
        windowLayoutParams.width = width
        windowLayoutParams.height = height
        windowLayoutParams.gravity = Gravity.LEFT or Gravity.TOP
        // Touches outside the window pass to the windows behind it, and the window never takes key
        // focus, so the activity stays usable around it.
        windowLayoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
        // Follow the host activity's fullscreen, cutout and system UI settings.
        if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0) {
            windowLayoutParams.flags =
                windowLayoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 28) {
            windowLayoutParams.layoutInDisplayCutoutMode =
                activity.window.attributes.layoutInDisplayCutoutMode
        }
        windowLayoutParams.systemUiVisibility = activity.window.attributes.systemUiVisibility
    }

    /**
     * When fromSwitchType is true, the window is added without calling onPageShow.
     */
    fun show(fromSwitchType: Boolean = false) {
        if (isShowing) {
            return
        }
        try {
            // isShowing is set only after addView succeeds, so a failed add leaves the state
            // unchanged. Any Throwable, including one thrown by onPageShow, is swallowed.
            windowManager.addView(this, windowLayoutParams)
            isShowing = true
            if (!fromSwitchType) {
                onPageShow()
            }
        } catch (ignored: Throwable) {
        }
    }

    fun dismiss(reason: Int, stayDuration: Long, currentPosition: Double, totalDuration: Double) {
        if (!isShowing) {
            return
        }
        try {
            // As in show, the flag changes only after removeView returns, and failures in the
            // removal or in onPageDismiss are ignored.
            windowManager.removeView(this)
            isShowing = false
            // Reason 2 removes the view without reporting a page dismiss.
            if (reason != 2) {
                onPageDismiss(reason, stayDuration, currentPosition, totalDuration)
            }
        } catch (ignored: Throwable) {
        }
    }

    fun isShowing(): Boolean {
        return isShowing
    }

    /**
     * The default hooks do nothing; show and dismiss call them inside their try blocks.
     */
    @Throws(JSONException::class)
    protected open fun onPageShow() {
    }

    @Throws(JSONException::class)
    protected open fun onPageDismiss(
        reason: Int,
        stayDuration: Long,
        currentPosition: Double,
        totalDuration: Double
    ) {
    }
}
