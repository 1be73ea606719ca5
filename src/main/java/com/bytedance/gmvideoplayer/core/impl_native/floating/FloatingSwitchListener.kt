/*
 * Receives the index of the newly shown floating view: 0 window, 1 fullscreen.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

interface FloatingSwitchListener {
    fun onViewSwitched(index: Int)

    companion object {
        const val SWITCH_TO_WINDOW = 0

        const val SWITCH_TO_FULLSCREEN = 1
    }
}
