/*
 * Plain black view that covers the player container until the first video size arrives.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View

@SuppressLint("ViewConstructor")
class MaskView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.parseColor("#000000"))
    }
}
