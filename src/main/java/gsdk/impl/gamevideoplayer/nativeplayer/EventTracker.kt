/*
 * Keeps process-wide event parameters and the glue service's inject container, and creates
 * TrackEvent objects by name; newEvent does not copy globalParams into the new event.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer

/**
 * 事件追踪：创建事件并维护全局参数
 */
object EventTracker {

    // 全局共享参数，由 putGlobalParam 写入
    val globalParams = mutableMapOf<String, Any?>()

    /**
     * Read once when the object is first accessed; stays null if the service or container was
     * absent then, until reassigned.
     */
    var injectContainer: IPlayerInjectContainer? =
        ModuleManager.getService(IPlayerGlueService::class.java)?.injectContainer

    fun newEvent(eventName: String): TrackEvent = TrackEvent(eventName)

    fun putGlobalParam(key: String, value: Any?) {
        globalParams[key] = value
    }
}
