/*
 * Declares what each player wrapper offers: init with size, flip and sync flags that ends in a
 * callback, access to the player and render texture, per-frame drawing, and release.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.content.Context
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import org.json.JSONException

interface PlayerWrapper {

  @Throws(JSONException::class)
  fun init(context: Context,
           width: Int,
           height: Int,
           horizontalFlip: Boolean,
           verticalFlip: Boolean,
           syncRendering: Boolean,
           callback: () -> Unit)

  fun getPlayer(): PlayerSurface

  fun getTexture(): Long

  fun drawFrame()

  fun release()
}
