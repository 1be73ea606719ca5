/*
 * Stand-in for the memory cleaner app's boost service (bound on a device as
 * com.cleanmaster.mguard/com.cleanmaster.api.a, with action com.cleanmaster.mguard.api.mt.message).
 * A boost runs on its own thread: it reports its start, stops the background processes of every
 * running app that is not on the white list, reporting each package, and finishes with code 0.
 */
package com.cleanmaster.api;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BoostService extends Service {
    private final IBoostApi.Stub mBinder = new IBoostApi.Stub() {
        private volatile IBoostListener mListener;

        @Override
        public void setBoostListener(IBoostListener listener) {
            mListener = listener;
        }

        @Override
        public void startBoost(final List<String> whiteList) {
            final IBoostListener listener = mListener;
            new Thread(() -> {
                try {
                    if (listener != null) {
                        listener.onBoostStart();
                    }
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    Set<String> packages = new LinkedHashSet<>();
                    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                    if (processes != null) {
                        for (ActivityManager.RunningAppProcessInfo process : processes) {
                            if (process.pkgList != null) {
                                for (String pkg : process.pkgList) {
                                    packages.add(pkg);
                                }
                            }
                        }
                    }
                    for (String pkg : packages) {
                        if (whiteList == null || !whiteList.contains(pkg)) {
                            am.killBackgroundProcesses(pkg);
                            if (listener != null) {
                                listener.onBoosting(pkg);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onBoostFinished(0);
                    }
                } catch (RemoteException | RuntimeException e) {
                    android.util.Log.e("BoostService", "startBoost, " + e);
                }
            }, "BoostService").start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
