/*
 * Extension that differs from the base only by supplying SplashVideoLite as its splash video.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.privotix.unityplugin.lite.SplashVideoLite;
import com.privotix.unityplugin.splashvideo.ISplashVideo;

public class UnityActivityExtLite extends UnityActivityExt{

    @Override
    protected ISplashVideo initSplashVideo(Activity activity) {
        return new SplashVideoLite();
    }
}
