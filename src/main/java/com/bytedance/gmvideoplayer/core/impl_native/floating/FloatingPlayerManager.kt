/*
 * Manages two floating presentations of one wrapped BaseNativePlayer: a movable window view at
 * index 0 and a fullscreen view at index 1. The NativePlayer methods delegate to that player.
 * showView dismisses every other view with REASON_SWITCH and shows the chosen one, recording the
 * current view in currentIndex and the first show time in lastShowTime. dismissAll and release
 * tear everything down and reset that state, so the next showView counts as a first show.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import com.bytedance.gmvideoplayer.core.impl_native.core.BaseNativePlayer
import com.bytedance.gmvideoplayer.core.impl_native.core.NativePlayer
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer

class FloatingPlayerManager(
    private val activity: Activity,
    private val player: BaseNativePlayer,
    x: Int = 0,
    y: Int = 0,
    width: Int = -1,
    height: Int = -1
) : NativePlayer {
    private val views = mutableListOf<BaseFloatingPlayerView>()
    private var currentIndex = -1
    private val overlayLocation = IntArray(2)
    private var switchListener: FloatingSwitchListener? = null
    private var lastShowTime: Long = 0

    /**
     * MutableList.add(index, element) needs index <= size, so the window entry must be inserted
     * first. These list positions are what getViewAt and every index argument refer to.
     */
    init {
        views.add(
            FloatingSwitchListener.SWITCH_TO_WINDOW,
            WindowPlayerView(activity, player, x, y, width, height)
        )
        views.add(
            FloatingSwitchListener.SWITCH_TO_FULLSCREEN,
            FullscreenPlayerView(activity, player)
        )
    }

    fun showView(index: Int) {
        val isPlaying = player.getPlayer().behaviour.isPlaying()
        if (isPlaying) {
            player.getPlayer().behaviour.pause()
            // Short pause before the views are switched
            Thread.sleep(20)
        }
        // Every other view is dismissed with the elapsed watch time and the player's current
        // position and duration, including views that were not showing.
        views.forEachIndexed { i, view ->
            if (i != index) {
                view.dismiss(
                    FloatingPlayerManager.REASON_SWITCH,
                    getWatchDuration(),
                    getCurrentPosition(),
                    getTotalDuration()
                )
            }
        }
        // dismissAll resets currentIndex, so the next call counts as a first show again.
        val switched = currentIndex != -1
        // An index outside 0..1 shows nothing, yet it still becomes currentIndex and is passed to
        // the switch listener.
        getViewAt(index)?.apply {
            showOverlay()
            show(switched)
        }
        player.getPlayer().behaviour.forceDraw()
        currentIndex = index
        switchListener?.onViewSwitched(index)

        // lastShowTime is set only on the first show, so the watch duration spans switches: shown
        // at 1000 ms and switched at 4000 ms, the dismiss gets 3000.
        if (!switched) {
            lastShowTime = System.currentTimeMillis()
        }
        if (isPlaying) {
            player.getPlayer().behaviour.play()
        }
    }

    /**
     * Returns -1 while lastShowTime is 0, that is, before the first show or after dismissAll.
     */
    private fun getWatchDuration(): Long {
        return if (lastShowTime > 0) {
            System.currentTimeMillis() - lastShowTime
        } else {
            -1
        }
    }
    
    /**
     * Position and duration fall back to -1.0 when the player's behaviour is not a VideoPlayer.
     */
    private fun getCurrentPosition(): Double {
        return if (player.getPlayer().behaviour is VideoPlayer) {
            (player.getPlayer().behaviour as VideoPlayer).time
        } else {
            -1.0
        }
    }
    
    private fun getTotalDuration(): Double {
        return if (player.getPlayer().behaviour is VideoPlayer) {
            (player.getPlayer().behaviour as VideoPlayer).duration
        } else {
            -1.0
        }
    }

    /**
     * The dismiss arguments are read before lastShowTime is cleared, so they still measure the
     * session that is ending.
     */
    fun dismissAll(reason: Int) {
        getPlayer().behaviour.pause()
        views.forEach { it.dismiss(
            reason,
            getWatchDuration(),
            getCurrentPosition(),
            getTotalDuration()
        ) }
        lastShowTime = 0
        currentIndex = -1
    }

    fun inflateLayout(index: Int, width: Int, height: Int): View? {
        return getViewAt(index)?.setOverlay(width, height)
    }

    fun showOverlay(index: Int) {
        getViewAt(index)?.showOverlay()
    }

    fun dismissOverlay(index: Int) {
        getViewAt(index)?.dismissOverlay()
    }

    fun onLayoutClick(index: Int) {
        getViewAt(index)?.resetOverlayDismissTimer()
    }

    fun setAutoHideEnabled(enabled: Boolean) {
        views.forEach { it.setOverlayAutoDismiss(enabled) }
    }

    fun setLayoutAutoHideEnabled(index: Int, enabled: Boolean) {
        getViewAt(index)?.setOverlayAutoDismiss(enabled)
    }

    fun currentType(): Int {
        return currentIndex
    }

    private fun getViewAt(n: Int): BaseFloatingPlayerView? {
        return if (n < 0 || n >= views.size) {
            null
        } else {
            views[n]
        }
    }

    override fun attach(context: Context) { player.attach(context) }

    override fun release() {
        // Dismissing comes first because dismissAll reads position and duration from the player
        // before it is released.
        dismissAll(FloatingPlayerManager.REASON_RELEASE)
        player.release()
    }

    override fun getView(): View? {
        return player.getView()
    }

    override fun getPlayer(): PlayerSurface {
        return player.getPlayer()
    }

    /**
     * Fills rect with the current view's screen bounds: location (100, 200) and size 300x150 give
     * (100, 200, 400, 350). It leaves rect unchanged when nothing is shown.
     */
    fun updateBounds(rect: Rect) {
        val n = currentIndex
        if (n >= 0) {
            val view = getViewAt(n) ?: return
            view.getLocationOnScreen(overlayLocation)
            val width = view.width
            val height = view.height
            val array = overlayLocation
            val n2 = array[0]
            val n3 = array[1]
            rect.set(n2, n3, width + n2, height + n3)
        }
    }

    fun setOnDragListener(onDragListener: OnDragListener?) {
        // Index 0 is the window view, so only that view gets the drag listener.
        getViewAt(0)?.setCustomOnDragListener(onDragListener)
    }

    fun setSwitchListener(switchListener: FloatingSwitchListener?) { this.switchListener = switchListener }

    fun setVisibilityListener(visibilityListener: FloatingVisibilityListener?) {
        getViewAt(FloatingSwitchListener.SWITCH_TO_WINDOW)?.setFloatingPlayerVisibleListener(visibilityListener)
        getViewAt(FloatingSwitchListener.SWITCH_TO_FULLSCREEN)?.setFloatingPlayerVisibleListener(visibilityListener)
    }

    fun updateVideoSize(width: Int, height: Int) {
        views.forEach { it.onVideoSizeChanged(width, height) }
    }

    fun findLayoutView(index: Int, id: Int): View? {
        return getViewAt(index)?.findViewById(id)
    }

    companion object {
        /**
         * These mirror the FloatingSwitchListener indices and are valid arguments to showView. The
         * REASON_* codes are the reason passed to each view's dismiss.
         */
        const val VIEW_WINDOW: Int = FloatingSwitchListener.SWITCH_TO_WINDOW

        const val VIEW_FULLSCREEN: Int = FloatingSwitchListener.SWITCH_TO_FULLSCREEN

        const val REASON_BACK: Int = 0

        const val REASON_CLICK: Int = 1

        const val REASON_SWITCH: Int = 2

        const val REASON_RELEASE: Int = 3
    }
}
