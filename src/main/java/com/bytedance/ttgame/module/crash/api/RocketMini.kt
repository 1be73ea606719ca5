/*
 * Records the application context in ModuleManager and looks up public module services by their
 * interface class; a lookup may return null.
 */
package com.bytedance.ttgame.module.crash.api

import android.content.Context

import com.bytedance.ttgame.framework.module.spi.IModuleApi
import com.bytedance.ttgame.library.module_manager.ModuleManager

object RocketMini {
    fun initAfterAttachBaseContext(application: Context) {
        ModuleManager.appContext = application.applicationContext
    }

    fun <T : IModuleApi> getComponent(clazz: Class<T>): T? {
        return ModuleManager.getPublicService(clazz)
    }
}
