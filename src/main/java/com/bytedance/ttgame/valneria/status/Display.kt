/*
 * Keeps a shared refresh-rate value: first access runs init, which reads a starting rate and
 * registers a listener so display changes overwrite it, while a separate check reports whether the
 * activity's display lists any modes.
 */
package com.bytedance.ttgame.valneria.status

import android.hardware.display.DisplayManager
import android.os.Build
import com.bytedance.ttgame.valneria.core.ContextProvider
import com.bytedance.ttgame.valneria.core.Logger

object Display {

    var displayManager: DisplayManager? = null

    //目前仅获取第一个显示器 显示屏的刷新率
    var refreshRate: Float

    init {
        displayManager = ContextProvider.get()?.getSystemService("display") as DisplayManager?
        displayManager?.registerDisplayListener(object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
            }
            override fun onDisplayRemoved(displayId: Int) {
            }
            override fun onDisplayChanged(displayId: Int) {
                val display = displayManager?.getDisplay(displayId)
                // Every changed display id lands here, so the value follows whichever display
                // changed last, and a missing display gives 0f.
                refreshRate = display?.refreshRate ?: 0f
            }

        }, null)

        // API 30 and up reads the current activity's display, while older levels take index 0 of
        // the manager's display list.
        refreshRate = if (Build.VERSION.SDK_INT >= 30) {
            ContextProvider.activity()?.display?.refreshRate ?: 0f
        } else {
            displayManager?.displays?.get(0)?.refreshRate ?: 0f
        }

        Logger.d("Display", "refresh rate $refreshRate")
    }

    fun supportMultipleRefreshRate(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 30) {
                val activity = ContextProvider.activity()
                // A null activity or display makes !! throw, which the catch turns into false.
                activity?.display?.supportedModes?.size!! > 0
            } else if (Build.VERSION.SDK_INT >= 23) {
                val activity = ContextProvider.activity()
                activity?.windowManager?.defaultDisplay?.supportedModes?.size!! > 0
            } else {
                false
            }
        } catch (e: Throwable) {
            false
        }
    }
}
