/*
 * Process-wide holders for the player container, the parameter provider GameInfoImpl reads, and
 * one shared GameInfoImpl whose setters change it for every user.
 */
package gsdk.impl.gamevideoplayer.glue

import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer

object GlueRegistry {
    @JvmStatic
    var playerInjectContainer: IPlayerInjectContainer? = null
    @JvmStatic
    var paramsProvider: IParamsProvider? = null
    @JvmStatic
    val defaultGameInfo = GameInfoImpl()
}
