package com.bytedance.gmvideoplayer.player.base.api

/**
 * The behaviour of an on-demand player, as the floating player names it: a VideoPlayer.
 */
typealias IDemandPlayerBehaviour = VideoPlayer
