/*
 * Java side of a native service adapter tied to a GameSdkContext. The constructor creates the
 * native adapter from the context's adapter handle and keeps the returned handle. isEnabled, start
 * and stop pass that handle to native code under mMnaServiceAdapterLock, and they do nothing, or
 * report false, when it is zero. onFinished takes a result together with an ICallback and runs
 * that callback on the shared cached thread pool.
 */
package com.melveren.gsdk.net.impl;

import android.util.Log;

import com.melveren.gsdk.org.chromium.base.annotations.JNINamespace;
import com.melveren.gsdk.org.chromium.base.annotations.NativeClassQualifiedName;

import java.util.List;

@JNINamespace("cronet")
public final class GameSdkMnaServiceImpl extends GameSdkMnaService {

    private static final String TAG = "GameSdkMnaServiceImpl";
    private GameSdkContext mRequestContext;
    /**
     * Native handle; if it is zero, every call is a no-op and isEnabled returns false.
     */
    private long mMnaServiceAdapter;
    private final Object mMnaServiceAdapterLock = new Object();

    public GameSdkMnaServiceImpl(GameSdkContext requestContext) {
        mRequestContext = requestContext;
        synchronized (mMnaServiceAdapterLock) {
            if (mMnaServiceAdapter == 0) {
                mMnaServiceAdapter = nativeCreateMnaServiceAdapter(mRequestContext.getGameSdkContextAdapter());
            }
        }
    }

    @Override
    public boolean isEnabled() {
        long adapter;
        synchronized (mMnaServiceAdapterLock) {
            // Copied under the lock so that the native query itself runs without holding the lock.
            adapter = mMnaServiceAdapter;
            if (adapter == 0) {
                return false;
            }
        }
        return nativeIsEnabled(adapter);
    }

    @Override
    public void start(int service_type,
                      String url,
                      List<String> ipList,
                      long timeoutMs,
                      int checkFre,
                      String gameName,
                      ICallback callback) {
        synchronized (mMnaServiceAdapterLock) {
            if (mMnaServiceAdapter == 0) {
                return ;
            }

            // Runs while holding the lock. ipList must be non-null and is copied into a String[]
            // of the same size.
            nativeStart(mMnaServiceAdapter,
                    service_type,
                    url,
                    ipList.toArray(new String[ipList.size()]),
                    timeoutMs,
                    checkFre,
                    gameName,
                    callback);
        }
    }

    @Override
    public void stop(ICallback callback){
        synchronized (mMnaServiceAdapterLock) {
            if (mMnaServiceAdapter == 0) {
                return ;
            }

            nativeStop(mMnaServiceAdapter, callback);
        }
    }

    private void onFinished(boolean res,
                            String gestPaid,
                            ICallback callback) {
        final ICallback tmpCallback = callback;
        final boolean tmpRes = res;
        final String tmpGestPaid = gestPaid;
        // A null callback drops the result. Exceptions thrown by the callback are caught and
        // logged on the pool thread instead of escaping.
        if (tmpCallback == null) {
            return;
        }
        GameSdkCommonUtil.getCachedThreadPool().execute(() -> {
            try {
                tmpCallback.onFinished(tmpRes, tmpGestPaid);
            } catch (Exception e) {
                Log.e(TAG, "Exception in callback: ", e);
            }
        });
    }

    /**
     * The annotation makes the native side treat the first long as a GameSdkMnaServiceAdapter and
     * call the method on it.
     */
    @NativeClassQualifiedName("GameSdkMnaServiceAdapter")
    private native boolean nativeIsEnabled(long nativeMnaServiceAdapter);

    @NativeClassQualifiedName("GameSdkMnaServiceAdapter")
    private native void nativeStart(long nativeMnaServiceAdapter,
                                    int service_type,
                                    String url,
                                    String[] ipList,
                                    long timeoutMs,
                                    int checkFre,
                                    String gameName,
                                    ICallback callback);

    @NativeClassQualifiedName("GameSdkMnaServiceAdapter")
    private native void nativeStop(long nativeMnaServiceAdapter, ICallback callback);

    /**
     * Not qualified, so it is a plain native function that takes the context adapter's handle.
     */
    private native long nativeCreateMnaServiceAdapter(long nativeGameSdkContextAdapter);
}
