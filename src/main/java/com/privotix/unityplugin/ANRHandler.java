/*
 * Captures Android ANR broadcasts for the current process and turns each one into a text report
 * saved to the app cache. A process-wide singleton is installed once with a context, which
 * registers a private receiver; the receiver forwards each matching broadcast to an anonymous
 * callback that logs it and, unless FabricManager.useGPM() returns true, starts a
 * background thread. That thread writes the report, waits ten seconds, moves any leftover record
 * to a "_Last" file, and finally notifies the optional HandleCallback. getANRInfo reads the saved
 * report back later, so install must run first for mContext to be set.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ANRHandler
{
    /**
     * Called on the background save thread, not on the thread that installed the handler, and only
     * if the handler is still installed when the save sequence ends.
     */
    public interface HandleCallback
    {
        void onNotify();
    }

    private static final String TAG = "ANRHandler";

    private static final String ACTION_ANR = "android.intent.action.ANR";

    /**
     * Created lazily by getInstance and never cleared, so the same instance, with its installed
     * state and context, lives for the whole process.
     */
    private static ANRHandler mInstance = null;

    private boolean mDebug = false;
    private HandleCallback mHandleCallback = null;
    /**
     * Guards against double registration in install and double unregistration in uninstall;
     * handleANR and the save thread recheck it, so an uninstall in between suppresses the
     * callback.
     */
    private boolean mIsInstalled = false;
    /**
     * mPid, mThread and mContext record the installing call; they appear in every log line and in
     * the saved report, and mContext also drives registration and all cache file access.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;
    private MyANRReceiver mMyANRReceiver = null;

    private ANRHandler()
    {

    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists,
     * and the second test inside the lock stops two racing first calls from each creating one.
     */
    static public ANRHandler getInstance()
    {
        if(mInstance == null)
        {
            synchronized(ANRHandler.class)
            {
                if(mInstance == null)
                {
                    mInstance = new ANRHandler();
                }
            }
        }

        return mInstance;
    }

    public void setDebug(boolean debug)
    {
        if(debug)
            Log.d(TAG, "setDebug: " + true + ", pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId());

        mDebug = debug;
    }

    public void setCallback(HandleCallback callback)
    {
        mHandleCallback = callback;
    }

    /**
     * Only the first call takes effect; later calls keep the original pid, thread and context even
     * if a different context is passed.
     */
    public void install(Context context)
    {
        if(mIsInstalled)
        {
            if(mDebug)
                Log.w(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", is installed");

            return;
        }

        mPid = android.os.Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;

        // A new receiver is made on every install, so an install after uninstall registers a fresh
        // object rather than the one already unregistered.
        mMyANRReceiver = new MyANRReceiver();
        mMyANRReceiver.setCallback(new MyANRReceiver.ReceiveCallback()
        {
            public void onNotify(Context context, Intent intent)
            {
                // The log is wrapped so that a failure while building the message cannot prevent
                // the handling below.
                try
                {
                    Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", catch ANR: " + intent.toString());
                }
                catch(Throwable ignored)
                {

                }

                // Report handling happens here only when FabricManager.useGPM() returns
                // false; otherwise the broadcast is logged and nothing else is done.
                if(FabricManager.useGPM() == false)
                {
                    handleANR(context, intent);
                }
            }
        });

        // The receiver is registered on mContext, and uninstall unregisters it from that same
        // context.
        mContext.registerReceiver(mMyANRReceiver, new IntentFilter(ACTION_ANR));

        // Set only after registerReceiver returns, so if registration throws the handler stays
        // uninstalled and install can be tried again.
        mIsInstalled = true;

        if(mDebug)
            Log.d(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext);
    }

    /**
     * Unregisters the receiver and clears the installed flag, but leaves mPid, mThread and
     * mContext in place; a later install overwrites them.
     */
    public void uninstall()
    {
        if(mIsInstalled == false)
        {
            if(mDebug)
                Log.w(TAG, "uninstall, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId() + ", not installed");

            return;
        }

        if(mMyANRReceiver != null)
        {
            mContext.unregisterReceiver(mMyANRReceiver);
            mMyANRReceiver = null;
        }

        mIsInstalled = false;

        if(mDebug)
            Log.d(TAG, "uninstall, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext);
    }

    /**
     * readAndDelete is passed straight to Utile.readFromCacheFile for the report file that saveANR
     * writes; a missing report comes back as "" so callers never receive null.
     */
    public String getANRInfo(boolean readAndDelete)
    {
        String message = Utile.readFromCacheFile(mContext, "MLSDK-ANR.temp", readAndDelete);
        if(message == null)
        {
            message = "";
        }

        if(Utile.isDebug())
            Utile.LogDebug("ANRHandler", "getANRInfo, is installed: " + mIsInstalled + "\n" + message);

        return message;
    }

    /**
     * The work moves to a separate thread so that the receiver callback returns immediately
     * instead of blocking while the report is gathered and the ten-second wait runs.
     */
    private void handleANR(final Context context, final Intent intent)
    {
        if(mIsInstalled == false)
            return;

        try
        {
            Thread saveThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Lowered priority so report gathering competes less with the app's other
                        // threads; a failure here is only logged and the save still goes ahead.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    }
                    catch(Throwable e)
                    {
                        if(mDebug)
                            Log.w(TAG, "handleANR, setThreadPriority Throwable: " + e.toString());
                    }

                    try
                    {
                        // The report is written before the wait, so it is on disk even if the
                        // process ends during the sleep.
                        saveANR(context, intent);

                        // 10000 ms, which the log lines show as 10000/1000.0 = 10.0 seconds.
                        final long sleepTime = 10000;
                        try
                        {
                            // Code after the sleep runs only if the process is still alive ten
                            // seconds after the ANR broadcast.
                            Thread.sleep(sleepTime);

                            if(mDebug)
                                Log.d(TAG, "handleANR, Thread is still running after Thread.sleep: " + (sleepTime/1000.0) + " seconds");

                            // Move a leftover ANR record to its "_Last" file and delete the original
                            String anrInfo = Utile.readFromCacheFile(mContext, "MLSDK-ANR.temp", false);
                            // A missing or empty record is left alone; only a non-empty one is
                            // copied and deleted.
                            if(anrInfo != null && anrInfo.isEmpty() == false)
                            {
                                String message = "handleANR, Thread is still running after Thread.sleep: " + (sleepTime/1000.0) + " seconds\n" + anrInfo;
                                String cacheFileFullName = "MLSDK-ANR.temp";
                                // "MLSDK-ANR.temp" becomes "MLSDK-ANR_Last.temp", so in normal mode each
                                // move overwrites the previous "_Last" copy.
                                String fileName = cacheFileFullName.replace(".temp", "_Last.temp");
                                // In debug mode the formatted current time is inserted before
                                // ".temp", so every move keeps its own file instead of
                                // overwriting.
                                if(mDebug)
                                {
                                    String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                                    fileName = fileName.replace(".temp", dateString + ".temp");
                                }

                                Utile.saveToCacheFile(mContext, message, fileName);

                                // The delete targets the file by name inside the cache directory
                                // that Utile.GetCacheDir returns for "MLSDK".
                                File file = new File(Utile.GetCacheDir(mContext, "MLSDK"), cacheFileFullName);
                                Utile.DeleteFile(file);
                            }
                        }
                        catch(Throwable e)
                        {
                            // An interrupted sleep, or a failure while moving the record, is only
                            // logged in debug mode, and the callback below still runs.
                            if(mDebug)
                                Log.e(TAG, "handleANR, Thread.sleep Throwable: " + e.toString());
                        }
                    }
                    catch(Throwable e)
                    {
                        if(mDebug)
                            Log.e(TAG, "handleANR, saveANR Throwable: " + e.toString());
                    }

                    // Read at the end of the sequence, so an uninstall during the ten-second wait
                    // stops the notification.
                    if(mIsInstalled)
                    {
                        if(mHandleCallback != null)
                        {
                            mHandleCallback.onNotify();
                        }
                    }
                }
            }, "ANRHandler-saveANR");
            // If the thread cannot be created or started, the failure is only logged in debug
            // mode, and neither the report nor the callback happens.
            saveThread.start();
        }
        catch(Throwable e)
        {
            if(mDebug)
                Log.e(TAG, "handleANR, saveThread Throwable: " + e.toString());
        }
    }

    /**
     * Builds a multi-line report; each optional section has its own try so a failing lookup drops
     * only that line, and the outer try keeps any exception from reaching the save thread.
     */
    private void saveANR(Context context, Intent intent)
    {
        try
        {
            // stime2 times the whole report, while stime is reset before each phase to time that
            // phase alone.
            long stime2 = System.currentTimeMillis();
            long stime = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();

            try
            {
                sb.append("Device model: ").append(Build.BRAND).append(", ").append(Build.MANUFACTURER).append(", ").append(Build.MODEL).append(", ").append(Build.ID);
            }
            catch(Throwable ignored)
            {

            }

            try
            {
                sb.append("\n").append("Device fingerprint: ").append(Build.FINGERPRINT);
            }
            catch(Throwable ignored)
            {

            }

            try
            {
                sb.append("\n").append("ABI: ").append(AndroidUtile.GetABI());
            }
            catch(Throwable ignored)
            {

            }

            sb.append("\nAndroid OS: ").append(Build.VERSION.RELEASE).append(", API: ").append(Build.VERSION.SDK_INT);

            String applicationName = AndroidUtile.getApplicationName(mContext);
            if(applicationName != null && applicationName.isEmpty() == false)
            {
                sb.append("\nApplication: ").append(applicationName);
            }

            try
            {
                String packageName = mContext.getPackageName();
                sb.append("\n").append("Package name: ").append(packageName);
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
                // Gives versionName followed by versionCode in brackets, for example "1.2(34)".
                String appVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                sb.append("\n").append("Apk version: ").append(appVersion);
            }
            catch(Throwable ignored)
            {

            }

            String signature = AndroidUtile.getSignature(mContext, "SHA-1");
            if(signature != null && signature.isEmpty() == false)
            {
                sb.append("\nSignature: ").append(signature);
            }

            try
            {
                // The pattern includes milliseconds and time zone, so reports made within the same
                // second can still be told apart.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
                Date date = new Date();
                sb.append("\n").append("Date: ").append(fmt.format(date));
            }
            catch(Throwable ignored)
            {

            }

            try
            {
                // Written as "1" or "0" rather than true or false.
                sb.append("\n").append("App in foreground: ").append(AndroidUtile.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
            }
            catch(Throwable ignored)
            {

            }

            int GoogleAvailability = AndroidUtile.isGooglePlayServicesAvailable(mContext);
            sb.append("\nGoogle Play Services availability: ").append(GoogleAvailability).append("(").append(AndroidUtile.getGoogleApiAvailability(GoogleAvailability)).append(")");
            sb.append("\nbasic info elapsedTime: ").append(System.currentTimeMillis() - stime).append(" ms");
            try
            {
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                AndroidUtile.DumpDeviceMemoryInfo(activityManager, sb);
                AndroidUtile.DumpRuntimeMemoryInfo(activityManager, sb);
            }
            catch(Throwable ignored)
            {

            }

            // Reset so the next elapsed time covers only the identity lines and the trace capture.
            stime = System.currentTimeMillis();
            sb.append("\n").append("caught by pid: ").append(mPid);
            if(mThread != null)
                sb.append(", thread: ").append(mThread.toString()).append(", tid: ").append(mThread.getId());

            if(mContext != null)
            {
                sb.append(", context: ").append(mContext.toString());
            }

            // These are the receiver's own arguments from the broadcast, which can differ from the
            // context stored at install.
            sb.append("\n").append("anr at context: ").append(context.toString()).append(", intent: ").append(intent.toString());

            String trace = Utile.getANRTrace();
            sb.append("\n").append("anr trace info elapsedTime: ").append(System.currentTimeMillis() - stime).append(" ms");

            // The trace goes last because it is the longest part; the total elapsed time is
            // measured just before it is appended.
            String message = sb.append("\n").append("total elapsedTime: ").append(System.currentTimeMillis() - stime2).append(" ms").append("\n").append("anrTrace: ").append(trace).toString();

            if(mDebug)
            {
                Log.w(TAG, "saveANR: \n" + message);
            }

            // Written to the same cache file name that getANRInfo reads.
            Utile.saveToCacheFile(mContext, message, "MLSDK-ANR.temp");
        }
        catch(Throwable ignored)
        {

        }
    }

    /**
     * Static nested class, so it has no reference to the handler; it reaches the handler only
     * through the callback set after construction.
     */
    private static class MyANRReceiver extends BroadcastReceiver
    {
        private static final String TAG = "MyANRReceiver";

        public interface ReceiveCallback
        {
            void onNotify(Context context, Intent intent);
        }

        private ReceiveCallback mReceiveCallback = null;

        public MyANRReceiver()
        {

        }

        public void setCallback(ReceiveCallback callback)
        {
            mReceiveCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A null action throws inside the try and is only logged in debug mode, so such a
                // broadcast is dropped.
                if(intent.getAction().equals(ACTION_ANR))
                {
                    try
                    {
                        if(Utile.isDebug())
                            Utile.LogWarn(TAG, "onReceive, intent: " + intent.toString());
                    }
                    catch(Throwable ignored)
                    {

                    }

                    // Without a callback, matching broadcasts are logged and then ignored.
                    if(mReceiveCallback != null)
                    {
                        mReceiveCallback.onNotify(context, intent);
                    }
                }
            }
            catch(Throwable e)
            {
                if(Utile.isDebug())
                    Utile.LogWarn(TAG, "onReceive, Throwable: " + e.toString());
            }
        }
    }
}
