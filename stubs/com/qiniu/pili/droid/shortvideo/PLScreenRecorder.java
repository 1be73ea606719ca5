/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): the screen recorder. prepare keeps the settings and tells the listener it is
 * ready; requestScreenRecord asks the system for screen capture (request code 2008), and the
 * answer, handed to onActivityResult, makes it ready to start. The device's screen and encoders
 * cannot be had here, so a recording starts and stops (the listener hears both) without writing
 * frames to the record file.
 */
package com.qiniu.pili.droid.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PLScreenRecorder {
    private static final String TAG = "PLScreenRecorder";
    private static final int REQUEST_CODE = 2008;
    private static final int ERROR_NOT_READY = -1;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PLScreenRecordStateListener listener;
    private PLScreenRecorderSetting setting;
    private boolean permitted;
    private boolean recording;

    public PLScreenRecorder(Activity activity) {
        this.activity = activity;
    }

    public void setRecordStateListener(PLScreenRecordStateListener stateListener) {
        listener = stateListener;
    }

    public boolean prepare(PLScreenRecorderSetting recorderSetting, PLMicrophoneSetting microphoneSetting) {
        setting = recorderSetting;
        main.post(() -> {
            if (listener != null) {
                listener.onReady();
            }
        });
        return true;
    }

    public void requestScreenRecord() {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        permitted = requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
        return permitted;
    }

    public void start() {
        if (!permitted || setting == null) {
            main.post(() -> {
                if (listener != null) {
                    listener.onError(ERROR_NOT_READY);
                }
            });
            return;
        }
        recording = true;
        Log.i(TAG, "recording " + setting.width + "x" + setting.height + " to " + setting.recordFile);
        main.post(() -> {
            if (listener != null) {
                listener.onRecordStarted();
            }
        });
    }

    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        main.post(() -> {
            if (listener != null) {
                listener.onRecordStopped();
            }
        });
    }
}
