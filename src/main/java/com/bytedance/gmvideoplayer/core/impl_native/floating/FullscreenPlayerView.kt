/*
 * Full-screen variant of the floating player, sized MATCH_PARENT in both directions. On API 28+ it
 * replaces the cutout mode copied from the activity with short-edges mode, so content can extend
 * into the cutout. Show and dismiss are reported under the name "fullscreen" and reach the
 * visibility listener as type 1, where the window variant uses 0.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import com.bytedance.gmvideoplayer.core.impl_native.core.BaseNativePlayer
import org.json.JSONException

internal class FullscreenPlayerView(activity: Activity, player: BaseNativePlayer) :
    BaseFloatingPlayerView(activity, player, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {

    init {
        if (Build.VERSION.SDK_INT >= 28) {
            windowLayoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @Throws(JSONException::class)
    override fun onPageShow() {
        FloatingEventReporter.reportPageShow("fullscreen")
        visibleListener?.onFloatingVisibilityChanged(1)
    }

    @Throws(JSONException::class)
    override fun onPageDismiss(reason: Int, stayDuration: Long, currentPosition: Double, totalDuration: Double) {
        FloatingEventReporter.reportPageDismiss(
            "fullscreen",
            reason,
            stayDuration,
            currentPosition,
            totalDuration
        )
        // Passes the dismiss reason through. Reason 2 never gets here because BaseFloatingView
        // skips this hook for it.
        visibleListener?.onFloatingVisibilityChangedWithReason(
            1,
            reason
        )
    }
}
