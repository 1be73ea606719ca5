/*
 * Module service interface that creates a floating player over an Activity, at an initial window
 * position, with an optional width and height.
 */
package com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer

import android.app.Activity

import com.bytedance.ttgame.framework.module.spi.IModuleApi

interface INativePlayerService : IModuleApi{

    fun createFloatingPlayer(
        styleType: Int,
        activity: Activity,
        windowInitialX: Int,
        windowInitialY: Int,
        windowInitialWidth: Int = -1,
        windowInitialHeight: Int = -1): IFloatingPlayer

}
