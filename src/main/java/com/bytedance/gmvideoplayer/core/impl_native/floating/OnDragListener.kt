/*
 * Callback for drags of the floating window; STATE_DOWN and STATE_UP mark a drag's start and end.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.view.View

interface OnDragListener {

    fun onDrag(view: View, state: Int)

    companion object {
        const val STATE_DOWN = 1
        const val STATE_UP = 3
    }
}
