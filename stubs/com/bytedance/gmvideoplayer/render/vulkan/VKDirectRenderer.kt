/*
 * Stand-in for the Vulkan direct renderer (its native Vulkan side is not in the project, and a JVM
 * has no Vulkan): it takes the frames ReadDrawMediator reads back, as bytes, and keeps the last one
 * with its size and flips; there is no Vulkan image, so its texture handle is 0. init reports
 * itself ready at once, so the player is handed its surface.
 */
package com.bytedance.gmvideoplayer.render.vulkan

import android.content.Context
import android.view.Surface
import com.bytedance.gmvideoplayer.render.base.Renderer

class VKDirectRenderer(private val syncRendering: Boolean) : Renderer<Long> {

    override val texture: Long = 0L

    var sharedContext = 0L
        private set
    var frame: ByteArray? = null
        private set
    var frameWidth = 0
        private set
    var frameHeight = 0
        private set
    var framesDrawn = 0
        private set
    private var pending: ByteArray? = null

    override fun setSharedContext(sharedContext: Long) {
        this.sharedContext = sharedContext
    }

    override fun init(context: Context, surface: Surface, width: Int, height: Int, lastWindowWidth: Float,
                      lastWindowHeight: Float, isLinearColorSpace: Boolean, update2DTextureCallback: () -> Unit) {
        init(context, width, height, isLinearColorSpace, update2DTextureCallback)
    }

    override fun init(context: Context, width: Int, height: Int, isLinearColorSpace: Boolean, update2DTextureCallback: () -> Unit) {
        frameWidth = width
        frameHeight = height
        update2DTextureCallback()
    }

    override fun drawFrame() {
        pending?.let {
            frame = it
            framesDrawn++
        }
        pending = null
    }

    override fun drawFrame(srcData: ByteArray, width: Int, height: Int, lastWindowWidth: Float, lastWindowHeight: Float) {
        offerFrameData(srcData, width, height, lastWindowWidth, lastWindowHeight)
        drawFrame()
    }

    override fun offerFrameData(srcData: ByteArray, width: Int, height: Int, lastWindowWidth: Float, lastWindowHeight: Float) {
        pending = srcData.copyOf()
        frameWidth = width
        frameHeight = height
    }

    override fun release() {
        frame = null
        pending = null
    }
}
