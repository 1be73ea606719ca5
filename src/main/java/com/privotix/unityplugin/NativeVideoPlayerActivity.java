/*
 * Full-screen activity that reads playback settings from its launch intent's extras and passes
 * them to NativeVideoPlayer.Play. When the player reports completion or closing, it finishes
 * itself and notifies the object and method named in the extras through UnityBridge.sendMessage.
 * Lifecycle callbacks keep the player in step: onResume and onPause forward to
 * NativeVideoPlayer.Resume and Pause, and onDestroy calls Destroy. Immersive system UI flags are
 * applied at creation and again whenever focus returns or the configuration changes. An intent
 * without extras makes the activity finish at once without starting playback.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * A lightweight Activity that hosts a NativeVideoPlayer full-screen video player.
 */
public class NativeVideoPlayerActivity extends Activity {
    private static final String TAG = "NativeVideoPlayerActivity";

    /**
     * Callback target names, filled from the extras in onCreate; a null or empty name suppresses
     * the matching notification.
     */
    private String mCallbackObjectName;
    private String mCompleteCallbackFunc;
    private String mCloseCallbackFunc;

    @Override
    protected void onCreate(Bundle bundle) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        Bundle bundleObj = intent.getExtras();
        if (bundleObj != null) {
            // Orientation travels as a decimal string; when the extra is absent it defaults to
            // SENSOR_LANDSCAPE's value converted to text.
            String orientationStr = bundleObj.getString("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE + "");
            int orientation = Integer.parseInt(orientationStr);
            setRequestedOrientation(orientation);
        }

        super.onCreate(bundle);

        try {
            setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            setSystemUI();
        } catch (Throwable t) {
            Log.e(TAG, "onCreate, setSystemUI, Throwable: " + t.toString());
        }

        if (bundleObj != null) {
            mCallbackObjectName = bundleObj.getString("callbackObjectName", "");
            mCompleteCallbackFunc = bundleObj.getString("completeCallbackFunc", "");
            mCloseCallbackFunc = bundleObj.getString("closeCallbackFunc", "");
            String playAddr = bundleObj.getString("videoPath", "");
            String skipTimeStr = bundleObj.getString("skipTime", "");
            String skipTextStr = bundleObj.getString("skipText", "Skip");
            // skipTime has no numeric fallback, so launchers must always put a decimal integer
            // string in this extra.
            int skipTime = Integer.parseInt(skipTimeStr);

            NativeVideoPlayer.Play(this, playAddr, skipTime, skipTextStr, new NativeVideoPlayer.PlayCallback() {
                @Override
                public void onFinished() {
                    // Finishing first and then messaging means the callback arrives while this
                    // activity is already on its way out.
                    NativeVideoPlayerActivity.this.finish();
                    if (mCallbackObjectName != null && !mCallbackObjectName.isEmpty()
                            && mCompleteCallbackFunc != null && !mCompleteCallbackFunc.isEmpty()) {
                        UnityBridge.sendMessage(mCallbackObjectName, mCompleteCallbackFunc, "");
                    }
                }

                @Override
                public void onClosed() {
                    NativeVideoPlayerActivity.this.finish();
                    if (mCallbackObjectName != null && !mCallbackObjectName.isEmpty()
                            && mCloseCallbackFunc != null && !mCloseCallbackFunc.isEmpty()) {
                        UnityBridge.sendMessage(mCallbackObjectName, mCloseCallbackFunc, "");
                    }
                }
            });
        } else {
            finish();
        }
    }

    private void setSystemUI() {
        // The immersive sticky flag needs API 19 (KITKAT), so older devices keep their default
        // system bars.
        if (AndroidUtile.GetAndroidVersionCode() >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(getSystemUiVisibility());
        }
    }

    private int getSystemUiVisibility() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return flags;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeVideoPlayer.Resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeVideoPlayer.Pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Player resources are released before the Activity's own teardown runs.
        NativeVideoPlayer.Destroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared while the window lacks focus, so they are re-applied each
        // time focus comes back.
        if (hasFocus) {
            setSystemUI();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSystemUI();
    }
}
