package com.bytedance.gmvideoplayer.player.base.api;

/**
 * Declared in Java so that Kotlin and Java callers alike read its getters as properties
 * (behaviour.isPlaying, behaviour.aspectRatio = mode) and implementations may take and return
 * nullable values.
 */
public interface Player {

    void setUrl(String url);

    void setUrlWithOptions(String url, PlaybackOptions options);

    void play();
    void pause();
    void stop();
    void release();

    /**
     * The default does nothing, so implementations without on-demand redraw need not override it.
     */
    default void forceDraw() {

    }

    void addPlayerStateListener(PlayerStateListener listener);
    void removePlayerStateListener(PlayerStateListener listener);

    void addPlayerEventListener(PlayerEventListener listener);
    void removePlayerEventListener(PlayerEventListener listener);

    boolean isPlaying();
    float getCurrentVolume();
    void setVolume(float volume);

    AspectRatio getAspectRatio();
    void setAspectRatio(AspectRatio aspectRatio);

    /**
     * Modes a caller can pick with setAspectRatio and read back with getAspectRatio.
     */
    enum AspectRatio {
        FitVertically,
        FitHorizontally,
        FitInside,
        FitOutside,
        Stretch
    }
}
