package com.bytedance.gmvideoplayer.player.base.api

interface VideoPlayer : Player {

    fun setData(dataSource: DataSource)

    fun setLoop(loop: Boolean)

    /**
     * Times here are Double seconds, so fractions of a second are kept.
     */
    fun seekTo(seconds: Double)
    fun getTime(): Double

    fun getDuration(): Double
    fun setSpeed(speed: Double)
}
