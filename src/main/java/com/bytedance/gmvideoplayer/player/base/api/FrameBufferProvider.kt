package com.bytedance.gmvideoplayer.player.base.api

interface FrameBufferProvider {
    /**
     * The caller picks copying through copy; the result is null while there is no frame.
     */
    fun getFrameBuffer(copy: Boolean): FrameBuffer?
}
