/*
 * Contract for a splash video player. It is set up with a host through init, then plays a video
 * with an image path and label extras, reports its playing and finished state, takes pause and
 * resume checks, and can be stopped or destroyed.
 */
package com.privotix.unityplugin.splashvideo;

public interface ISplashVideo {
    void init(ISplashVideoHost host);

    void checkPlaySplashVideo(String splashVideoPath);

    void playSplashVideo(String splashVideoPath, String splashVideoImgPath, String extraKeyForSDKLabel, String extraInfoForSDKLabel);

    void playSplashVideo(String splashVideoPath, String splashVideoImgPath, String extraKeyForSDKLabel);

    boolean IsSplashVideoPlaying();

    boolean IsSplashVideoFinished();

    void checkSplashVideoPause();

    void checkSplashVideoResume();

    void stop();

    void destroy();
}
