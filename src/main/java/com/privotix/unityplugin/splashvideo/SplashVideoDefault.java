/*
 * Plays a one-time splash video over the host activity's view container and reports each playback
 * step. Either entry point, checkPlaySplashVideo for the Java side or the four-argument
 * playSplashVideo for the C# side, leads to the three-argument playSplashVideo. That method sets
 * the playing flag and arms a six-second forced stop. Then, on the UI thread, it finds or copies
 * the video file, stacks a black ImageView under a VideoView, and starts loading. Completion,
 * error, timeout and failure all end in stopSplashVideo, which notifies listeners and calls
 * onSplashVideoFinished once. The views remain until destroy removes them, and the pause and
 * resume hooks save and restore the playback position.
 */
package com.privotix.unityplugin.splashvideo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.FileUtile;
import com.privotix.unityplugin.GameActivityEventListener;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.unity2017_launch_log;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The views, handler and runnable are created and torn down only inside runOnUiThread blocks, so
 * they are owned by the main thread. The playing and finished flags are atomic and come from the
 * base class.
 */
public class SplashVideoDefault extends AbstractSplashVideo {
    private static final String TAG = "SplashVideoDefault";

    /**
     * Lets checkPlaySplashVideo run only once per instance, and nothing here ever resets it. The
     * C# entry point does not read this flag; it is guarded only by the playing flag.
     */
    private AtomicBoolean mIsSplashVideoPlayed = new AtomicBoolean(false);

    private ImageView mSplashVideoImageView = null;
    private VideoView mSplashVideoView = null;
    private Handler mSplashVideoHandler = null;
    private Runnable mSplashVideoRunnable = null;
    /**
     * Stays -1 until checkSplashVideoPause saves getCurrentPosition, and checkSplashVideoResume
     * seeks back to this position.
     */
    private int mSplashVideoLastPosition = -1;
    /**
     * Stays -1 until onPrepared stores the real length. checkSplashVideoResume treats a negative
     * value as "never prepared" and starts playback directly in that case.
     */
    private int mSplashVideoDuration = -1;
    /**
     * Set only by onCompletion and never cleared, so once the video has ended, resume shows the
     * last frame instead of replaying.
     */
    private boolean mIsSplashVideoCompleted = false;
    /**
     * Ensures the last-frame bitmap is decoded and set as the background at most once, even across
     * repeated resumes.
     */
    private boolean mIsSplashVideoLastFrameSet = false;
    /**
     * The resolved path of the video being played, used to read the last frame on resume.
     */
    private String mSplashVideoPath = "";

    // 获取SplashVideo的状态
    @Override
    public boolean IsSplashVideoPlaying() {
        // The playing flag is true from the start of playSplashVideo until the UI-thread runnable
        // in stopSplashVideo clears it.
        return mIsSplashVideoPlaying.get();
    }

    // 获取SplashVideo的状态
    @Override
    public boolean IsSplashVideoFinished() {
        // The finished flag becomes true only inside onSplashVideoFinished and is never cleared
        // here, so it reports the first stop of any kind.
        return mIsSplashVideoFinished.get();
    }

