/*
 * Owns one native context handle. The constructor loads the library, builds a native config from
 * the builder, creates the adapter and posts the adapter's initialisation to an init thread. mLock
 * guards the handle, and a handle of zero means it was never created or has been destroyed.
 * Private hooks record the network thread, signal that init has completed, and pass app info
 * requests and monitor events to the providers. shutdown waits for that completion signal before
 * it destroys and zeroes the handle.
 */
package com.melveren.gsdk.net.impl;

import android.os.ConditionVariable;
import android.os.Process;

import com.melveren.gsdk.org.chromium.base.Log;
import com.melveren.gsdk.org.chromium.base.PowerMonitor;
import com.melveren.gsdk.org.chromium.base.annotations.JNINamespace;
import com.melveren.gsdk.org.chromium.base.annotations.NativeClassQualifiedName;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

@JNINamespace("cronet")
public class GameSdkContext {

    private static final String LOG_TAG = "GameSdkContext";
    private static final int LOG_VERBOSE = -2;
    private static final int LOG_DEBUG = -1;
    private static final int LOG_NONE = 3;

    private final Object mLock = new Object();
    /**
     * Starts closed, and only onContextInitCompleted opens it. Nothing here closes it again, so
     * once init is done shutdown passes straight through.
     */
    private final ConditionVariable mInitCompleted = new ConditionVariable(false);
    /**
     * Zero means there is no usable adapter, either because creation failed or because shutdown
     * destroyed it. It is read and written under mLock.
     */
    private long mGameSdkContextAdapter;
    private Thread mNetworkThread;
    private GameSdkAppInfoProvider mAppInfoProvider;
    private GameSdkMonitorProvider mAppMonitorProvider;

    public GameSdkContext(GameSdkContextBuilder builder) {
        // The library must be loaded before any GameSdkContextJni call, including the log level
        // call on the next line.
        GameSdkLibraryLoader.ensureInitialized(builder.getContext(), builder);
        GameSdkContextJni.get().setMinLogLevel(getLoggingLevel());

        // Set up AppInfo and monitor providers.
        mAppInfoProvider = builder.getAppInfoProvider();
        mAppMonitorProvider = builder.getAppMonitorProvider();

        synchronized (mLock) {
            // The config handle is created inside this argument expression and consumed by the
            // call. A zero result means native creation failed; it is reported as a
            // NullPointerException, so a constructed object always starts with a handle.
            mGameSdkContextAdapter = GameSdkContextJni.get().createGameSdkContextAdapter(createNativeGameSdkContextConfig(builder));
            if (mGameSdkContextAdapter == 0) {
                throw new NullPointerException("Context Adapter creation failed.");
            }
        }
        PowerMonitor.create();
        // Init the native adapter on the init thread.
        GameSdkLibraryLoader.postToInitThread(new Runnable() {
            @Override
            public void run() {
                GameSdkLibraryLoader.ensureInitializedOnInitThread();
                // destroy also runs under mLock, so holding the lock here keeps it from
                // overlapping this call.
                synchronized (mLock) {
                    GameSdkContextJni.get().initRequestContextOnInitThread(mGameSdkContextAdapter, GameSdkContext.this);
                }
            }
        });
    }

    /**
     * Builds the native config and returns its handle. The storage path is the "gsdk" subfolder of
     * the builder context's files directory, or the empty string if that folder cannot be found or
     * created.
     */
    public static long createNativeGameSdkContextConfig(GameSdkContextBuilder builder) {
        long gameSdkContextConfig;
        String storageRootDir = "";
        try {
            File storageRootDirFile = builder.getContext().getFilesDir();
            if (null != storageRootDirFile) {
                storageRootDirFile = new File(storageRootDirFile.getAbsolutePath(), "gsdk");
                if (storageRootDirFile.exists() || storageRootDirFile.mkdirs()) {
                    storageRootDir = storageRootDirFile.getAbsolutePath();
                } else {
                    throw new Exception("create root storage path fail");
                }
            }
        } catch (Throwable e) {
        }

        // Falls back to THREAD_PRIORITY_DEFAULT when the builder holds no priority. After
        // setThreadPriority(-4), the value passed here is -4.
        gameSdkContextConfig = GameSdkContextJni.get().createGameSdkContextConfig(builder.verboseLogEnabled(), storageRootDir, builder.threadPriority(Process.THREAD_PRIORITY_DEFAULT));
        String getDomainDefaultJSON = builder.getGetDomainDefaultJSON();
        if (getDomainDefaultJSON != null) {
            GameSdkContextJni.get().setGetDomainDefaultJSON(gameSdkContextConfig, getDomainDefaultJSON);
        }

        return gameSdkContextConfig;
    }

    /**
     * The checks run under the lock but the wait below does not. That lets the init task, which
     * needs mLock, finish while this thread is blocked.
     */
    public void shutdown() {
        synchronized (mLock) {
            checkHaveAdapter();
            if (Thread.currentThread() == mNetworkThread) {
                throw new IllegalThreadStateException("Cannot shutdown from network thread.");
            }
        }
        // Wait for the init callback to complete before destroying the adapter.
        mInitCompleted.block();
        // The handle is checked again because a second concurrent shutdown can pass the first
        // check too. Whichever call gets here first destroys and zeroes the handle, and the other
        // call then returns.
        synchronized (mLock) {
            // Destroy native adapter if it hasn't already been destroyed.
            if (!haveGameSdkContextAdapter()) {
                return;
            }
            GameSdkContextJni.get().destroy(mGameSdkContextAdapter, GameSdkContext.this);
            mGameSdkContextAdapter = 0;
        }
    }

