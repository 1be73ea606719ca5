/*
 * Fragment that relays its onPause and onResume to callbacks registered through setListener, until
 * markRemoved sets the flag and drops both callbacks.
 */
package com.bytedance.gmvideoplayer.core.common

import android.app.Fragment

class LifecycleFragment : Fragment() {

    private var mMarkRemoved = false
    private var onPause: (() -> Unit)? = null
    private var onResume: (() -> Unit)? = null

    override fun onPause() {
        super.onPause()
        // Once marked removed, events are swallowed even if setListener is called again later,
        // because the flag is never reset.
        if (!mMarkRemoved) {
            onPause?.invoke()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!mMarkRemoved) {
            onResume?.invoke()
        }
    }

    fun setListener(onPause: () -> Unit, onResume: () -> Unit) {
        this.onPause = onPause
        this.onResume = onResume
    }

    fun markRemoved() {
        mMarkRemoved = true
        onResume = null
        onPause = null
    }

    val isRemoved: Boolean
        get() = mMarkRemoved

}
