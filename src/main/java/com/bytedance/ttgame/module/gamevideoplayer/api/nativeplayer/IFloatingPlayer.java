/*
 * Contract for a player that shows video in a window or fullscreen, with playback, seeking,
 * looping, speed, volume and position queries.
 */
package com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer;

import android.graphics.Rect;

public interface IFloatingPlayer {
   @Deprecated
   void close();

   /**
    * Does nothing unless an implementation overrides it.
    */
   default void close(boolean flag) {}

   float getCurrentVolume();

   double getDuration();

   void getLocationRect(Rect rect);

   double getTime();

   IViewController getViewController();

   boolean isLoop();

   boolean isPlaying();

   void pause();

   void play();

   void release();

   void seekSecond(double seconds);

   void setLoop(boolean loop);

   void setSpeed(double speed);

   void setUrl(String url);

   void setVolume(float volume);

   void showFullscreen();

   void showWindow();
}
