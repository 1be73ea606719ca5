/*
 * Declares the contract for a video renderer that exposes an optional texture of type T and a
 * Surface. It is set up by init with video size, flip flags and color space, resized through
 * onVideoSizeChanged, drawn with drawFrame and ended with release.
 */
package com.bytedance.gmvideoplayer.render.base

import android.content.Context
import android.view.Surface
import org.json.JSONException

interface VideoRenderer<T> {

    fun getTexture(): T?

    fun getSurface(): Surface?

    @Throws(JSONException::class)
    fun init(
        context: Context,
        videoWidth: Int,
        videoHeight: Int,
        horizontalFlip: Boolean,
        verticalFlip: Boolean,
        isLinearColorSpace: Boolean,
        update2DTextureCallback: () -> Unit
    )

    fun onVideoSizeChanged(mppSurfaceWidth: Int, mppSurfaceHeight: Int)

    fun drawFrame()

    fun release()

}
