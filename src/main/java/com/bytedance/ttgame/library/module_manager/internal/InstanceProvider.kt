package com.bytedance.ttgame.library.module_manager.internal

import com.bytedance.ttgame.library.module_manager.ModuleManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Makes the services that the modules' meta-data registers for an interface: one instance per
 * class, kept for later lookups unless forceLoad asks for new ones. A registered class that is
 * not in the build, or cannot be made, is logged and left out.
 */
object InstanceProvider {
    private val instances = ConcurrentHashMap<String, Any>()

    fun getService(clazz: Class<*>, forceLoad: Boolean): List<*> {
        val result = mutableListOf<Any>()
        for (module in ModuleManager.getAllModules()) {
            val className = module.services[clazz.name] ?: continue
            try {
                val instance = if (forceLoad) {
                    newInstance(className).also { instances[className] = it }
                } else {
                    instances.getOrPut(className) { newInstance(className) }
                }
                result.add(instance)
            } catch (e: Throwable) {
                Logger.logError("service $className of ${clazz.name} can not be made: $e")
            }
        }
        return result
    }

    private fun newInstance(className: String): Any = Class.forName(className).getDeclaredConstructor().newInstance()
}
