package com.bytedance.gmvideoplayer.core.impl_native.floating

/**
 * Both callbacks receive as state the type of the view that was shown or dismissed: 0 the window,
 * 1 the fullscreen view.
 */
interface FloatingVisibilityListener {
    fun onFloatingVisibilityChanged(state: Int)

    fun onFloatingVisibilityChangedWithReason(state: Int, reason: Int)

    companion object {
        const val STATE_HIDDEN = 0

        const val STATE_SHOWN = 1

        const val STATE_DISMISSED = 3
    }
}
