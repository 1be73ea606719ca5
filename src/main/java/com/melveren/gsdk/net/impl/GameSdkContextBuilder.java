/*
 * Collects the settings for a GameSdkContext: verbose logging, app info and monitor providers, a
 * default domain JSON, a thread priority, a library path and a library loader. Public setters
 * return this so calls can be chained. Package-private getters expose the values, and
 * GameSdkContext reads several of them in its constructor. Each call to build() passes this
 * builder to a new context.
 */
package com.melveren.gsdk.net.impl;

import android.content.Context;

/**
 * Builder to customize GameSdkContext instances, used for cronet setting
 */
public class GameSdkContextBuilder {

    private static final String TAG = "GameSdkContextBuilder";
    /**
     * Lies outside the accepted range of -20 to 19, so setThreadPriority can never store it. It
     * therefore marks that no priority has been set.
     */
    private static final int INVALID_THREAD_PRIORITY = 20;

    private final Context mApplicationContext;
    private boolean mVerboseLogEnabled;

    private GameSdkAppInfoProvider mAppInfoProvider;
    private GameSdkMonitorProvider mAppMonitorProvider;
    private String mGetDomainDefaultJSON;

    private int mThreadPriority = INVALID_THREAD_PRIORITY;

    private String mCronetSoPath;

    private LibraryLoader mLibraryLoader;

    /**
     * Keeps the application context of the given context.
     */
    public GameSdkContextBuilder(Context context) {
        // Throws a NullPointerException if context is null.
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Returns application context provided on builder construction.
     */
    Context getContext() {
        return mApplicationContext;
    }

    /**
     * Enables Cronet internal verbose logging.
     */
    public GameSdkContextBuilder enableVerboseLog() {
        mVerboseLogEnabled = true;
        return this;
    }

    /**
     * Returns {@code true} if verbose logging is enabled.
     */
    boolean verboseLogEnabled() {
        return mVerboseLogEnabled;
    }

    public GameSdkContextBuilder setAppInfoProvider(GameSdkAppInfoProvider provider) {
        this.mAppInfoProvider = provider;
        return this;
    }

    GameSdkAppInfoProvider getAppInfoProvider() {
        return this.mAppInfoProvider;
    }

    public GameSdkContextBuilder setAppMonitorProvider(GameSdkMonitorProvider appMonitorProvider) {
        mAppMonitorProvider = appMonitorProvider;
        return this;
    }

    GameSdkMonitorProvider getAppMonitorProvider() {
        return mAppMonitorProvider;
    }

    public GameSdkContextBuilder setGetDomainDefaultJSON(String getDomainDefaultJSON) {
        this.mGetDomainDefaultJSON = getDomainDefaultJSON;
        return this;
    }

    public String getGetDomainDefaultJSON() {
        return mGetDomainDefaultJSON;
    }

    /**
     * Both bounds are inclusive: 19 and -20 are accepted, while 20 and -21 throw.
     */
    public GameSdkContextBuilder setThreadPriority(int threadPriority) {
        // Valid thread priorities range from -20 to 19.
        if (threadPriority > 19 || threadPriority < -20) {
            throw new IllegalArgumentException("Thread priority invalid");
        }
        mThreadPriority = threadPriority;
        return this;
    }

    /**
     * Returns the caller's fallback until a priority has been set; GameSdkContext passes
     * THREAD_PRIORITY_DEFAULT as that fallback.
     */
    int threadPriority(int defaultThreadPriority) {
        if (mThreadPriority != INVALID_THREAD_PRIORITY) {
            return mThreadPriority;
        }
        return defaultThreadPriority;
    }

    public GameSdkContextBuilder setCronetSoPath(String cronetSoPath) {
        this.mCronetSoPath = cronetSoPath;
        return this;
    }

    public String getCronetSoPath() {
        return this.mCronetSoPath;
    }

    public GameSdkContextBuilder setLibraryLoader(LibraryLoader libraryLoader) {
        this.mLibraryLoader = libraryLoader;
        return this;
    }

    LibraryLoader libraryLoader() {
        return mLibraryLoader;
    }

    /**
     * Each call creates a separate context with its own native adapter, built from the current
     * settings.
     */
    public GameSdkContext build() {
        return new GameSdkContext(this);
    }

    /**
     * A hook with one abstract method that takes a library name. setLibraryLoader stores an
     * instance and libraryLoader() returns it.
     */
    public abstract static class LibraryLoader {
        public abstract void loadLibrary(String libName);
    }
}
