/*
 * Contract for preloading URLs into a cache that init configures, with per-URL progress and
 * cache-path lookup.
 */
package com.bytedance.gmvideoplayer.player.base.preload

import android.content.Context

interface PreloadManager {
    fun init(context: Context, config: PreloadConfig)
    fun preload(url: String, listener: PreloadListener)
    fun getCachePath(url: String): String?
    fun clearCache()
    fun getProgress(url: String): Float
}
