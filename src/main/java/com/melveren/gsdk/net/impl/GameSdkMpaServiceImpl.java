/*
 * Java side of a native service adapter tied to a GameSdkContext, created lazily. On its first
 * call, init creates the adapter from the context's handle and then runs native init.
 * setAccAddress, start, stop and command forward to the adapter under mMpaServiceAdapterLock and
 * do nothing while no handle exists, so init must come first. Each of the three result methods,
 * onInitFinish, onSetAccAddressFinish and onStopped, hands its result on a freshly started thread
 * to the matching callback stored by registerCallbacks.
 */
package com.melveren.gsdk.net.impl;

import com.melveren.gsdk.org.chromium.base.Log;
import com.melveren.gsdk.org.chromium.base.annotations.JNINamespace;
import com.melveren.gsdk.org.chromium.base.annotations.NativeClassQualifiedName;

import java.util.List;

@JNINamespace("cronet")
public final class GameSdkMpaServiceImpl extends GameSdkMpaService {
    private static final String TAG = "GameSdkMpaServiceImpl";
    private GameSdkContext mRequestContext;
    /**
     * Zero until init stores the native handle.
     */
    private long mMpaServiceAdapter;
    private final Object mMpaServiceAdapterLock = new Object();
    private ICallback mInitCallback;
    private ISetAddressCallback mAccAddressCallback;
    private ICallback mStopCallback;

    public GameSdkMpaServiceImpl(GameSdkContext requestContext) {
        mRequestContext = requestContext;
    }

    /**
     * Null arguments leave the earlier callback in place. For example, passing (a, null, null)
     * after (x, y, z) replaces only the init callback and keeps y and z. A callback cannot be
     * cleared this way.
     */
    @Override
    public void registerCallbacks(ICallback initCallback,
                                  ISetAddressCallback accAddressCallback,
                                  ICallback stopCallback) {
        if (initCallback != null) {
            mInitCallback = initCallback;
        }

        if (accAddressCallback != null) {
            mAccAddressCallback = accAddressCallback;
        }

        if (stopCallback != null) {
            mStopCallback = stopCallback;
        }
    }

    @Override
    public void init() {
        // Creation is retried on each init while the handle is still zero. Once the handle is set,
        // it is reused and nativeInit runs again.
        synchronized (mMpaServiceAdapterLock) {
            if (mMpaServiceAdapter == 0) {
                mMpaServiceAdapter = nativeCreateMpaServiceAdapter(mRequestContext.getGameSdkContextAdapter());
            }

            nativeInit(mMpaServiceAdapter);
        }
    }

    @Override
    public void setAccAddress(List<String> addrList,
                              String cookie,
                              boolean isRetransmit) {

        synchronized (mMpaServiceAdapterLock) {
            if (mMpaServiceAdapter == 0) {
                return;
            }

            // addrList must be non-null; it is copied into a String[] of the same size.
            nativeSetAccAddress(
                    mMpaServiceAdapter,
                    addrList.toArray(new String[addrList.size()]), cookie, isRetransmit);
        }
    }

    @Override
    public void start(String param){
        synchronized (mMpaServiceAdapterLock) {
            if (mMpaServiceAdapter == 0) {
                return;
            }

            nativeStart(mMpaServiceAdapter, param);
        }
    }

    @Override
    public void stop(String param){
        synchronized (mMpaServiceAdapterLock) {
            if (mMpaServiceAdapter == 0) {
                return;
            }

            nativeStop(mMpaServiceAdapter, param);
        }
    }

    @Override
    public void command(String name,String msg){
        // name and msg are passed through unchanged; like the other calls, this is dropped before
        // init.
        synchronized (mMpaServiceAdapterLock) {
            if (mMpaServiceAdapter == 0) {
                return;
            }

            nativeCommand(mMpaServiceAdapter, name, msg);
        }
    }


    private  void onInitFinish(boolean successed, String msg) {
       final boolean resSuc = successed;
       final String resMsg = msg;
       postToSubThread(new Runnable() {
           @Override
           public void run() {
               try {
                    // The field is read when the thread runs, not when the result arrives, so the
                    // callback registered at that moment is used; if it is null, the result is
                    // dropped.
                    if (mInitCallback != null) {
                        mInitCallback.onFinish(resSuc, resMsg);
                    }
               } catch (Exception e) {
                   Log.e(TAG, "Exception in callback: ", e);
               }
           }
       });
    }

    private  void onSetAccAddressFinish(boolean successed, String addr, String cookie){
        final boolean resSucc = successed;
        final String resAddr = addr;
        final String resCookie = cookie;
        postToSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAccAddressCallback != null) {
                        mAccAddressCallback.onFinish(resSucc, resAddr,resCookie);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in callback: ", e);
                }
            }
        });
    }

    private  void onStopped(boolean successed, String msg) {
        final boolean resSuc = successed;
        final String resMsg = msg;
        postToSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mStopCallback != null) {
                        mStopCallback.onFinish(resSuc, resMsg);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in callback: ", e);
                }
            }
        });
    }

    /**
     * Starts a new thread for each result instead of reusing one, so results can be delivered
     * concurrently and in any order. Callback exceptions are caught and logged inside each
     * runnable.
     */
    private void postToSubThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("GameSdkMpaService_Thread");
        thread.start();
    }

    /**
     * The annotation makes the native side treat the first long as a GameSdkMpaServiceAdapter and
     * call the method on it.
     */
    @NativeClassQualifiedName("GameSdkMpaServiceAdapter")
    private native void nativeInit(long nativeMpaServiceAdapter);

    @NativeClassQualifiedName("GameSdkMpaServiceAdapter")
    private native void nativeSetAccAddress(long nativeMpaServiceAdapter,
                                            String[] addrList,
                                            String cookie,
                                            boolean isRetransmit);


    @NativeClassQualifiedName("GameSdkMpaServiceAdapter")
    private native void nativeStart(long nativeMpaServiceAdapter,
                                              String param);

    @NativeClassQualifiedName("GameSdkMpaServiceAdapter")
    private native void nativeStop(long nativeMpaServiceAdapter, String param);

    @NativeClassQualifiedName("GameSdkMpaServiceAdapter")
    private native void nativeCommand(long nativeMpaServiceAdapter,
                                      String name,
                                      String msg);

    /**
     * Not qualified, so it is a plain native function that takes the context adapter's handle.
     */
    private native long nativeCreateMpaServiceAdapter(long nativeGameSdkContextAdapter);


}
