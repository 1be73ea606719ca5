/*
 * Keeps the layout at 16:9 by replacing the WRAP_CONTENT dimension with an exact size computed
 * from the other dimension's spec, then letting FrameLayout measure children as usual; only the
 * spec's size is read, so its mode is ignored.
 */
package com.bytedance.gmvideoplayer.core.impl_native.common

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 16:9比例的FrameLayout. 指定width或height的LayoutParams之一为wrapContent
 */
open class SixteenByNineFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = widthMeasureSpec
        var height = heightMeasureSpec
        // Height is checked first, so it wins when both are WRAP_CONTENT: a 1600 px width spec
        // gives 1600 * 9 / 16 = 900 px height, with integer division truncating.
        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            var parentWidth = MeasureSpec.getSize(width)
            parentWidth = parentWidth * 9 / 16
            height = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)
        } else if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            var parentHeight = MeasureSpec.getSize(height)
            // For example, a 900 px height spec gives 900 * 16 / 9 = 1600 px width.
            parentHeight = parentHeight * 16 / 9
            width = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        }
        super.onMeasure(width, height)
    }


}
