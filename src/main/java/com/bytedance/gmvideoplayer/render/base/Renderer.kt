/*
 * Declares the contract for a renderer that exposes a texture of type T and is driven by init,
 * then drawFrame or offerFrameData, then release. One init overload takes a target Surface and the
 * last window size. The other omits them. Both take a callback named for 2D texture updates.
 */
package com.bytedance.gmvideoplayer.render.base

import android.content.Context
import android.view.Surface

interface Renderer<T> {

    val texture: T

    fun setSharedContext(sharedContext: Long)

    fun init(
        context: Context,
        surface: Surface,
        width: Int,
        height: Int,
        lastWindowWidth: Float,
        lastWindowHeight: Float,
        isLinearColorSpace: Boolean,
        update2DTextureCallback: () -> Unit
    )

    fun init(
        context: Context,
        width: Int,
        height: Int,
        isLinearColorSpace: Boolean,
        update2DTextureCallback: () -> Unit
    )

    fun drawFrame()

    fun drawFrame(
        srcData: ByteArray,
        width: Int,
        height: Int,
        lastWindowWidth: Float,
        lastWindowHeight: Float
    )

    fun offerFrameData(
        srcData: ByteArray,
        width: Int,
        height: Int,
        lastWindowWidth: Float,
        lastWindowHeight: Float
    )

    fun release()

}
