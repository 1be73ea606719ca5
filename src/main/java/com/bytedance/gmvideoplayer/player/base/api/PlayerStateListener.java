package com.bytedance.gmvideoplayer.player.base.api;

/**
 * State changes of a player. onPlayerStateChanged: 1 prepared, 2 playing, 3 paused, 4 completed,
 * 5 error (subState is the error code, msg its message). onLoadStateChanged: 1 ready, 2 buffering.
 */
public interface PlayerStateListener {

    void onPlayerStateChanged(int state, int subState, String msg);

    void onLoadStateChanged(int loadState);

    void onVideoSizeChanged(int width, int height);
}
