package com.bytedance.gmvideoplayer.core.impl_native.renderer

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

/**
 * A SurfaceView whose surface the player draws into. The view stays after release, so a window
 * that is removed later can still take it out of its layout; only the callbacks are dropped, so
 * the released player hears of no later surface.
 */
open class SurfaceViewTarget : RenderTarget {

    private lateinit var surfaceView: SurfaceView
    private val callbacks = mutableListOf<SurfaceHolder.Callback>()

    override fun initView(context: Context) {
        surfaceView = SurfaceView(context)
    }

    override fun addCallback(callback: SurfaceHolder.Callback) {
        callbacks.add(callback)
        surfaceView.holder.addCallback(callback)
    }

    override val view: View
        get() = surfaceView

    override fun release() {
        callbacks.forEach { surfaceView.holder.removeCallback(it) }
        callbacks.clear()
    }
}
