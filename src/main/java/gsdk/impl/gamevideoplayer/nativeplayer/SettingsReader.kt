/*
 * Reads typed values from the settings JSONObject of the glue service's inject container, falling
 * back to defaults. settings is fetched again on every access, so isMultiprocessEnabled reflects
 * the current container each time.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService

import org.json.JSONObject

/**
 * settings 读取封装。
 *
 * settings 来自：
 *  - IPlayerInjectContainer.getSettings()
 */
object SettingsReader {

    /** 取 settings JSONObject；未注入返 null */
    val settings: JSONObject?
        get() = ModuleManager.getService(IPlayerGlueService::class.java)
            ?.injectContainer
            ?.settings

    /** 通用 opt：json 为 null、取不到或类型不符时返 default */
    inline fun <reified T : Any> optSetting(json: JSONObject?, key: String, default: T): T {
        // A missing container or settings object returns default without any lookup.
        val s = json ?: return default
        // A value of the wrong type falls back: for example, the String "false" under a Boolean
        // key fails the cast, so true is returned.
        return (s.opt(key) as? T) ?: default
    }

    /**
     * settings["enable_floating_player_multiprocess"]，默认 true
     */
    val isMultiprocessEnabled: Boolean
        get() = optSetting(settings, "enable_floating_player_multiprocess", true)
}
