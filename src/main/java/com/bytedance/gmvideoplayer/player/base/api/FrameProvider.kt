package com.bytedance.gmvideoplayer.player.base.api

import android.graphics.Bitmap

/**
 * Supplies the current frame as a non-null Bitmap.
 */
interface FrameProvider {
    fun getFrame(): Bitmap
}
