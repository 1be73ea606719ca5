/*
 * Reads settings JSON from the player glue service's container and adds a typed lookup with a
 * default.
 */
package gsdk.impl.gamevideoplayer.unityplayer

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService
import org.json.JSONObject

object PlayerSettings {

    @JvmStatic
    fun getSettings(): JSONObject? {
        return ModuleManager.getService(IPlayerGlueService::class.java)?.getInjectContainer()?.getSettings()
    }

    @JvmStatic
    inline fun <reified R: Any> JSONObject?.optValue(name: String?, defaultValue: R): R =
        if (this == null || name == null) {
            defaultValue
        } else {
            // A missing key or a value of another type gives defaultValue: optValue("x", 5) on
            // {"x":"a"} returns 5.
            opt(name) as? R ?: defaultValue
        }
}
