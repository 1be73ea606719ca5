/*
 * Stand-in for the game network engine's client (org.chromium.gsdk.engine, a vendor SDK that no
 * registry serves): tryInitGameSdk builds the process's one GameSdkContext from the host adapter
 * (its app info, and its monitor events as the adapter's log reports) and keeps it for the
 * diagnosis services. The engine's native library is absent here, so its loader falls back to the
 * engine's Java stand-in (GameSdkContextJni).
 */
package org.chromium.gsdk.engine;

import android.util.Log;

import com.melveren.gsdk.net.impl.GameSdkAppInfoProvider;
import com.melveren.gsdk.net.impl.GameSdkContext;
import com.melveren.gsdk.net.impl.GameSdkContextBuilder;
import com.melveren.gsdk.net.impl.GameSdkMonitorProvider;

public class GameSdkClient {
    private static final String TAG = "GameSdkClient";
    private static volatile GameSdkContext sContext;
    private static volatile GameSdkAbsAdapter sAdapter;

    public static synchronized boolean tryInitGameSdk(final GameSdkAbsAdapter adapter) {
        if (sContext != null) {
            return true;
        }
        try {
            sContext = new GameSdkContextBuilder(adapter.getContext())
                    .setAppInfoProvider(new GameSdkAppInfoProvider() {
                        @Override
                        public AppInfo getAppInfo() {
                            AppInfo info = new AppInfo();
                            info.appId = adapter.getAppId();
                            info.appName = adapter.getAppName();
                            info.channel = adapter.getChannel();
                            info.deviceId = adapter.getDeviceId();
                            info.userId = adapter.getUserId();
                            info.versionCode = adapter.getVersionCode();
                            info.versionName = adapter.getVersionName();
                            info.tncHostFirst = adapter.getTNCHostFirst();
                            info.tncHostSecond = adapter.getTNCHostSecond();
                            info.tncHostThird = adapter.getTNCHostThird();
                            return info;
                        }
                    })
                    .setAppMonitorProvider(new GameSdkMonitorProvider() {
                        @Override
                        public void sendAppMonitorEvent(String category, String value) {
                            adapter.sendAppMonitorEvent(value, category);
                        }
                    })
                    .setLibraryLoader(new GameSdkContextBuilder.LibraryLoader() {
                        @Override
                        public void loadLibrary(String libName) {
                            try {
                                System.loadLibrary(libName);
                            } catch (Throwable t) {
                                Log.i(TAG, "no native " + libName + ", the engine's Java stand-in serves");
                            }
                        }
                    })
                    .build();
            sAdapter = adapter;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "tryInitGameSdk: " + t);
            return false;
        }
    }

    public static GameSdkContext getGameSdkContext() {
        return sContext;
    }

    public static GameSdkAbsAdapter getAdapter() {
        return sAdapter;
    }
}
