/*
 * A HandlerThread whose handler is of a given class, made with the thread's Looper through that
 * class's (Looper) constructor. getLooperHandler waits until the thread has its Looper, and gives
 * null once the thread has quit or the handler cannot be made.
 */
package com.privotix.unityplugin.wifidetective;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CustomHandlerThread extends HandlerThread {
    private static final String TAG = "CustomHandlerThread";

    private final Class<? extends Handler> mHandlerClass;
    private volatile boolean mReady = false;
    private Handler mHandler;

    public CustomHandlerThread(String name, Class<? extends Handler> handlerClass) {
        super(name);
        mHandlerClass = handlerClass;
    }

    @Override
    protected void onLooperPrepared() {
        mReady = true;
    }

    /**
     * True once the thread runs its Looper; does not wait.
     */
    public boolean isReady() {
        return mReady;
    }

    public synchronized Handler getLooperHandler() {
        if (mHandler == null) {
            Looper looper = getLooper();
            if (looper == null) {
                return null;
            }
            try {
                mHandler = mHandlerClass.getConstructor(Looper.class).newInstance(looper);
            } catch (Throwable t) {
                DeviceScanManager.LogError(TAG, "getLooperHandler, Throwable: " + t);
            }
        }
        return mHandler;
    }
}
