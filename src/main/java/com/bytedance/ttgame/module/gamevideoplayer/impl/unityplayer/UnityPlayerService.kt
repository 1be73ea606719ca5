/*
 * Answers Unity player questions from the settings JSON held by PlayerSettings: a per-package
 * player version and a multiprocess switch. Each method calls getSettings on every invocation and
 * brackets its lookup with enter and exit reports to the monitor, using the same strings on both
 * sides.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer

import com.bytedance.ttgame.module.apimonitor.ModuleApiMonitor
import com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService

import gsdk.impl.gamevideoplayer.unityplayer.PlayerSettings
import gsdk.impl.gamevideoplayer.unityplayer.PlayerSettings.optValue

import org.json.JSONObject

class UnityPlayerService : IUnityPlayerService {

    @JvmField
    val moduleApiMonitor = ModuleApiMonitor()

    override fun getPlayerVersion(packageName: String?): Int {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:unityplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService", "getPlayerVersion",
            arrayOf("java.lang.String"), "int"
        )
        val config: JSONObject? = PlayerSettings.getSettings()
        // The nested android_player_version_config object is keyed by package name; when settings
        // are null the safe call passes null on, which optValue accepts because it is declared on
        // a nullable receiver, with 1 given as the fallback.
        val version = config?.optJSONObject("android_player_version_config").optValue(packageName, 1)
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:unityplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService", "getPlayerVersion",
            arrayOf("java.lang.String"), "int"
        )
        return version
    }

    override fun isUnityPlayerMultiprocessEnable(): Boolean {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:unityplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService",
            "isUnityPlayerMultiprocessEnable", arrayOf<String>(), "boolean"
        )
        // Same lookup on the top-level settings object, with true given as the fallback for
        // enable_unity_player_multiprocess.
        val enabled = PlayerSettings.getSettings().optValue("enable_unity_player_multiprocess", true)
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:unityplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService",
            "isUnityPlayerMultiprocessEnable", arrayOf<String>(), "boolean"
        )
        return enabled
    }

}
