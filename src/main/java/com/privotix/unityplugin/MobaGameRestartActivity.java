/*
 * Short-lived fullscreen activity that waits half a second, sends tag 400 to
 * MobaGameUnityActivity, finishes itself and kills its own process. The delay comes from a Timer
 * whose thread only posts the real work to the main looper, so the activity calls run on the UI
 * thread. Every lifecycle and memory callback logs the pid, task id and instance hash code.
 * setSystemUI reapplies the immersive bar flags on creation, on focus gain and on configuration
 * change.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class MobaGameRestartActivity extends Activity{
    private static final String TAG = "MobaGameRestartActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, which is why it precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Theme and bar setup failures are only logged; the timer below is scheduled either way.
        try {
            Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onCreate, savedInstanceState: " + savedInstanceState);
            setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            setSystemUI();
        } catch (Throwable t) {
            Log.e(TAG, "onCreate, Throwable: " + t.toString());
        }

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the work is posted to a
                // main-looper Handler.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + MobaGameRestartActivity.this.hashCode() + ", onCreate, run");
                        // Order matters: the tag is sent and the activity finished before
                        // killProcess ends this process, and nothing after that call runs.
                        AndroidUtile.SendTag2Activity(MobaGameRestartActivity.this, 400, MobaGameUnityActivity.class);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        }, 500);
    }

    private void setSystemUI() {
        // Below API 19 the immersive flags are unavailable, so nothing is set.
        if (AndroidUtile.GetAndroidVersionCode() >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
        }
    }
    private int getSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onNewIntent: " + intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onStop");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onTrimMemory: " + level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onWindowFocusChanged: " + hasFocus);

        // Focus gain and configuration changes can bring the bars back, so both reapply the flags.
        if (hasFocus) {
            setSystemUI();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "pid: " + android.os.Process.myPid() + ", taskId: " + getTaskId() + ", hashCode: " + hashCode() + ", onConfigurationChanged");

        setSystemUI();
    }
}
