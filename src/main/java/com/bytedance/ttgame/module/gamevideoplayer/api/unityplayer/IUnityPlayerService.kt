/*
 * Module service interface that reports whether multiprocess mode is enabled and gives a player
 * version for a graphics API name, which may be null.
 */
package com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer

import com.bytedance.ttgame.framework.module.spi.IModuleApi

interface IUnityPlayerService : IModuleApi {
    fun isUnityPlayerMultiprocessEnable(): Boolean
    fun getPlayerVersion(graphicsApi: String?): Int
}
