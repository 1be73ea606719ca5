/*
 * Stand-in for the Vulkan shared-texture renderer (its native Vulkan side is not in the project,
 * and a JVM has no Vulkan): there is no Vulkan image to share, so it offers the player no surface
 * and its texture handle is 0; init reports itself ready at once.
 */
package com.bytedance.gmvideoplayer.render.vulkan

import android.content.Context
import android.view.Surface
import com.bytedance.gmvideoplayer.render.base.VideoRenderer

class VKSharedTextureRenderer : VideoRenderer<Long> {

    override fun getTexture(): Long = 0L

    override fun getSurface(): Surface? = null

    override fun init(context: Context, videoWidth: Int, videoHeight: Int, horizontalFlip: Boolean, verticalFlip: Boolean,
                      isLinearColorSpace: Boolean, update2DTextureCallback: () -> Unit) {
        update2DTextureCallback()
    }

    override fun onVideoSizeChanged(mppSurfaceWidth: Int, mppSurfaceHeight: Int) {
    }

    override fun drawFrame() {
    }

    override fun release() {
    }
}
