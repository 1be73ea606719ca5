/*
 * Shows a full-screen video overlay above an Activity's content and tells the caller through
 * PlayCallback how the play ended. The static methods forward to one lazily created instance. play
 * records its arguments on the calling thread, then builds the view tree on the UI thread. The
 * tree is a FrameLayout holding the VideoView, a transparent click view, and either a skip text or
 * a close image. onFinished and onClosed reset the play state at once, then remove the views and
 * call the callback on the UI thread. Pause records the playback position and stops; resume seeks
 * back to it after a 100 ms delay.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

public class NativeVideoPlayer {
    private static final String TAG = "NativeVideoPlayer";

    /**
     * Single shared instance, so only one overlay and one callback are tracked per process.
     */
    private static NativeVideoPlayer sInstance = null;
    /**
     * Static and read when play builds its views, so a change affects only later plays; true
     * selects FillScreenVideoView.
     */
    private static boolean mFillScreen = true;
    private Activity mActivity = null;
    private String mVideoPath = "";
    private PlayCallback mPlayCallback = null;
    private boolean mIsPlaying = false;
    /**
     * The magnitude is the playback position in milliseconds after which the button may appear.
     * For example, 3000 shows the skip text after 3000 ms, and -3000 shows the close image after
     * 3000 ms. It is reset to -1 whenever a play ends.
     */
    private int mSkipTime = -1; //负数表示显示close按钮, >= 0表示显示skip按钮
    /**
     * Written by onPause and used by onResume and the click view to seek back to where playback
     * stopped.
     */
    private int mVideoCurPosition = 0;
    private FrameLayout mVideoLayout = null;
    private VideoView mVideoView = null;
    private View mClickView = null;
    private TextView mSkipTextView = null;
    private ImageView mCloseButton = null;

    public static void Play(Activity activity, String videoPath, int skipTime, String skipText, PlayCallback callback) {
        getInstance().play(activity, videoPath, skipTime, skipText, callback);
    }

    public static boolean IsPlaying() {
        return getInstance().isPlaying();
    }

    //暂停播放
    public static void Pause() {
        getInstance().onPause();
    }

    //播放暂停后的恢复
    public static void Resume() {
        getInstance().onResume();
    }

    //根据需求播放完毕后主动调用销毁
    public static void Destroy() {
        getInstance().onDestroy();
    }

    /**
     * Double-checked locking, so the class lock is taken only while the instance is still null.
     */
    public static NativeVideoPlayer getInstance() {
        if(NativeVideoPlayer.sInstance == null) {
            synchronized (NativeVideoPlayer.class) {
                if(NativeVideoPlayer.sInstance == null) {
                    NativeVideoPlayer.sInstance = new NativeVideoPlayer();
                }
            }
        }

        return NativeVideoPlayer.sInstance;
    }

    public static void setFillScreen(boolean fillScreen) {
        mFillScreen = fillScreen;
    }

    private NativeVideoPlayer() {
    }

    /**
     * Fields are set on the caller's thread before the UI runnable is posted, so the runnable
     * reads this play's values. mActivity must be set before the file check, because onFinished
     * posts to it.
     */
    public void play(Activity activity, String videoPath, int skipTime, String skipText, PlayCallback callback) {
        Log.d(TAG, "play, activity: " + activity + ", videoPath: " + videoPath + ", skipTime: " + skipTime + ", skipText: " + skipText);
        mVideoPath = videoPath;
        mPlayCallback = callback;
        mActivity = activity;

        //判断视频文件是否存在
        if (!isFileInPath(mVideoPath)) {
            Log.e(TAG, "play, video is not exist in path: " + mVideoPath);
            // Reported as a finished play, on this play's activity.
            onFinished();
            return;
        }

        // Set only after the file check, because onFinished resets it to -1.
        mSkipTime = skipTime;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears any overlay left from an earlier play before the new views are built.
                    removeAllVideoView();
                    Uri uri = Uri.parse(mVideoPath);

                    mVideoLayout = new FrameLayout(mActivity);
                    mVideoLayout.setBackgroundColor(0xff000000);
                    mVideoLayout.setVisibility(View.VISIBLE);

                    //设置视频布局
                    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    fl.gravity = Gravity.CENTER;
                    fl.topMargin = 0;
                    fl.bottomMargin = 0;

                    // Chosen at build time from the static flag, so setFillScreen must be called
                    // before play to take effect.
                    if (mFillScreen) {
                        mVideoView = new FillScreenVideoView(mActivity);
                    } else {
                        mVideoView = new VideoView(mActivity);
                    }
                    mVideoView.setVideoURI(uri);
                    mVideoView.setAlpha(1);
                    // These two calls place the video's surface above the window and above other
                    // surfaces, such as a game's rendering surface.
                    mVideoView.setZOrderOnTop(true); //设置surfaceView放在最顶层
                    mVideoView.setZOrderMediaOverlay(true); //设置surfaceView放在SurfaceView上层
                    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            onFinished();
                        }
                    });
                    // Returning false lets the VideoView go on with its own error handling; a
                    // later onFinished finds the callback already cleared, so the caller is told
                    // only once.
                    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            //play is error
                            onFinished();
                            return false;
                        }
                    });

                    //透明的点击View, 点击时恢复播放
                    mClickView = new View(mActivity);
                    mClickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Click callbacks already run on the UI thread, so this runnable
                            // executes immediately.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mVideoView.isPlaying()) {
                                        mVideoView.start();
                                        mVideoView.seekTo(mVideoCurPosition);
                                    }

                                    int pos = mVideoView.getCurrentPosition();
                                    if (mSkipTime >= 0) {
                                        if (pos > mSkipTime) {
                                            if (mSkipTextView != null) {
                                                mSkipTextView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        if (pos > -mSkipTime) {
                                            if (mCloseButton != null) {
                                                mCloseButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });

                    //设置skip按钮或close按钮
                    if (mSkipTime >= 0) {
                        mSkipTextView = new TextView(mActivity);
                        mSkipTextView.setText(skipText);
                        mSkipTextView.setVisibility(View.GONE);
                        mSkipTextView.setTextColor(Color.rgb(255, 255, 255));
                        mSkipTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSkipTextView.setVisibility(View.GONE);
                                onClosed();
                            }
                        });
                    } else {
                        int widthPixels = mActivity.getWindowManager().getDefaultDisplay().getWidth();
                        int heightPixels = mActivity.getWindowManager().getDefaultDisplay().getHeight();
                        //Close按钮尺寸和游戏分辨率成比例
                        float scaleRadio = ((float) (Math.min(widthPixels, heightPixels)) * 1.0f / 360.0f) * 32.0f;

                        mCloseButton = new ImageView(mActivity);
                        mCloseButton.setVisibility(View.GONE);
                        mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        float offsetSize = ((float) (Math.min(widthPixels, heightPixels)) * 1.0f / 360.0f) * 15.0f;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) scaleRadio, (int) scaleRadio);
                        lp.gravity = Gravity.END;
                        lp.setMargins(0, (int) offsetSize, (int) offsetSize, 0);
                        mCloseButton.setLayoutParams(lp);
                        mCloseButton.setImageResource(R.drawable.nextclose);
                        mCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCloseButton.setVisibility(View.GONE);
                                onClosed();
                            }
                        });
                    }

                    // Views are added in z order: video at the bottom, then the click view, then
                    // the button on top, so that taps on the button reach it before the click
                    // view.
                    mVideoLayout.addView(mVideoView, fl);
                    mVideoLayout.addView(mClickView, fl);
                    if (mSkipTime >= 0) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.END;
                        // These margins are raw pixels, unlike the close image, which scales with
                        // the screen.
                        lp.setMargins(60, 30, 60, 30); //left, top, right, bottom
                        mVideoLayout.addView(mSkipTextView, lp);
                    } else {
                        mVideoLayout.addView(mCloseButton);
                    }
                    // The LayoutParams object fl is reused for the whole overlay, which is added
                    // above the activity's existing content.
                    mActivity.addContentView(mVideoLayout, fl);

                    //开始播放
                    mVideoView.start();
                    // Set only once the UI runnable has run, so IsPlaying stays false and Pause,
                    // Resume and Destroy do nothing until the overlay exists.
                    mIsPlaying = true;
                }
            });
        } catch (Throwable ie) {
            Log.e(TAG, "play, Throwable: " + ie.toString());
            onFinished();
        }
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * The position is stored before stopPlayback, because the click view and onResume seek back to
     * it.
     */
    public void onPause() {
        if (!mIsPlaying)
            return;
        Log.d(TAG, "onPause");

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        try {
                            mVideoCurPosition = mVideoView.getCurrentPosition(); //退出视频时，记录视频播放当前的位置
                            mVideoView.stopPlayback();
                        } catch (Throwable ie) {
                            Log.e(TAG, "onPause, Throwable 1: " + ie.toString());
                        }
                    }
                }
            });
        } catch (Throwable ie) {
            Log.e(TAG, "onPause, Throwable: " + ie.toString());
        }
    }

    public void onResume() {
        if (!mIsPlaying)
            return;
        Log.d(TAG, "onResume");

        try {
            // new Handler() binds to the calling thread's Looper, so onResume must be called on a
            // thread that has one; otherwise the constructor throws and the error is only logged.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mVideoView != null) {
                                    mVideoView.seekTo(mVideoCurPosition);
                                    mVideoView.start();

                                    // This mirrors the click view's threshold check, so returning
                                    // to the app can also reveal the skip or close button.
                                    int pos = mVideoView.getCurrentPosition();
                                    if (mSkipTime >= 0) {
                                        if (pos > mSkipTime) {
                                            if (mSkipTextView != null) {
                                                mSkipTextView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        if (pos > -mSkipTime) {
                                            if (mCloseButton != null) {
                                                mCloseButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable ie) {
                                Log.e(TAG, "onResume, Throwable 1: " + ie.toString());
                            }
                        }
                    });
                }
            }, 100);
        } catch (Throwable ie) {
            Log.e(TAG, "onResume, Throwable: " + ie.toString());
        }
    }

    /**
     * Ends the play without calling either callback method; the overlay is removed on the UI
     * thread, while the state fields are reset at once on the caller's thread.
     */
    public void onDestroy() {
        if (!mIsPlaying)
            return;
        Log.d(TAG, "onDestroy");

        mIsPlaying = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeAllVideoView();
            }
        });
        mVideoPath = "";
        mSkipTime = -1;
    }

    /**
     * Returns false both for a missing file and for any exception, such as the
     * NullPointerException from a null path.
     */
    private boolean isFileInPath(String videoPath) {
        boolean bRet = false;
        try {
            File file = new File(videoPath);
            bRet = file.exists();
        } catch (Throwable ie) {
            Log.e(TAG, "isFileInPath, Throwable: " + ie.toString());
        }
        return bRet;
    }

    /**
     * Play state is reset at once on the calling thread, while view removal and the callback run
     * later on the UI thread. If play was given a null activity, runOnUiThread throws here, and
     * the failure is only logged without reaching the callback.
     */
    private void onFinished() {
        Log.d(TAG, "onFinished");
        mIsPlaying = false;
        mVideoPath = "";
        mSkipTime = -1;

        //播放完毕后的回调
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removal runs before the callback, so a new play started from the callback
                    // keeps its overlay.
                    removeAllVideoView();
                    if (mPlayCallback != null) {
                        // Both onFinished and onClosed clear the callback before one call, so only
                        // the first of them reaches the caller.
                        PlayCallback callback = mPlayCallback;
                        mPlayCallback = null;
                        try {
                            callback.onFinished();
                        } catch (Throwable ie) {
                            Log.e(TAG, "onFinished, run, Throwable: " + ie.toString());
                        }
                    }
                }
            });
        } catch (Throwable ie) {
            Log.e(TAG, "onFinished, Throwable: " + ie.toString());
        }
    }

    /**
     * Triggered by the skip text or the close image. It mirrors onFinished but calls the
     * callback's onClosed.
     */
    private void onClosed() {
        Log.d(TAG, "onClosed");
        mIsPlaying = false;
        mVideoPath = "";
        mSkipTime = -1;

        //点击关闭后的回调
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeAllVideoView();
                    if (mPlayCallback != null) {
                        PlayCallback callback = mPlayCallback;
                        mPlayCallback = null;
                        try {
                            callback.onClosed();
                        } catch (Throwable ie) {
                            Log.e(TAG, "onClosed, run, Throwable: " + ie.toString());
                        }
                    }
                }
            });
        } catch (Throwable ie) {
            Log.e(TAG, "onClosed, Throwable: " + ie.toString());
        }
    }

    /**
     * The view fields are cleared before the detach is attempted, so they are dropped even if
     * removal fails. A failure while detaching is logged, and mVideoLayout then keeps its old
     * value.
     */
    private void removeAllVideoView() {
        Log.d(TAG, "removeAllVideoView");

        mVideoView = null;
        mClickView = null;
        mSkipTextView = null;
        mCloseButton = null;

        try {
            if (mVideoLayout != null) {
                ((ViewGroup) mVideoLayout.getParent()).removeView(mVideoLayout);
                mVideoLayout = null;
            }
        } catch (Throwable ie) {
            Log.e(TAG, "removeAllVideoView, Throwable: " + ie.toString());
        }
    }

    /**
     * Called on the UI thread; at most one of the two methods runs for each callback given to
     * play.
     */
    public interface PlayCallback {
        void onFinished(); //播放完毕
        void onClosed(); //点击关闭按钮
    }
}
