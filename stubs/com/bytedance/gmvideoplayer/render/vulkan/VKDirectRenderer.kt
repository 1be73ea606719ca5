/*
 * Stand-in for the Vulkan direct renderer (its native Vulkan side is not in the project, and a JVM
 * has no Vulkan): it takes the frames ReadDrawMediator reads back and draws them nowhere; there is
 * no Vulkan image, so its texture handle is 0. init reports itself ready at once, so the player is
 * handed its surface.
 */
package com.bytedance.gmvideoplayer.render.vulkan

import android.content.Context
import android.view.Surface
import com.bytedance.gmvideoplayer.render.base.Renderer

class VKDirectRenderer(syncRendering: Boolean) : Renderer<Long> {

    override val texture: Long = 0L

    override fun setSharedContext(sharedContext: Long) {
    }

    override fun init(context: Context, surface: Surface, width: Int, height: Int, lastWindowWidth: Float,
                      lastWindowHeight: Float, isLinearColorSpace: Boolean, update2DTextureCallback: () -> Unit) {
        init(context, width, height, isLinearColorSpace, update2DTextureCallback)
    }

    override fun init(context: Context, width: Int, height: Int, isLinearColorSpace: Boolean, update2DTextureCallback: () -> Unit) {
        update2DTextureCallback()
    }

    override fun drawFrame() {
    }

    override fun drawFrame(srcData: ByteArray, width: Int, height: Int, lastWindowWidth: Float, lastWindowHeight: Float) {
    }

    override fun offerFrameData(srcData: ByteArray, width: Int, height: Int, lastWindowWidth: Float, lastWindowHeight: Float) {
    }

    override fun release() {
    }
}
