/*
 * Services a splash video player needs from its owner: the activity, a view container, slots for
 * the image and video views it makes, an end callback carrying an error message, event listeners,
 * a data path and two state flags.
 */
package com.privotix.unityplugin.splashvideo;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.privotix.unityplugin.GameActivityEventListener;

import java.util.List;

public interface ISplashVideoHost {
    Activity getActivity();
    ViewGroup getViewContainer();
    void setSplashVideoImageView(ImageView splashVideoImageView);
    void setSplashVideoView(VideoView splashVideoView);
    void onSplashVideoFinishedCallback(final String errorMsg);
    List<GameActivityEventListener> getActivityEventListeners();
    String getPersistentAssetsDataPath();
    boolean isUIPreLoadingFinished();
    boolean isUseNativeLoginMainCtrl();
}
