/*
 * Receives a preload's result for a URL: a local path, or an error code and message.
 */
package com.bytedance.gmvideoplayer.player.base.preload

interface PreloadListener {
    fun onSuccess(url: String, path: String)
    fun onError(url: String, errorCode: Int, message: String)
}