    /**
     * Builds a GameSdkNetExpRequest bound to this context. Callers reach it through the builder
     * returned by newNetDiagnosisRequestBuilder.
     */
    protected GameSdkDiagnosisRequest createNetDiagnosisRequest(GameSdkDiagnosisRequest.Callback callback, Executor executor, int requestType,
                                                                List<String> targets, int netDetectType, int multiNetAction, int timeoutInMillis) {
        return new GameSdkNetExpRequest(this, callback, executor, requestType,
                targets, netDetectType, multiNetAction, timeoutInMillis);
    }

    public GameSdkDiagnosisRequest.Builder newNetDiagnosisRequestBuilder(GameSdkDiagnosisRequest.Callback callback, Executor executor) {
        return new GameSdkDiagnosisRequestBuilderImpl(callback, executor, this);
    }

    public GameSdkMpaService createTTMpaService() {
        return new GameSdkMpaServiceImpl(this);
    }

    public GameSdkMnaService createTTMnaService() {
        return new GameSdkMnaServiceImpl(this);
    }

    /**
     * Replaces the provider set at construction. onGetAppInfo reads whichever provider is current,
     * and a null provider makes it return null.
     */
    public void registerAppInfoProvider(GameSdkAppInfoProvider provider) {
        mAppInfoProvider = provider;
    }

    /**
     * Returns the native context adapter handle.
     */
    public long getGameSdkContextAdapter() {
        synchronized (mLock) {
            checkHaveAdapter();
            return mGameSdkContextAdapter;
        }
    }

    private void checkHaveAdapter() throws IllegalStateException {
        if (!haveGameSdkContextAdapter()) {
            throw new IllegalStateException("Engine is shut down.");
        }
    }

    private boolean haveGameSdkContextAdapter() {
        return mGameSdkContextAdapter != 0;
    }

    public void reportNetDiagnosisUserLog(String netDiagnId) {
        synchronized (mLock) {
            if (!haveGameSdkContextAdapter()) {
                return;
            }
            GameSdkContextJni.get().reportNetDiagnosisUserLog(mGameSdkContextAdapter, GameSdkContext.this, netDiagnId);
        }
    }

    /**
     * VERBOSE is tested first, so the result is LOG_VERBOSE when both levels are loggable. When
     * neither is, the result is LOG_NONE.
     */
    private int getLoggingLevel() {
        // Only verbose and debug logs are controlled adaptively.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            // Verbose logging is on.
            return LOG_VERBOSE;
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            // Debug logging is on.
            return LOG_DEBUG;
        }
        return LOG_NONE;
    }

    private void initNetworkThread() {
        // Recording this thread lets shutdown refuse to run on it and lets isNetworkThread
        // recognise it.
        mNetworkThread = Thread.currentThread();
        // The name ends with the value returned by getThreadPriority(0); for example, a value of
        // -4 gives "ChromiumNet-4".
        Thread.currentThread().setName("ChromiumNet" + Process.getThreadPriority(0));
    }

    private void onContextInitCompleted() {
        mInitCompleted.open();
    }

    private GameSdkAppInfoProvider.AppInfo onGetAppInfo() {

        if (mAppInfoProvider != null) {
            return mAppInfoProvider.getAppInfo();

        }
        return null;
    }

    /**
     * Events are dropped when no monitor provider was set on the builder. Unlike the app info
     * provider, this one cannot be replaced after construction.
     */
    private void onSendAppMonitorEvent(String category, String value) {
        if (mAppMonitorProvider != null) {
            mAppMonitorProvider.sendAppMonitorEvent(category, value);
        }
    }

    public boolean isNetworkThread(Thread thread) {
        return thread == mNetworkThread;
    }

    /**
     * The config handle from createGameSdkContextConfig goes to setGetDomainDefaultJSON and then
     * to createGameSdkContextAdapter. The adapter handle that returns is the first argument of
     * each annotated method.
     */
    interface Natives {
        long createGameSdkContextAdapter(long gameSdkContextConfig);

        long createGameSdkContextConfig(boolean verboseLoggingEnabled, String storagePath, int defaultThreadPriority);

        void setGetDomainDefaultJSON(long gameSdkConfig, String getDomainDefaultJSON);

        int setMinLogLevel(int loggerLevel);

        @NativeClassQualifiedName("GameSdkContextAdapter")
        void initRequestContextOnInitThread(long gameSdkContextAdapter, GameSdkContext caller);

        @NativeClassQualifiedName("GameSdkContextAdapter")
        void destroy(long gameSdkContextAdapter, GameSdkContext caller);

        @NativeClassQualifiedName("GameSdkContextAdapter")
        void reportNetDiagnosisUserLog(long gameSdkContextAdapter, GameSdkContext caller, String netDiagnId);

    }
}
