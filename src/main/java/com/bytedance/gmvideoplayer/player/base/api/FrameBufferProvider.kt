package com.bytedance.gmvideoplayer.player.base.api

interface FrameBufferProvider {
    /**
     * The caller picks copying through copy, and the result is never null.
     */
    fun getFrameBuffer(copy: Boolean): FrameBuffer
}
