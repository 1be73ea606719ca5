/*
 * Loads the native networking library once per process and runs one-time native setup on a
 * dedicated looper thread. ensureInitialized holds sLoadLock while it starts that thread and posts
 * the setup task, then loads the library and opens sWaitForLibLoad. The setup task registers
 * cellular-signal and network-change listeners, blocks until the load has happened, runs native
 * init and then sets sInitThreadInitDone. Native code that loaded the library itself enters
 * through ensureInitializedFromNative and then follows the same path.
 */
package com.melveren.gsdk.net.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.melveren.gsdk.org.chromium.base.ContextUtils;
import com.melveren.gsdk.org.chromium.base.Log;
import com.melveren.gsdk.org.chromium.base.annotations.JNINamespace;
import com.melveren.gsdk.org.chromium.net.AndroidCellularSignalStrength;
import com.melveren.gsdk.org.chromium.net.NetworkChangeNotifier;

import java.io.File;
import java.lang.reflect.Method;

@JNINamespace("cronet")
public class GameSdkLibraryLoader
{
    private static final String TAG = "GameSdkLibraryLoader";
    private static final String LIBRARY_NAME = "ssgamesdkcronet";
    /**
     * This flag is never reset, so later calls skip loading.
     */
    private static volatile boolean sLibraryLoaded = false;
    private static final Object sLoadLock = new Object();
    /**
     * Set only after native init finishes on the init thread. Until then each ensureInitialized
     * call posts another task, and the extra tasks return early because the looper runs them in
     * order.
     */
    private static volatile  boolean sInitThreadInitDone = false;

    private static final HandlerThread sInitThread = new HandlerThread("GameSdkInit");
    private static final ConditionVariable sWaitForLibLoad = new ConditionVariable();


    public static void ensureInitialized(Context context, final GameSdkContextBuilder builder){
        synchronized (sLoadLock){
            if (!sInitThreadInitDone) {
                ContextUtils.initApplicationContext(context);
                if (!sInitThread.isAlive()) {
                    sInitThread.start();
                }
                // Posted before the load so that listener setup overlaps it; the task itself waits
                // for the load to finish.
                postToInitThread(new Runnable() {
                    @Override
                    public void run() {
                        ensureInitializedOnInitThread();
                    }
                });
            }

            if (!sLibraryLoaded) {
                loadCronetLibrary(builder);
                sLibraryLoaded = true;
                sWaitForLibLoad.open();
            }
        }
    }



    /**
     * Tries three sources in order: an explicit .so path if it names an existing regular file (an
     * empty path or a directory falls through), then the builder's own loader, then
     * System.loadLibrary with the bare name.
     */
    private static void loadCronetLibrary(GameSdkContextBuilder builder)
    {
        String soPath = builder.getCronetSoPath();
        if (!TextUtils.isEmpty(soPath)) {
            File file = new File(soPath);
            if (file.exists() && !file.isDirectory()) {
                Log.i(TAG, "cronet so load: %s", soPath);
                System.load(soPath);
                return;
            }
        }

        if (builder.libraryLoader() != null) {
            builder.libraryLoader().loadLibrary(LIBRARY_NAME);
        } else {
            System.loadLibrary(LIBRARY_NAME);
        }
    }


    private  static  boolean onInitThread() {
        return sInitThread.getLooper() == Looper.myLooper();
    }

    static void ensureInitializedOnInitThread() {
        if (sInitThreadInitDone) {
            return;
        }
        AndroidCellularSignalStrength.init();
        NetworkChangeNotifier.init();
        NetworkChangeNotifier.registerToReceiveNotificationsAlways();

        // Native init needs the library, so wait until it has been loaded.
        sWaitForLibLoad.block();
        GameSdkLibraryLoaderJni.get().gameSdkInitOnInitThread();
        sInitThreadInitDone = true;
    }

    public static void postToInitThread(Runnable runnable) {
        if (onInitThread()) {
            runnable.run();
        } else {
            new Handler(sInitThread.getLooper()).post(runnable);
        }
    }


    /**
     * Calls the static ActivityThread.currentApplication through reflection; any failure is logged
     * and yields null.
     */
    public static Context getApplicationByReflection() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            Context context = (Context) method.invoke(null, (Object[])null);
            return context;
        } catch (Exception e) {
            Log.e(TAG, "getApplicationByReflection:" + e.getMessage());
            return null;
        }
    }

    // Called from native code once the library is already loaded.
    private static void ensureInitializedFromNative(){
        synchronized (sLoadLock){

            // The library is marked loaded first, so the null builder passed below never reaches
            // loadCronetLibrary.
            sLibraryLoaded = true;
            sWaitForLibLoad.open();
        }
        Context context = ContextUtils.getApplicationContext();
        if(context == null){
            context =  getApplicationByReflection();
        }
        ensureInitialized(context,null);
    }

    /**
     * Process.setThreadPriority(int) applies to whichever thread calls this method.
     */
    private static void setNetworkThreadPriorityOnNetworkThread(int pri) {
        android.os.Process.setThreadPriority(pri);
    }

    interface  Natives{
        void gameSdkInitOnInitThread();
    }

}
