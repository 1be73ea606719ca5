/*
 * Stand-in for the live-stream player that NativeLivePlayer loads by name (its engine is not in the
 * project): a PlayerSurface that hands every call to an EXOPlayer, so a stream url is opened and
 * its states reported as EXOPlayer does with its own stand-in engine. It sends no live events.
 */
package com.bytedance.gmvideoplayer.player.liveplayer

import android.content.Context
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer

class LivePlayer(context: Context) : PlayerSurface by EXOPlayer(context)
