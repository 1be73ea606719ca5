/*
 * Stand-in for the game network engine's native library (libssgamesdkcronet, absent here) behind
 * GameSdkLibraryLoader's JNI bridge: its one-time init on the init thread has nothing native to
 * set up.
 */
package com.melveren.gsdk.net.impl;

final class GameSdkLibraryLoaderJni implements GameSdkLibraryLoader.Natives {
    private static final GameSdkLibraryLoaderJni INSTANCE = new GameSdkLibraryLoaderJni();

    static GameSdkLibraryLoader.Natives get() {
        return INSTANCE;
    }

    @Override
    public void gameSdkInitOnInitThread() {
        android.util.Log.i("GameSdkLibraryLoader", "engine initialised");
    }
}
