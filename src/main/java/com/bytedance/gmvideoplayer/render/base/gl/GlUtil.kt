package com.bytedance.gmvideoplayer.render.base.gl

import android.opengl.GLES30

/**
 * Texture helpers for the GL renderers; they need a current GL context on the calling thread.
 */
object GlUtil {

    /**
     * A new texture bound to target, with linear filtering and edges clamped, as a frame copy
     * needs. Returns its id.
     */
    fun createTexture(target: Int): Int {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        GLES30.glBindTexture(target, ids[0])
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    fun deleteTexture(id: Int) {
        GLES30.glDeleteTextures(1, intArrayOf(id), 0)
    }
}
