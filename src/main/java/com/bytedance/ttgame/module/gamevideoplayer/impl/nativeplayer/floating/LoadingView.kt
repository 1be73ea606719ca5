/*
 * Shows a loading drawable that spins about its own centre while visible; show and hide pair the
 * animation with visibility, and the showing flag carries that state across window detachment,
 * because detaching clears the animation and re-attaching restarts it only when the flag is set.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.floating

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.R

class LoadingView : ImageView {

    /**
     * Turns from 365 to 0 degrees, so counter-clockwise, with both pivots at 0.5 of the view's own
     * size, i.e. its centre; the linear interpolator keeps the speed even and the 1000 ms cycle
     * repeats until cleared.
     */
    val rotateAnimation: RotateAnimation = RotateAnimation(
        365f,
        0f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    ).apply {
        duration = 1000
        repeatCount = Animation.INFINITE
        interpolator = LinearInterpolator()
    }

    private var showing = false

    init {
        setImageResource(R.drawable.gsdk_videoplayer_ic_loading)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Only updates the flag: it neither starts the animation nor changes visibility, so its effect
     * shows at the next attach.
     */
    fun setShowing(showing: Boolean) {
        this.showing = showing
    }

    fun hide() {
        clearAnimation()
        visibility = View.GONE
        showing = false
    }

    fun show() {
        startAnimation(rotateAnimation)
        visibility = View.VISIBLE
        showing = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // resume spinning when re-attached while still shown
        if (showing) {
            startAnimation(rotateAnimation)
        }
    }
}
