package com.bytedance.gmvideoplayer.core.bridge

import android.content.Context
import com.bytedance.gmvideoplayer.core.impl.PlayerPreloader
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.unity3d.player.UnityPlayer

object NativeStaticCaller {

    @JvmStatic
    fun preConnectSubProcess() {
        // Needs UnityPlayer.currentActivity to be set, since it is cast to Context.
        PlayerPreloader.initMultiProcess(UnityPlayer.currentActivity as Context)
    }

    /**
     * Sets whether the device is treated as an emulator.
     *
     * @param isEmulator true for an emulator, false for a real machine
     */
    @JvmStatic
    fun setIsEmulator(isEmulator: Boolean) {
        EmulatorCheckerManager.instance.setIsEmulator(isEmulator)
    }
}
