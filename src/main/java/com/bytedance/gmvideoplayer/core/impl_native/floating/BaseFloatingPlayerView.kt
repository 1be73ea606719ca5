/*
 * Shows a native player's view in a floating window, inside a 16:9 container that also holds an
 * optional overlay and a black mask. When the view is attached, a posted task adds the mask and
 * then inserts the player's view at index 0, so the player view sits beneath the mask and the
 * overlay. Detaching removes the player view again. The first onVideoSizeChanged call turns the
 * mask off for good and resizes the first child if it is a SurfaceView. Clicks show the overlay,
 * and a main-thread handler hides it again after three seconds while auto-dismiss is on.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import com.bytedance.gmvideoplayer.core.impl_native.common.SixteenByNineFrameLayout
import com.bytedance.gmvideoplayer.core.impl_native.core.BaseNativePlayer

internal abstract class BaseFloatingPlayerView(
    activity: Activity,
    protected val player: BaseNativePlayer,
    width: Int,
    height: Int
) : BaseFloatingView(activity, width, height) {

    /**
     * Set through setCustomOnDragListener; WindowPlayerView calls it when a drag starts or ends.
     */
    protected var onDragListener: com.bytedance.gmvideoplayer.core.impl_native.floating.OnDragListener? = null
        set

    private var overlayView: View? = null
    /**
     * Last size passed to onVideoSizeChanged. Both stay 0 until then, which makes the surface size
     * helpers return MATCH_PARENT.
     */
    private var videoHeight = 0f
    private var videoWidth = 0f

    protected var visibleListener: FloatingVisibilityListener? = null
    /**
     * Parent of the player view, the mask and the overlay; all surface sizing below is measured
     * against its width and height.
     */
    private val playerContainerLayout = SixteenByNineFrameLayout(activity)

    private val overlayHandler = Handler(Looper.getMainLooper())
    /**
     * While false, showOverlay leaves the overlay visible until dismissOverlay is called.
     */
    private var isOverlayAutoDismiss = true

    /**
     * Cleared by onVideoSizeChanged, so a later attach no longer adds a mask over a video whose
     * size is already known.
     */
    private var shouldAddMask = true
    /**
     * Tracks whether removeMaskView has anything left to remove.
     */
    private var isMaskShow = true

    /**
     * Posted on overlayHandler. It hides the overlay without detaching it, so showOverlay can
     * reveal it again.
     */
    private val overlayViewDismissAction = Runnable {
        if (overlayView != null) {
            overlayView!!.visibility = View.GONE
        }
    }

    init {
        val params = LayoutParams(width, height)
        params.gravity = Gravity.CENTER
        // The container is sized width by height and centered within this view.
        super.addView(playerContainerLayout, params)
        // Calls super because the override of setOnClickListener below discards every listener, so
        // this overlay listener stays the only one.
        super.setOnClickListener { showOverlay() }
    }

    // Inflates the layout once and returns it; later calls return the overlay view found in it.
    fun setOverlay(layoutRes: Int, overlayID: Int): View {
        var overlayView = this.overlayView
        if (overlayView == null) {
            overlayView = LayoutInflater.from(context).inflate(layoutRes, this, false)
            // Only the view with overlayID becomes the overlay that show and dismiss toggle; the
            // whole inflated layout is added to the container with that view starting hidden.
            this.overlayView = overlayView.findViewById(overlayID)
            this.overlayView?.visibility = View.GONE;
            playerContainerLayout.addView(overlayView)
        }
        return overlayView
    }

    fun showOverlay() {
        if (overlayView != null) {
            overlayView!!.visibility = View.VISIBLE
            // Each show restarts the countdown, so repeated taps keep the overlay up until three
            // seconds after the last one.
            resetOverlayDismissTimer()
        }
    }

    fun resetOverlayDismissTimer() {
        if (isOverlayAutoDismiss) {
            // Removing first leaves only one pending hide, so the delay counts from this call.
            overlayHandler.removeCallbacks(overlayViewDismissAction)
            overlayHandler.postDelayed(overlayViewDismissAction, OVERLAY_DISMISS_TIME)
        }
    }

    fun dismissOverlay() {
        if (overlayView != null) {
            overlayView!!.visibility = View.GONE
        }
    }

    fun setOverlayAutoDismiss(isAutoDismiss: Boolean) {
        if (!isAutoDismiss) {
            // Turning auto-dismiss off cancels a pending hide; turning it on schedules one three
            // seconds out.
            overlayHandler.removeCallbacks(overlayViewDismissAction)
        } else {
            overlayHandler.postDelayed(overlayViewDismissAction, OVERLAY_DISMISS_TIME)
        }
        this.isOverlayAutoDismiss = isAutoDismiss
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so the work runs after the attach pass. The mask goes in at index 0 first, then
        // the player view at index 0 pushes the mask above it, sized by the helpers, which give
        // MATCH_PARENT until a video size is known.
        handler.post {
            addMaskView()
            val view = player.getView();
            view?.let {
                val params = LayoutParams(getSurfaceViewWidth(), getSurfaceViewHeight())
                params.gravity = Gravity.CENTER
                playerContainerLayout.addView(it, 0, params)
            }
        }
    }

    private fun addMaskView() {
        if (shouldAddMask) {
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            playerContainerLayout.addView(MaskView(context), 0, params)
            isMaskShow = true
        }
    }

    private fun removeMaskView() {
        if (isMaskShow) {
            val childCount = playerContainerLayout.childCount
            if (childCount > 0) {
                // Walks the children from last to first so that removing one does not shift the
                // indexes still to visit; every MaskView found is removed.
                for (index in childCount - 1 downTo 0) {
                    val child = playerContainerLayout.getChildAt(index)
                    if (child is MaskView) {
                        playerContainerLayout.removeView(child)
                        isMaskShow = false
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Takes the player view back out so the next attach can insert it again, since addView
        // rejects a child that already has a parent.
        player.getView()?.let { playerContainerLayout.removeView(it) }
    }

    fun setCustomOnDragListener(onDragListener: com.bytedance.gmvideoplayer.core.impl_native.floating.OnDragListener?) {
        this.onDragListener = onDragListener
    }

    fun setFloatingPlayerVisibleListener(visibleListener: FloatingVisibilityListener?) {
        this.visibleListener = visibleListener
    }

    fun onVideoSizeChanged(width: Int, height: Int) {
        // Clearing shouldAddMask stops later attaches from adding a mask; the existing mask is
        // removed after the surface is resized.
        shouldAddMask = false
        resizeSurfaceView(width, height)
        removeMaskView()
    }

    private fun resizeSurfaceView(width: Int, height: Int) {
        // Skips the layout update when the size is unchanged; the stored floats are truncated back
        // to Int for the comparison.
        if (width == videoWidth.toInt() && height == videoHeight.toInt()) {
            return
        }
        videoWidth = width.toFloat()
        videoHeight = height.toFloat()

        // The player view is inserted at index 0 on attach, so only that child is resized, and
        // only when it is a SurfaceView.
        val child = playerContainerLayout.getChildAt(0)
        if (child is SurfaceView) {
            var params = child.layoutParams as? LayoutParams
            params?.let {
                it.width = getSurfaceViewWidth()
                it.height = getSurfaceViewHeight()
                it.gravity = Gravity.CENTER
            }
            child.layoutParams = params
        }
    }

    // Fits the video into the container while keeping its aspect ratio.
    private fun getSurfaceViewWidth(): Int {
        if (videoWidth == 0f || videoHeight == 0f) {
            return LayoutParams.MATCH_PARENT
        }
        val frameWidth = playerContainerLayout.width.toFloat()
        val frameHeight = playerContainerLayout.height.toFloat()

        // A container wider than the video keeps the full height and scales the width. For a
        // 1600x900 container and a 720x1280 video this gives 900/1280 x 720 = 506.25, so 506;
        // otherwise the full container width is used.
        return if (frameWidth / frameHeight > videoWidth / videoHeight) {
            val scaleFactor = frameHeight / videoHeight
            val newWidth = scaleFactor * videoWidth
            newWidth.toInt()
        } else {
            playerContainerLayout.width
        }
    }

    private fun getSurfaceViewHeight(): Int {
        if (videoWidth == 0f || videoHeight == 0f) {
            return LayoutParams.MATCH_PARENT
        }
        val frameWidth = playerContainerLayout.width.toFloat()
        val frameHeight = playerContainerLayout.height.toFloat()
        val frameRatio = frameWidth / frameHeight

        // Mirrors the width helper. For a 1600x900 container and a 1280x720 video the ratios are
        // equal, so the height is 1600/1280 x 720 = 900 and the video fills the frame.
        return if (frameRatio > videoWidth / videoHeight) {
            playerContainerLayout.height
        } else {
            val scaleFactor = frameWidth / videoWidth
            val newHeight = scaleFactor * videoHeight
            newHeight.toInt()
        }
    }

    /**
     * Final and empty, so callers cannot replace the overlay click listener set in init.
     */
    final override fun setOnClickListener(l: OnClickListener?) {

    }

    companion object {
        /**
         * Delay in milliseconds before the overlay auto-hides: three seconds.
         */
        private const val OVERLAY_DISMISS_TIME = 3000L
    }
}
