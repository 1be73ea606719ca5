package com.bytedance.gmvideoplayer.player.base.api

/**
 * The behaviour of an on-demand player, as the player process names it: a VideoPlayer.
 */
typealias DemandPlayerBehaviour = VideoPlayer
