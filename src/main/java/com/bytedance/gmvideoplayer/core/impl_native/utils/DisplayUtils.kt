package com.bytedance.gmvideoplayer.core.impl_native.utils

import android.content.Context

/**
 * Sizes in pixels from the context's display metrics.
 */
object DisplayUtils {

    /**
     * Rounded to the nearest pixel: 1 dp at density 3 is 3 px, at 1.5 it is 2 px.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
