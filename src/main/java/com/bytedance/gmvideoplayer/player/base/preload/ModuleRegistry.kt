/*
 * Lazily creates one PreloadManager per requested class through its no-argument constructor,
 * caches it, and returns that same instance on every later call.
 */
package com.bytedance.gmvideoplayer.player.base.preload

import java.util.concurrent.ConcurrentHashMap

object ModuleRegistry {
    private val instances = ConcurrentHashMap<Class<out PreloadManager>, PreloadManager>()

    fun <T : PreloadManager> get(clazz: Class<T>): T {
        var instance = instances[clazz]
        if (instance == null) {
            // Reading the map again under the lock stops two racing threads from each creating an
            // instance.
            synchronized(this) {
                instance = instances[clazz]
                if (instance == null) {
                    instance = clazz.newInstance()
                    instances[clazz] = instance!!
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return instance as T
    }
}