    @Override
    public void checkPlaySplashVideo(String from) {
        if (mIsSplashVideoPlayed.get()) {
            return;
        }
        // The flag is set before any other work, so a second call returns at once even if the
        // first attempt failed later.
        mIsSplashVideoPlayed.set(true);

        // from is used only for logging, so null is replaced with a readable marker.
        if (null == from) {
            from = "null";
        }

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "UnityPlayer, SplashScreen, checkPlaySplashVideo, from: " + from);
        }

        if (null != mHost) {
            // The preference records that the Java side started this splash, and the C# entry
            // writes "0" under the same key.
            Utile.SetSharedPreferences(mHost.getActivity(), "__PlaySplashVideoJava__", "1", true);
        }
        // Note the argument order: "Java" is the from tag, and the default folder and file name
        // follow it.
        playSplashVideo("Java", "Audio/android/", "splash.mp4");
    }

    /**
     * The video folder and name are required and abort the call when missing. The callback names
     * only cause a warning, and UnitySendMessage is still attempted with them. The message has an
     * empty payload and is sent right away, before the file is resolved or played.
     */
    @Override
    public void playSplashVideo(final String videoFolder,
                                final String videoName,
                                final String callbackObjectName,
                                final String callbackFunction) {
        if (null == videoFolder || videoFolder.isEmpty()) {
            Log.w(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, videoFolder is null or empty");
            return;
        }

        if (null == videoName || videoName.isEmpty()) {
            Log.w(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, videoName is null or empty");
            return;
        }

        if (null == callbackObjectName || callbackObjectName.isEmpty()) {
            Log.w(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, callbackObjectName is null or empty");
        }

        if (null == callbackFunction || callbackFunction.isEmpty()) {
            Log.w(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, callbackFunction is null or empty");
        }

        // Any Throwable from the Unity bridge is caught, so a failed callback never blocks
        // playback.
        try {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, UnitySendMessage");
            }
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackFunction, "");
        } catch (Throwable e) {
            Log.e(TAG, "UnityPlayer, SplashScreen, CSharp, PlaySplashVideo, UnitySendMessage, Throwable: " + e.toString());
        }

        if (null != mHost) {
            Utile.SetSharedPreferences(mHost.getActivity(), "__PlaySplashVideoJava__", "0");
        }
        // "CSharp" becomes the from tag that appears in every later log and in the host's finished
        // callback.
        playSplashVideo("CSharp", videoFolder, videoName);
    }

    /**
     * The file is resolved and the views are built asynchronously on the UI thread, so this method
     * returns before playback begins. Every failure path ends in stopSplashVideo, so the finished
     * callback still fires.
     */
    @Override
    public void playSplashVideo(final String from,
                                final String videoFolder,
                                final String videoName) {
        // This guard only blocks calls while a video is playing. After a stop a new call would
        // play again, but onSplashVideoFinished would not fire a second time because the finished
        // flag is already set.
        if (mIsSplashVideoPlaying.get()) {
            Log.w(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, is playing...");
            return;
        }
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo...");
        }
        mIsSplashVideoPlaying.set(true);

        client_loginv2_data.ReportMainStep(mHost != null ? mHost.getActivity() : null, client_loginv2_data.mainstep.kShowSplashVideo);
        client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoStart);

        // The forced stop is always posted, whatever the outcome. If playback ended earlier,
        // stopSplashVideo sees the cleared playing flag and returns. A longer video is cut off at
        // six seconds. This handler is not kept in a field, so removeAllSplashVideoViews cannot
        // cancel it.
        try {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSplashVideo((from == null ? "null" : from) + "-onDelayed");
                }
            }, 6000L);
        } catch (Throwable e) {
            Log.e(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, " + "postDelayed, Throwable: " + e.toString());
        }

        if (mHost == null) {
            Log.e(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, " + "host is null");
            // With no host, stopSplashVideo takes its direct branch and calls
            // onSplashVideoFinished on the current thread, so callers still get a finish report.
            stopSplashVideo((from == null ? "null" : from) + "-HostNull");
        } else {
            mHost.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getVideoPath returns an empty string, never null, when the host is
                        // missing, the file is missing or an exception occurs.
                        final String videoPath = getVideoPath(videoFolder, videoName);
                        if (videoPath == null || videoPath.isEmpty()) {
                            Log.w(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, " + "videoPath is null or empty");
                            client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                                    client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoFailed);
                            stopSplashVideo((from == null ? "null" : from) + "-PathEmpty");
                        } else {
                            mSplashVideoPath = videoPath;
                            // imageview
                            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-1, -1);
                            // A value of -1 is MATCH_PARENT, so both views fill the container,
                            // centered with no vertical margin.
                            layout.gravity = Gravity.CENTER;
                            layout.topMargin = 0;
                            layout.bottomMargin = 0;

                            // This is true only when the trimmed Build.DEVICE equals that one
                            // exact string. Any exception while reading it counts as false.
                            boolean isVo7PreFix = false;
                            try {
                                String device = Build.DEVICE;
                                if (!TextUtils.isEmpty(device) && device.trim().equals("OP5AE7L1")) {
                                    isVo7PreFix = true;
                                }
                            } catch (Throwable e) {
                                isVo7PreFix = false;
                            }

                            // The "SDK_playLogo_fixUI" preference acts once: it is reset to "0"
                            // right after being honoured, so it affects only this launch unless
                            // something sets it again.
                            if (isVo7PreFix || "1".equals(Utile.GetSharedPreferences(mHost.getActivity(), "SDK_playLogo_fixUI", "0"))) {
                                layout.leftMargin = 0;
                                layout.rightMargin = 0;
                                Utile.SetSharedPreferences(mHost.getActivity(), "SDK_playLogo_fixUI", "0");
                            }

                            // An opaque black ImageView is added first, so the screen is black
                            // while the video loads. The host keeps a reference to it until
                            // removeAllSplashVideoViews clears it.
                            mSplashVideoImageView = new ImageView(mHost.getActivity());
                            mSplashVideoImageView.setBackgroundColor(0xFF000000);
                            mSplashVideoImageView.setVisibility(View.VISIBLE);
                            mSplashVideoImageView.setAlpha(1.0f);
                            mHost.getViewContainer().addView(mSplashVideoImageView, layout);
                            mSplashVideoImageView.bringToFront();
                            mHost.setSplashVideoImageView(mSplashVideoImageView);

                            // videoview
                            FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(-1, -1);
                            layout2.gravity = Gravity.CENTER;
                            layout2.topMargin = 0;
                            layout2.bottomMargin = 0;

                            // The VideoView is added after the ImageView and placed on top. The
                            // z-order calls put its SurfaceView surface above the window content,
                            // so the video is not hidden behind other views.
                            mSplashVideoView = new VideoView(mHost.getActivity());
                            mSplashVideoView.setAlpha(1.0f);
                            mSplashVideoView.setZOrderOnTop(true);
                            mSplashVideoView.setZOrderMediaOverlay(true);
                            mHost.getViewContainer().addView(mSplashVideoView, layout2);
                            mSplashVideoView.bringToFront();
                            mHost.setSplashVideoView(mSplashVideoView);

                            // The saved duration is what pause and resume use later. Clearing this
                            // listener before start() means any later re-preparation runs only the
                            // listener that checkSplashVideoResume installs.
                            mSplashVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mSplashVideoDuration = mp.getDuration();
                                    if (AppInfo.isDebugMode()) {
                                        Log.d(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, onPrepared, duration: " + mSplashVideoDuration);
                                    }
                                    client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                                            client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoPrepared);

                                    mSplashVideoView.setOnPreparedListener(null);
                                    mSplashVideoView.start();
                                }
                            });

                            // onCompletion marks the video completed before stopping, which makes
                            // a later resume take the last-frame branch.
                            mSplashVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mIsSplashVideoCompleted = true;
                                    if (AppInfo.isDebugMode()) {
                                        Log.d(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, onCompletion");
                                    }
                                    client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                                            client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoCompletion);

                                    stopSplashVideo((from == null ? "null" : from) + "-onCompletion");
                                }
                            });

                            // Returning true tells MediaPlayer the error is handled. The default
                            // error dialog is then not shown, and the completion listener is not
                            // called, so stopSplashVideo runs only once from here.
                            mSplashVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    String message = "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, onError, what: " + what + ", extra: " + extra;
                                    Log.w(TAG, message);
                                    unity2017_launch_log.report(TAG, message);
                                    client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                                            client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoFailed);

                                    stopSplashVideo((from == null ? "null" : from) + "-onError");
                                    return true;
                                }
                            });

                            // This cancels a setVideoPath post left from an earlier run before the
                            // handler fields are replaced, so the old video view is not loaded.
                            if (mSplashVideoHandler != null && mSplashVideoRunnable != null) {
                                mSplashVideoHandler.removeCallbacks(mSplashVideoRunnable);
                            }

                            mSplashVideoHandler = new Handler(Looper.getMainLooper());
                            // setVideoPath is deferred by a zero-delay post, so it runs on a later
                            // main-loop pass, after the views have been attached. If it throws,
                            // the failure is reported and playback stops.
                            mSplashVideoRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mSplashVideoView.setVideoPath(videoPath);
                                    } catch (Throwable e) {
                                        String message = "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, setVideoPath, Throwable: " + e.toString();
                                        Log.e(TAG, message);
                                        unity2017_launch_log.report(TAG, message);
                                        client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                                                client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoFailed);
                                        stopSplashVideo((from == null ? "null" : from) + "-setVideoPath");
                                    }
                                }
                            };
                            mSplashVideoHandler.postDelayed(mSplashVideoRunnable, 0L);
                        }
                    } catch (Throwable e) {
                        // Any exception while building the views still reports a failure and
                        // stops, so the host is never left waiting.
                        String message = "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", playSplashVideo, Throwable: " + e.toString();
                        Log.e(TAG, message);
                        unity2017_launch_log.report(TAG, message);
                        client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                                client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoFailed);
                        stopSplashVideo((from == null ? "null" : from) + "-Throwable");
                    }
                }
            });
        }
    }

    @Override
    public void checkSplashVideoPause() {
        if (null == mSplashVideoView) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, checkSplashVideoPause, splashVideoView is null");
            }
            return;
        }
        if ((mHost != null) && mHost.isUIPreLoadingFinished()) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, checkSplashVideoPause, UIPreloading is finished");
            }
            return;
        }

        try {
            boolean isPlaying = mSplashVideoView.isPlaying();
            // The position is saved even when the player is not playing. The duration is read here
            // only when onPrepared has not stored a positive value.
            mSplashVideoLastPosition = mSplashVideoView.getCurrentPosition();
            if (mSplashVideoDuration <= 0) {
                mSplashVideoDuration = mSplashVideoView.getDuration();
            }
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, checkSplashVideoPause, isPlaying: " + isPlaying
                        + ", isCompleted: " + mIsSplashVideoCompleted
                        + ", currentPosition: " + mSplashVideoLastPosition
                        + ", duration: " + mSplashVideoDuration);
            }
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "UnityPlayer, SplashScreen, checkSplashVideoPause, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void checkSplashVideoResume() {
        if (null == mSplashVideoView) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, splashVideoView is null");
            }
            return;
        }
        if ((mHost != null) && mHost.isUIPreLoadingFinished()) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, UIPreloading is finished");
            }
            return;
        }

        try {
            boolean isPlaying = mSplashVideoView.isPlaying();
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, isPlaying: " + isPlaying
                        + ", isCompleted: " + mIsSplashVideoCompleted
                        + ", lastPosition: " + mSplashVideoLastPosition
                        + ", duration: " + mSplashVideoDuration);
            }
            // A negative duration means onPrepared never ran, so start() is called without any
            // seek.
            if (mSplashVideoDuration < 0) { // not prepared
                mSplashVideoView.start();
            } else {
                // For example, with duration 5000 and a saved position of 5000 (or the completion
                // flag set), the video counts as ended. With a saved position of 3200, the seek
                // branch runs.
                if (mIsSplashVideoCompleted || (mSplashVideoDuration > 0 && mSplashVideoLastPosition >= mSplashVideoDuration)) {
                    if (!mIsSplashVideoLastFrameSet) {
                        // The frame is read from the same file that was played, at the stored
                        // duration.
                        final String videoPath = mSplashVideoPath;
                        Bitmap bitmap = AndroidUtile.GetVideoFrameAtTime(videoPath, mSplashVideoDuration);
                        if (null != bitmap) {
                            mSplashVideoView.setBackground(new BitmapDrawable(bitmap));
                            mIsSplashVideoLastFrameSet = true;
                        } else {
                            if (AppInfo.isDebugMode()) {
                                Log.w(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, can not get last frame bitmap of video at filePath: " + videoPath);
                            }
                        }
                    }
                } else {
                    // When the player prepares again, this one-off listener seeks to the saved
                    // position and calls start() only after the seek completes, so playback does
                    // not jump from zero.
                    mSplashVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                mp.seekTo(mSplashVideoLastPosition, MediaPlayer.SEEK_CLOSEST); // Android O(8.0) or higher
                                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        try {
                                            mp.start();
                                        } catch (Throwable e) {
                                            if (AppInfo.isDebugMode()) {
                                                Log.w(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, onSeekComplete, Exception: " + e.toString());
                                            }
                                        }
                                    }
                                });
                            } catch (Throwable e) {
                                if (AppInfo.isDebugMode()) {
                                    Log.w(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, onPrepared, Exception: " + e.toString());
                                }
                            }
                        }
                    });

                    mSplashVideoView.requestFocus();
                }
            }
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "UnityPlayer, SplashScreen, checkSplashVideoResume, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void stop() {
        // Only ends playback and fires the finished path; the views stay attached until destroy.
        stopSplashVideo("stop");
    }

    @Override
    public void destroy() {
        // Tears down the views without touching the playing or finished flags.
        removeAllSplashVideoViews("destroy");
    }

    /**
     * Looks first under the host's persistent data path. If the file is not there, it copies the
     * asset into that folder. The asset path is folder plus name with no separator, so the folder
     * must end with "/" (for example "Audio/android/" plus "splash.mp4").
     */
    private String getVideoPath(final String videoFolder, final String videoName) {
        if (mHost == null) {
            return "";
        }

        String videoPath = "";
        try {
            final File videoFolderDir = new File(mHost.getPersistentAssetsDataPath(), videoFolder);
            if (!videoFolderDir.exists()) {
                // The folder is created so that CopyAsset has a target directory. The return value
                // of mkdirs is ignored; a failed copy simply leaves the path empty.
                videoFolderDir.mkdirs();
            }

            final File videoFilePath = new File(videoFolderDir.getAbsolutePath(), videoName);
            if (videoFilePath.exists()) {
                videoPath = videoFilePath.getAbsolutePath();
            } else {
                // 在Assets中查看文件是否存在
                String assetPath = videoFolder + videoName;
                if (FileUtile.IsFileExist(assetPath)) {
                    // copy到指定目录
                    if (AndroidUtile.CopyAsset(mHost.getActivity().getAssets(), assetPath, videoFolderDir.getAbsolutePath(), videoName)) {
                        // The file's existence is checked again after a reported successful copy,
                        // so only a path that really exists on disk is returned.
                        final File videoFilePath1 = new File(videoFolderDir.getAbsolutePath(), videoName);
                        if (videoFilePath1.exists()) {
                            videoPath = videoFilePath1.getAbsolutePath();
                        } else {
                            Log.w(TAG, "UnityPlayer, SplashScreen, getVideoPath, not exists file: " + videoFilePath1.getAbsolutePath());
                        }
                    }
                } else {
                    Log.w(TAG, "UnityPlayer, SplashScreen, getVideoPath, not exists asset: " + assetPath);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "UnityPlayer, SplashScreen, getVideoPath, Throwable: " + e.toString());
        }

        return videoPath;
    }


    /**
     * The playing flag makes repeat calls from the timeout, completion, error and stop do nothing
     * once playback has ended.
     */
    private void stopSplashVideo(final String from) {

        if (!mIsSplashVideoPlaying.get()) {
            if (AppInfo.isDebugMode()) {
                Log.w(TAG, "UnityPlayer, SplashScreen, from: " + (from == null ? "null" : from) + ", stopSplashVideo, stoped");
            }
            return;
        }

        if (mHost == null) {
            // With no host there are no listeners or UI thread to use, so the flag is cleared and
            // the finish runs inline.
            mIsSplashVideoPlaying.set(false);
            onSplashVideoFinished(from);
        } else {
            mHost.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When a host exists, the flag is cleared inside this UI runnable, not at the
                    // moment of the call.
                    mIsSplashVideoPlaying.set(false);
                    List<GameActivityEventListener> listeners = mHost.getActivityEventListeners();

                    if (null != listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            // Each listener has its own try block, so one that throws does not
                            // stop the rest. The index in the log is one-based.
                            try {
                                listeners.get(i).onSplashPlayFinished(mHost.getActivity());
                            } catch (Throwable e) {
                                Log.e(TAG, "UnityPlayer, SplashScreen, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, i: " + (i + 1) + ", Throwable: " + e.toString());
                            }
                        }
                    }
                    onSplashVideoFinished(from);
                }
            });
        }
    }

    /**
     * Runs its body only once, guarded by the finished flag. It reports the end step, passes the
     * from tag to the host, and informs NativeLogin when the host uses the native login
     * controller.
     */
    private void onSplashVideoFinished(final String from) {
        if (mIsSplashVideoFinished.get()) {
            return;
        }
        String f = from;
        if (null == f) {
            f = "null";
        }
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "UnityPlayer, SplashScreen, onSplashVideoFinished, from: " + f);
        }
        mIsSplashVideoFinished.set(true);
        client_loginv2_data.ReportMiniStep(mHost != null ? mHost.getActivity() : null,
                client_loginv2_data.mainstep.kShowSplashVideo, client_loginv2_data.ministep.kShowSplashVideoEnd);

        if (null != mHost) {
            mHost.onSplashVideoFinishedCallback(f);
            if (mHost.isUseNativeLoginMainCtrl()) {
                NativeLogin.setSplashVideoFinished(true);
            }
        }
    }

    /**
     * All work is posted to the UI thread. With no host, nothing is removed and the fields keep
     * their views.
     */
    private void removeAllSplashVideoViews(final String from) {

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, from: " + (from == null ? "null" : from));
        }

        if (null == mHost) {
            return;
        }

        mHost.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancels any pending setVideoPath post so it cannot act on a view that is
                    // being torn down; the fields are nulled even if the cancel throws.
                    if (null != mSplashVideoHandler && null != mSplashVideoRunnable) {
                        mSplashVideoHandler.removeCallbacks(mSplashVideoRunnable);
                    }
                    mSplashVideoRunnable = null;
                    mSplashVideoHandler = null;
                } catch (Throwable e) {
                    Log.e(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, removeCallbacks Throwable: " + e.toString());
                }

                try {
                    if (null != mSplashVideoView) {
                        try {
                            // The listeners are cleared before stopPlayback, so tearing down
                            // cannot call onCompletion or onError and so re-enter stopSplashVideo.
                            mSplashVideoView.setOnPreparedListener(null);
                            mSplashVideoView.setOnCompletionListener(null);
                            mSplashVideoView.setOnErrorListener(null);
                            mSplashVideoView.stopPlayback();
                        } catch (Throwable e) {
                            Log.e(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, stopPlayback Throwable: " + e.toString());
                        }

                        // The field and the host's reference are cleared at once, while detaching
                        // is posted on the view itself with a 1 ms delay. The view is hidden
                        // first, then removed from its parent, and a failed cast or removal is
                        // ignored.
                        final View splashVideoView = mSplashVideoView;
                        mSplashVideoView = null;
                        mHost.setSplashVideoView(null);
                        splashVideoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                splashVideoView.setVisibility(View.GONE);
                                ViewParent parent = splashVideoView.getParent();
                                if (null != parent) {
                                    if (AppInfo.isDebugMode()) {
                                        Log.d(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, remove SplashVideoView from parent: " + parent.toString());
                                    }
                                    try {
                                        ViewGroup vg = (ViewGroup) parent;
                                        vg.removeView(splashVideoView);
                                    } catch (Throwable ex) {
                                    }
                                }
                            }
                        }, 1L);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, SplashVideoView Throwable: " + e.toString());
                }

                try {
                    if (null != mSplashVideoImageView) {
                        // The black backing view is released in the same way as the video view:
                        // references are cleared now, and it is hidden and detached in a short
                        // delayed post.
                        final View splashVideoImageView = mSplashVideoImageView;
                        mSplashVideoImageView = null;
                        mHost.setSplashVideoImageView(null);

                        splashVideoImageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                splashVideoImageView.setVisibility(View.GONE);
                                ViewParent parent = splashVideoImageView.getParent();
                                if (null != parent) {
                                    if (AppInfo.isDebugMode()) {
                                        Log.d(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, remove SplashVideoImageView from parent: " + parent.toString());
                                    }
                                    try {
                                        ViewGroup vg = (ViewGroup) parent;
                                        vg.removeView(splashVideoImageView);
                                    } catch (Throwable ex) {
                                    }
                                }
                                // Only requests a collection after the last splash view is
                                // detached; the runtime may ignore the request.
                                System.gc();
                            }
                        }, 1L);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "UnityPlayer, SplashScreen, removeAllSplashVideoViews, SplashVideoImageView Throwable: " + e.toString());
                }
            }
        });
    }
}
