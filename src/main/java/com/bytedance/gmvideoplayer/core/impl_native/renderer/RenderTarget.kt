package com.bytedance.gmvideoplayer.core.impl_native.renderer

import android.content.Context
import android.view.SurfaceHolder
import android.view.View

/**
 * The view a native player draws into. initView makes it, the callbacks hear when its surface is
 * created, changed or destroyed, and release lets them go.
 */
interface RenderTarget {
    fun initView(context: Context)

    fun addCallback(callback: SurfaceHolder.Callback)

    val view: View

    fun release()
}
