/*
 * Binds the host Activity to an external app's exported boost service over AIDL and drives one
 * clean run at a time, reporting progress through listener callbacks. The shared instance keeps
 * two state machines: mServiceConnectStatus, set by connectService and its ServiceConnection
 * callbacks, and mCleanStatus, set by clean and the IBoostListener callbacks. clean works only
 * once the connection has reached kConnectServiceStatus_Succeeded, so callers must connect first
 * and wait for onConnected. Each pending listener is cleared after its final callback, so it fires
 * once.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cleanmaster.api.IBoostApi;
import com.cleanmaster.api.IBoostListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CleanMaster {

    private static final String TAG = "CleanMaster";
    /**
     * Gates all logging in this class; when it is false, failures are silent and show only through
     * listener codes.
     */
    private static boolean mDebug = false;
    public static void SetDebug(boolean bDebug) {
        mDebug = bDebug;
    }

    /**
     * Static, so every CleanMaster shares the Activity last passed to the constructor; it is used
     * to bind the service and to read the host package name.
     */
    private static Activity mActivity = null;
    private static CleanMaster mInstance = null;

    /**
     * Lazily creates the shared instance; the activity argument is used only on the first call,
     * and later calls return the existing object unchanged.
     */
    public static CleanMaster getInstance(Activity activity) {
        if(null == mInstance) {
            mInstance = new CleanMaster(activity);
        }
        return mInstance;
    }

    public CleanMaster(Activity activity) {
        mActivity = activity;
    }

    /**
     * Set only in onServiceConnected; clean calls through it, which is why clean refuses to run
     * unless the connect status is Succeeded.
     */
    private IBoostApi mIBoostApi = null;

    public static final int kConnectServiceStatus_Invalid = 0;
    public static final int kConnectServiceStatus_Starting = 1;
    public static final int kConnectServiceStatus_Succeeded = 2;
    public static final int kConnectServiceStatus_Failed = 3;
    public static final int kConnectServiceStatus_Error = -1;

    /**
     * Invalid before the first attempt; Failed and Error both let connectService try again.
     */
    private int mServiceConnectStatus = kConnectServiceStatus_Invalid;

    /**
     * Holds the caller's listener from bindService until the first connection callback; it is
     * cleared after notifying, so one attempt delivers one onConnected.
     */
    private IConnectListener mConnectListener = null;
    public void connectService(final String parameters, final IConnectListener listener) {
        // A second call while a bind is pending returns without notifying its listener; only the
        // first caller's listener gets the result.
        if(mServiceConnectStatus == kConnectServiceStatus_Starting) {
            if(mDebug) Utile.LogWarn(TAG, "connectService, is connecting...");
            return;
        }
        else if (mServiceConnectStatus == kConnectServiceStatus_Succeeded) {
            if(mDebug) Utile.LogDebug(TAG, "connectService, is connected");
            // Already connected: reports Succeeded (2) at once without rebinding.
            if(null != listener) listener.onConnected(CleanMaster.this, mServiceConnectStatus);
            return;
        }
        // Set before binding, so a reentrant call during bindService hits the Starting guard.
        mServiceConnectStatus = kConnectServiceStatus_Starting;
        mConnectListener = listener;

        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a");
            intent.setComponent(componentName);
            intent.setAction("com.cleanmaster.mguard.api.mt.message");
            // The explicit component plus action targets one exported service. If it is absent or
            // binding throws, kConnectServiceStatus_Error is reported.
            boolean bound = mActivity.bindService(
                    intent,
                    new ServiceConnection() {
                        public void onServiceConnected(ComponentName className, IBinder service)
                        {
                            try {
                                // Wraps the raw binder in the AIDL proxy that clean calls through.
                                mIBoostApi = IBoostApi.Stub.asInterface(service);
                                mServiceConnectStatus = kConnectServiceStatus_Succeeded;
                                if(mDebug) Utile.LogDebug(TAG, "connectService, onServiceConnected");
                            }
                            catch (Throwable e) {
                                if(mDebug) Utile.LogError(TAG, "connectService, onServiceConnected, Throwable: " + e.toString());
                                mServiceConnectStatus = kConnectServiceStatus_Error;
                            }

                            // Reports the final status: 2 on success, or -1 if wrapping the binder
                            // threw.
                            if(mConnectListener != null){
                                mConnectListener.onConnected(CleanMaster.this, mServiceConnectStatus);
                                mConnectListener = null;
                            }
                        }

                        public void onServiceDisconnected(ComponentName className)
                        {
                            if(mDebug) Utile.LogDebug(TAG, "connectService, onServiceDisconnected");
                            // Failed, not Error, marks a dropped connection; the next
                            // connectService call rebinds.
                            mServiceConnectStatus = kConnectServiceStatus_Failed;

                            // A run that has not finished can no longer get onBoostFinished, so it
                            // is ended here with kCleanStatus_Error (-1) and its listener is
                            // released, which also lets a later clean start.
                            if(mCleanStatus == kCleanStatus_Starting || mCleanStatus == kCleanStatus_Started || mCleanStatus == kCleanStatus_InProgress) {
                                mCleanStatus = kCleanStatus_Error;
                                if(mCleanListener != null) {
                                    mCleanListener.onCleanFinished(CleanMaster.this, kCleanStatus_Error);
                                    mCleanListener = null;
                                }
                            }

                            // Still set only if the service dropped before onServiceConnected ran;
                            // the caller then gets Failed (3).
                            if(mConnectListener != null){
                                mConnectListener.onConnected(CleanMaster.this, mServiceConnectStatus);
                                mConnectListener = null;
                            }
                        }
                    },
                    Context.BIND_AUTO_CREATE);
            // false means the system found no service to bind; the caller hears Error (-1)
            // synchronously, inside this call.
            if(!bound) {
                if(mDebug) Utile.LogError(TAG, "connectService, bindService returned false");
                mServiceConnectStatus = kConnectServiceStatus_Error;

                if(mConnectListener != null){
                    mConnectListener.onConnected(CleanMaster.this, mServiceConnectStatus);
                    mConnectListener = null;
                }
            }
        }
        catch (Throwable e) {
            // A SecurityException from bindService, for example, lands here and is reported the
            // same way as a false return.
            if(mDebug) Utile.LogError(TAG, "connectService, Throwable: " + e.toString());
            mServiceConnectStatus = kConnectServiceStatus_Error;

            if(mConnectListener != null){
                mConnectListener.onConnected(CleanMaster.this, mServiceConnectStatus);
                mConnectListener = null;
            }
        }
    }

    public static final int kCleanStatus_Invalid = 0;
    public static final int kCleanStatus_Starting = 1;
    public static final int kCleanStatus_Started = 2;
    public static final int kCleanStatus_InProgress = 3;
    public static final int kCleanStatus_Finished = 4;
    public static final int kCleanStatus_Error = -1;

    /**
     * Invalid, Finished and Error allow a new clean; Starting, Started and InProgress block it.
     */
    private int mCleanStatus = kCleanStatus_Invalid;

    /**
     * Known values of the code passed to onBoostFinished; any other int from the service is
     * forwarded unchanged.
     */
    public static final int kCleanFinished_Code_Succeeded = 0;
    public static final int kCleanFinished_Code_Frequently = 2;

    private ICleanListener mCleanListener = null;

    public void clean(final String parameters, final ICleanListener cleanListener) {
        // Without a connection the listener gets -1 immediately and neither status changes.
        if(mServiceConnectStatus != kConnectServiceStatus_Succeeded) {
            if(mDebug) Utile.LogError(TAG, "clean, service is not connected");
            if(null != cleanListener) cleanListener.onCleanFinished(CleanMaster.this, kConnectServiceStatus_Error);
            return;
        }

        // Calls made while a run is active are dropped silently, and their listener never hears
        // anything.
        if(mCleanStatus == kCleanStatus_InProgress) {
            if(mDebug) Utile.LogWarn(TAG, "clean, is in progress");
            return;
        }
        else if(mCleanStatus == kCleanStatus_Started) {
            if(mDebug) Utile.LogWarn(TAG, "clean, is started");
            return;
        }
        else if(mCleanStatus == kCleanStatus_Starting) {
            if(mDebug) Utile.LogWarn(TAG, "clean, is starting...");
            return;
        }
        // Marked Starting before any remote call, so overlapping calls are rejected by the guards
        // above even before the service answers.
        mCleanStatus = kCleanStatus_Starting;
        mCleanListener = cleanListener;

        try {
            // Registered before startBoost so this run's events reach it; each callback advances
            // mCleanStatus.
            mIBoostApi.setBoostListener(new IBoostListener.Stub() {
                public void onBoostStart() {
                    if(mDebug) Utile.LogDebug(TAG, "clean, onBoostStart");
                    mCleanStatus = kCleanStatus_Started;
                    if(mCleanListener != null) {
                        mCleanListener.onCleanStarted(CleanMaster.this);
                    }
                }

                public void onBoosting(String packageName) {
                    if(mDebug) Utile.LogDebug(TAG, "clean, onBoosting, pkg: " + packageName);
                    mCleanStatus = kCleanStatus_InProgress;
                    if(mCleanListener != null) {
                        // A null package name is passed on as "", so listeners never receive null.
                        mCleanListener.onCleanInProgress(CleanMaster.this, packageName != null ? packageName : "");
                    }
                }

                public void onBoostFinished(int code) {
                    if(mDebug) Utile.LogDebug(TAG, "clean, onBoostFinished, code: " + code);
                    // Finished re-enables clean; the listener is dropped after this final
                    // callback.
                    mCleanStatus = kCleanStatus_Finished;
                    if(mCleanListener != null) {
                        mCleanListener.onCleanFinished(CleanMaster.this, code);
                        mCleanListener = null;
                    }
                }
            });

            List<String> pkgList = new ArrayList<String>();

            try {
                // The host app's own package goes first; if the lookup throws, the list starts
                // empty and the run still proceeds.
                String cmPack = mActivity.getApplicationContext().getPackageName();
                pkgList.add(cmPack);
            }
            catch (Throwable e) {
                if(mDebug) Utile.LogError(TAG, "clean, Throwable: " + e.toString());
            }

            // parameters is optional JSON; a null, empty or unparseable string, or one with no
            // "whiteList" key, leaves only the host package in the list.
            if(parameters != null && !parameters.isEmpty()) {

                try {
                    JSONObject jsonObject = new JSONObject(parameters);

                    try {
                        String whiteList = jsonObject.getString("whiteList");

                        // package names are separated by ';'
                        String[] whiteArray = whiteList.split(";");
                        // Example: with host package x.y and whiteList "a.b;c.d;;a.b", split gives
                        // a.b, c.d, "", a.b; the empty entry is skipped and the second a.b is
                        // already present, so the list is [x.y, a.b, c.d].
                        if(whiteArray != null) {
                            for(int i = 0; i < whiteArray.length; i++ ) {
                                String packageName = whiteArray[i];
                                if(packageName != null && !packageName.isEmpty()) {
                                    if(!pkgList.contains(packageName)) {
                                        pkgList.add(packageName);
                                        if(mDebug) Utile.LogDebug(TAG, "clean, add white pkg: " + packageName);
                                    }
                                    else {
                                        if(mDebug) Utile.LogDebug(TAG, "clean, exist white pkg: " + packageName);
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        if(mDebug) Utile.LogError(TAG, "clean, whiteList Throwable: " + e.toString());
                    }
                }
                catch (Throwable e) {
                    if(mDebug) Utile.LogError(TAG, "clean, parameters Throwable: " + e.toString());
                }
            }

            // The list is handed to the service in insertion order; progress then arrives through
            // the listener registered above.
            mIBoostApi.startBoost(pkgList);
        }
        catch (Throwable e) {
            // A remote failure in setBoostListener or startBoost ends the run with
            // kCleanStatus_Error (-1), which also lets the next clean start.
            if(mDebug) Utile.LogError(TAG, "clean, Throwable: " + e.toString());
            mCleanStatus = kCleanStatus_Error;
            if(mCleanListener != null) {
                mCleanListener.onCleanFinished(CleanMaster.this, kCleanStatus_Error);
                mCleanListener = null;
            }
        }
    }

    /**
     * Called once per connect attempt with a kConnectServiceStatus_* value.
     */
    public interface IConnectListener {
        void onConnected(CleanMaster cleanMaster, int code);
    }

    /**
     * onCleanStarted and onCleanInProgress may never come if the run fails early; onCleanFinished
     * is the closing call and carries either a service code or -1.
     */
    public interface ICleanListener {
        void onCleanStarted(CleanMaster cleanMaster);
        void onCleanInProgress(CleanMaster cleanMaster, String pkg);
        void onCleanFinished(CleanMaster cleanMaster, int code);
    }

}
