/*
 * Extends Player with a data source, looping, seeking by seconds and playback speed.
 */
package com.bytedance.gmvideoplayer.player.base.api;

public interface VideoPlayer extends Player {

    void setData(DataSource dataSource);

    void setLoop(boolean loop);

    void seekTo(double seconds);
    double getTime();

    double getDuration();
    void setSpeed(double speed);
}
