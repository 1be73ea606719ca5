package com.bytedance.gmvideoplayer.core.impl_native.floating

/**
 * Both callbacks receive one of the STATE_ constants below as state.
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
