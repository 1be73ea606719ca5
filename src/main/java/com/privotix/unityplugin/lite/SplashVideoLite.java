/*
 * Shows a static splash image in place of a video, then reports the splash as finished right away.
 * Both public entry points lead to the three-argument playSplashVideo, which sets the playing flag
 * and then, on the UI thread, adds a full-screen ImageView before calling stopSplashVideo.
 * stopSplashVideo notifies the host's activity listeners and calls onSplashVideoFinished, which
 * reports to the host only once. The image stays on screen until destroy() removes it. The
 * playing, finished and host state is shared with AbstractSplashVideo.
 */
package com.privotix.unityplugin.lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.GameActivityEventListener;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.splashvideo.AbstractSplashVideo;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashVideoLite extends AbstractSplashVideo {

    private static final String TAG = "SplashVideoLite";

    /**
     * Makes checkPlaySplashVideo act only on its first call. The flag is read and then set in two
     * steps, not as one atomic exchange.
     */
    private final AtomicBoolean mIsSplashVideoPlayed = new AtomicBoolean(false);
    /**
     * Created on the UI thread in showSplashVideoImageView and set back to null only by
     * removeSplashVideoImageView.
     */
    private ImageView mSplashVideoImageView = null;
    /**
     * Kept as a weak reference so the bitmap can be recycled when a new one replaces it or when
     * the view is removed.
     */
    private WeakReference<Bitmap> mSplashVideoImageViewBitmap = null;

    // ----------------------------------------------------------------

    @Override
    public boolean IsSplashVideoPlaying() {
        return mIsSplashVideoPlaying.get();
    }

    @Override
    public boolean IsSplashVideoFinished() {
        return mIsSplashVideoFinished.get();
    }

    // ----------------------------------------------------------------

    @Override
    public void checkPlaySplashVideo(String tag) {
        if (mIsSplashVideoPlayed.get()) {
            return;
        }
        mIsSplashVideoPlayed.set(true);

        if(tag == null) {
            tag = "null";
        }

        if (AppInfo.isDebugMode()) Log.d(TAG, "UnityPlayer, SplashScreen, checkPlaySplashVideo, from: " + tag);

        if (mHost != null) {
            // Writes "1" to this preference key for the Java-started path. The Unity-started path
            // writes "0" to the same key, so the key ends up showing which path started the
            // splash.
            Utile.SetSharedPreferences(mHost.getActivity(), "__PlaySplashVideoJava__", "1", true);
        }

        // In this class the folder and file name go to the three-argument overload, which shows
        // the static image rather than playing a file.
        playSplashVideo("Java-chanel-lite", "Audio/android/", "splash.mp4");
    }

    @Override
    public void playSplashVideo(String folder, String splashVideoName, String unityGameObjectName, String unityMethodName) {
        try {
            // The Unity message is sent only when both names are non-empty. A failure is only
            // logged, so the image is still shown afterwards.
            if(unityGameObjectName != null && !unityGameObjectName.isEmpty() && unityMethodName != null && !unityMethodName.isEmpty()) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, UnitySendMessage");
                }

                UnityPlayer.UnitySendMessage(unityGameObjectName, unityMethodName, "");
            }
        } catch (Throwable e) {
            Log.e(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, UnitySendMessage, Throwable: " + e);
        }

        if(mHost != null) {
            Utile.SetSharedPreferences(mHost.getActivity(), "__PlaySplashVideoJava__", "0");
        }

        playSplashVideo("CSharp-chanel-lite", folder, splashVideoName);
    }

    @Override
    public void playSplashVideo(String from, String folder, String splashVideoName) {
        // The flag stays set until stopSplashVideo runs, so a second call made before then only
        // logs and returns.
        if(mIsSplashVideoPlaying.get()) {
            Log.w(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, is playing...");
            return;
        }

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, channel-lite, skip video, show static image");
        }

        // The flag is set before the host check because stopSplashVideo returns early unless it is
        // set, even on the host-null path below.
        mIsSplashVideoPlaying.set(true);

        if(mHost == null) {
            stopSplashVideo((from == null ? "null" : from) + "-HostNull");
            return;
        }

        final String tag1 = from;
        mHost.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // This runs on the UI thread, and Activity.runOnUiThread runs its task at once
                // when called on the UI thread. So the stopSplashVideo below notifies listeners
                // right after the image is added, in the same pass.
                showSplashVideoImageView();

                if(tag1 == null) {
                    stopSplashVideo("null");
                } else {
                    stopSplashVideo(tag1);
                }
            }
        });
    }

    @Override
    public void checkSplashVideoPause() {
        return;//lite版不支持这个了。
    }

    @Override
    public void checkSplashVideoResume() {
        return;//lite版不支持这个了。
    }

    @Override
    public void stop() {
        stopSplashVideo("stop");
    }

    @Override
    public void destroy() {
        removeSplashVideoImageView("destroy");
    }

    // ----------------------------------------------------------------

    private void showSplashVideoImageView() {
        // Returns quietly without a host, activity or container. The caller still goes on to
        // stopSplashVideo, so the splash finishes without an image.
        if(mHost == null) {
            return;
        }
        Activity activity = mHost.getActivity();
        ViewGroup viewContainer = mHost.getViewContainer();
        if(activity == null || viewContainer == null) {
            return;
        }

        try {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            lp.topMargin = 0;
            lp.bottomMargin = 0;

            if (mSplashVideoImageView != null) {
                mSplashVideoImageView.clearAnimation();
                ViewParent oldParent = mSplashVideoImageView.getParent();
                if (oldParent != null) {
                    ((ViewGroup) oldParent).removeView(mSplashVideoImageView);
                }
            }
            mSplashVideoImageView = new ImageView(activity);

            // If the container has not been measured yet, its height is 0, both sizes are 0 and
            // the drawing branch is skipped. With a height of 1000, imageHeight is 300 and
            // imageWidth is (int)(300 × 3.267…) = 980.
            final int imageHeight = (int)((double) viewContainer.getMeasuredHeight() * 0.3);
            final int imageWidth = (int)((double)imageHeight * 3.267123287671233);

            try {
                // getIdentifier returns 0 when no resource has this name. The drawable is then
                // null and only the black background is shown.
                int drawableId = activity.getResources().getIdentifier("moba_splashvideo", "drawable", activity.getPackageName());
                Drawable drawable = drawableId > 0 ? ContextCompat.getDrawable(activity, drawableId) : null;

                // Release the previously drawn bitmap before creating a new one.
                if (mSplashVideoImageViewBitmap != null) {
                    Bitmap bitmap = mSplashVideoImageViewBitmap.get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    mSplashVideoImageViewBitmap = null;
                }

                if (drawable != null && imageWidth > 0 && imageHeight > 0) {
                    // RGB_565 uses 2 bytes per pixel, so a 980×300 bitmap takes 588,000 bytes.
                    Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
                    mSplashVideoImageViewBitmap = new WeakReference<Bitmap>(bitmap);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    mSplashVideoImageView.setImageBitmap(bitmap);
                    // CENTER draws the bitmap at its own size, centred in the view. The view
                    // itself fills the container.
                    mSplashVideoImageView.setScaleType(ImageView.ScaleType.CENTER);

                    int id = activity.getResources().getIdentifier("fade_in", "anim", activity.getPackageName());
                    if (id > 0) {
                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), id);
                        mSplashVideoImageView.startAnimation(animation);
                    } else {
                        Log.e(TAG, "showSplashVideoImageView, R.anim.fade_in not found");
                    }
                } else if (AppInfo.isDebugMode()){
                    Log.w(TAG, "showSplashVideoImageView, drawable not found or invalid size, drawableId: " + drawableId + ", w: " + imageWidth + ", h: " + imageHeight);
                }
            } catch (Throwable e) {
                Log.e(TAG, "showSplashVideoImageView, prepare bitmap Exception: " + e);
            }

            // These steps sit outside the inner try, so a failure while preparing the bitmap still
            // leaves a black full-screen view covering the container.
            mSplashVideoImageView.setBackgroundColor(Color.BLACK);
            mSplashVideoImageView.setVisibility(View.VISIBLE);
            viewContainer.addView(mSplashVideoImageView, lp);
            mSplashVideoImageView.bringToFront();

            // Passing the view to the host lets other code reach it until
            // removeSplashVideoImageView passes null instead.
            mHost.setSplashVideoImageView(mSplashVideoImageView);
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "showSplashVideoImageView, Exception: " + e);
            }
        }
    }

    private void stopSplashVideo(String from) {
        // Makes repeat calls harmless. A stop() after the image has already finished only logs
        // here.
        if(!mIsSplashVideoPlaying.get()) {
            if (AppInfo.isDebugMode()) {
                Log.w(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", stopSplashVideo, stoped");
            }
            return;
        }

        // Without a host there is no UI thread to post to, so the flag is cleared and the finish
        // is reported straight away on the calling thread.
        if(mHost == null) {
            mIsSplashVideoPlaying.set(false);
            onSplashVideoFinished(from);
            return;
        }

        final String tag1 = from;
        mHost.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The flag is cleared on the UI thread before listeners run. A listener that calls
                // playSplashVideo again therefore gets past its guard.
                mIsSplashVideoPlaying.set(false);

                List<GameActivityEventListener> listeners = mHost.getActivityEventListeners();
                if(listeners != null) {
                    // Each listener has its own try block, so one that throws does not stop the
                    // others. The log shows its position counted from 1.
                    for (int i = 0; i < listeners.size(); ++i) {
                        try {
                            GameActivityEventListener listener = listeners.get(i);
                            listener.onSplashPlayFinished(mHost.getActivity());
                        } catch (Throwable e) {
                            Log.e(TAG, "UnityPlayer, SplashScreen, tag: " + (tag1 == null ? "null" : tag1) + ", stopSplashVideo, i: " + (i + 1) + ", Throwable: " + e);
                        }
                    }
                }

                onSplashVideoFinished(tag1);
            }
        });
    }

    private void onSplashVideoFinished(String from) {
        // Guarded by the shared finished flag, so the host callback and the NativeLogin update
        // happen at most once however many paths reach this method.
        if(mIsSplashVideoFinished.get()) {
            return;
        }

        if(from == null) {
            from = "null";
        }

        if (AppInfo.isDebugMode()) Log.d(TAG, "UnityPlayer, SplashScreen, onSplashVideoFinished, from: " + from);

        mIsSplashVideoFinished.set(true);
        if(mHost != null) {
            mHost.onSplashVideoFinishedCallback(from);
            // NativeLogin is told only when the host reports that it uses the native login main
            // control.
            if(mHost.isUseNativeLoginMainCtrl()) {
                NativeLogin.setSplashVideoFinished(true);
            }
        }
    }

    private void removeSplashVideoImageView(String from) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "UnityPlayer, SplashScreen, removeSplashVideoImageView, from: " + (from == null ? "null" : from));
        }

        // Without a host there is no activity to post to, so the view, if any, is left where it
        // is.
        if(mHost == null) {
            return;
        }

        mHost.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is read and cleared on the UI thread, so a second destroy finds null
                // and does nothing.
                if(mSplashVideoImageView == null) {
                    return;
                }
                final ImageView splashVideoImageView = mSplashVideoImageView;
                mSplashVideoImageView = null;

                mHost.setSplashVideoImageView(null);

                // The cleanup is posted with a 1 ms delay on the view itself rather than done
                // inline.
                splashVideoImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //停掉动画，让它尽快飞走。
                            Animation animation = splashVideoImageView.getAnimation();
                            if (animation != null) {
                                animation.cancel();
                            }
                            splashVideoImageView.clearAnimation();

                            // The bitmap is recycled only after the animation is cancelled, and
                            // the field is cleared so showSplashVideoImageView does not recycle it
                            // a second time.
                            if (mSplashVideoImageViewBitmap != null) {
                                Bitmap bitmap = mSplashVideoImageViewBitmap.get();
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                mSplashVideoImageViewBitmap = null;
                            }
                        } catch (Throwable e) {
                            Log.d(TAG, "removeSplashVideoImageView, channel-lite clean animation Exception: " + e);
                        }

                        try {
                            // The view is hidden first, so it disappears even if removing it from
                            // its parent throws.
                            splashVideoImageView.setVisibility(View.GONE);
                            ViewParent viewParent = splashVideoImageView.getParent();
                            if (viewParent != null) {
                                if (AppInfo.isDebugMode()) {
                                    Log.d(TAG, "UnityPlayer, SplashScreen, removeSplashVideoImageView, remove from parent: " + viewParent);
                                }
                                ((ViewGroup)viewParent).removeView(splashVideoImageView);
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "removeSplashVideoImageView, removeView Throwable: " + e);
                        }

                        // Runs after both cleanup steps, whether or not they threw.
                        System.gc();
                    }
                }, 1);
            }
        });
    }
}
