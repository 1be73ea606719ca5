package com.bytedance.gmvideoplayer.player.base.api

interface Player {

    fun setUrl(url: String)

    fun setUrlWithOptions(url: String, options: PlaybackOptions)

    fun play()
    fun pause()
    fun stop()
    fun release()

    /**
     * The default does nothing, so implementations without on-demand redraw need not override it.
     */
    fun forceDraw() {

    }

    fun addPlayerStateListener(listener: PlayerStateListener)
    fun removePlayerStateListener(listener: PlayerStateListener)

    fun addPlayerEventListener(listener: PlayerEventListener)
    fun removePlayerEventListener(listener: PlayerEventListener)

    fun isPlaying(): Boolean
    fun getCurrentVolume(): Float
    fun setVolume(volume: Float)

    fun getAspectRatio(): AspectRatio
    fun setAspectRatio(aspectRatio: AspectRatio)

    /**
     * Modes a caller can pick with setAspectRatio and read back with getAspectRatio.
     */
    enum class AspectRatio {
        FitVertically,
        FitHorizontally,
        FitInside,
        FitOutside,
        Stretch
    }
}
