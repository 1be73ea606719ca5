package com.bytedance.gmvideoplayer.render.base.gl

/**
 * The full-screen quad that OesTextureRenderer draws as a 4-vertex triangle strip: 2 floats a
 * vertex, positions in clip space and texture coordinates in the same order.
 */
object GLConstants {

    @JvmField
    val VERTEX_DATA = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    @JvmField
    val TEX_COORD_DATA = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )
}
