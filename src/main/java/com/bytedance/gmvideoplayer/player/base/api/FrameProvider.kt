package com.bytedance.gmvideoplayer.player.base.api

import android.graphics.Bitmap

/**
 * Supplies the current frame as a Bitmap, or null while there is none.
 */
interface FrameProvider {
    fun getFrame(): Bitmap?
}
