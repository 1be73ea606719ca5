/*
 * Installs a process-wide uncaught exception handler when the singleton is first created, and runs
 * a 500 ms timer that puts it back if another handler replaces it. install() nests Looper.loop()
 * inside a runnable on the main looper, so exceptions thrown by main-thread messages are caught
 * and the loop resumes; uninstall() ends that nesting by posting a runnable that throws
 * UninstallException. Caught exceptions go to handleUncaughtException, which writes a device, app
 * and stack report to a cache file on a background thread; getUncaughtException reads that file
 * back. checkHistoryException copies past exit traces into files. The same timer drives
 * UnityMainStuckMonitor, which pings a looper and reports when it stops answering.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton whose fields are written by install, uninstall and the setters, and read from the
 * handler, the timer thread, the main looper and the save threads.
 */
public final class ExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    /**
     * Created lazily by getInstance; the constructor installs the handler and starts the timer, so
     * the first getInstance call triggers both.
     */
    private static ExceptionHandler mInstance = null;
    private boolean mDebug = false;
    /**
     * Handler that was the default before ours. It is only logged and written into reports;
     * exceptions are never passed on to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;
    private HandleCallback mHandleCallback = null;
    /**
     * Set to true by the first getUncaughtException call and never reset; it lets
     * handleUncaughtException save reports even when not installed.
     */
    private boolean mIsReportEnabled = false;
    private boolean mIsInstalled = false;
    /**
     * mPid, mThread and mContext stay 0 or null until install runs; every log call that
     * dereferences mThread is inside a try, so a null there only drops that log line.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;

    public static ExceptionHandler getInstance() {
        if (mInstance == null) {
            synchronized (ExceptionHandler.class) {
                if (mInstance == null) {
                    mInstance = new ExceptionHandler();
                }
            }
        }
        return mInstance;
    }

    private ExceptionHandler() {
        // Read before the replacement below, so this holds the previous handler, not ours.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    // Wrapped because mThread is null before install, and toString() on it would
                    // throw inside the handler.
                    Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                            ", context: " + mContext + ", catch thread: " + thread.toString() +
                            ", throwable: " + throwable.toString());
                } catch (Throwable ex) {
                }

                // When FabricManager.useGPM() returns true, nothing is saved and the exception is
                // only logged in debug mode. In either branch the previous handler is not called,
                // so this code does not end the process; the failing thread still terminates once
                // this method returns.
                if (!FabricManager.useGPM()) {
                    handleUncaughtException(thread, throwable);
                } else if (mDebug) {
                    Log.e(TAG, "UncaughtException: " + Utile.getStackTrace(throwable));
                }
            }
        });

        // Reads back the handler just set, so the timer can restore this exact instance later.
        final Thread.UncaughtExceptionHandler myUEH = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Log.d(TAG, "ExceptionHandler, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() +
                    ", tid: " + Thread.currentThread().getId() + ", default uncaught exception handler: " + mDefaultUncaughtExceptionHandler +
                    ", current uncaught exception handler: " + myUEH);
        } catch (Throwable ex) {
        }

        // Fires at once and then every 500 ms on the Timer's own thread, and is never cancelled.
        // It also drives UnityMainStuckMonitor.update, so the monitor only gets ticks once this
        // singleton exists.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs once; do/while(false) only groups the tick's steps.
                do {
                    try {
                        Thread.UncaughtExceptionHandler currentUEH = Thread.getDefaultUncaughtExceptionHandler();
                        if (currentUEH != null) {
                            // Our handler is recognised by its toString(), which starts with this
                            // class name, e.g. "com.privotix.unityplugin.ExceptionHandler$1@...".
                            // Renaming or moving the class changes it, and then the handler is
                            // re-set and a warning logged every tick.
                            if (currentUEH.toString().contains("com.privotix.unityplugin.ExceptionHandler")) {
                                // do nothing.
                            } else {
                                try {
                                    Log.w(TAG, "ExceptionHandler, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() +
                                            ", tid: " + Thread.currentThread().getId() + ", current uncaught exception handler changed to: " + currentUEH);
                                } catch (Throwable ex) {
                                }

                                // Puts our handler back as the process default.
                                Thread.setDefaultUncaughtExceptionHandler(myUEH);
                            }
                        }
                    } catch (Throwable ex) {
                    }
                    // Called on every tick whatever the handler check found; update itself skips
                    // every other call.
                    UnityMainStuckMonitor.update();
                } while ( false );
            }
        }, 0, 500);
    }

    public void setDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "setDebug: true" + ", pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() +
                    ", tid: " + Thread.currentThread().getId());
        }
        mDebug = debug;
    }

    /**
     * The callback is run on the save thread after a report has been attempted, and only while
     * installed.
     */
    public void setCallback(HandleCallback callback) {
        mHandleCallback = callback;
    }

    /**
     * A second call while installed only logs a warning; pid, thread and context are captured from
     * the first call only.
     */
    public void install(Context context) {
        if (mIsInstalled) {
            try {
                Log.w(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " +
                        mThread.getId() + ", context: " + mContext + ", is installed");
            } catch (Throwable ex) {
            }
        } else {
            mPid = android.os.Process.myPid();
            mThread = Thread.currentThread();
            mContext = context;
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // The posted runnable runs inside the main looper's dispatch and starts a nested
            // Looper.loop() on the same queue, so later messages are still dispatched. An
            // exception from any message unwinds only to the catch below, and while(true) starts
            // the loop again instead of letting the main thread die.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Looper.loop(); // Main loop

                        } catch (Throwable throwable) {
                            try {
                                // The exception thrown by uninstall's runnable ends this runnable,
                                // so control returns to the outer loop and later main-thread
                                // exceptions are no longer caught here.
                                if (throwable instanceof UninstallException) {
                                    if (mDebug) {
                                        Log.w(TAG, "Warning, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " +
                                                mThread.getId() + ", context: " + mContext + ", get UninstallException");
                                    }
                                    return;
                                }
                            } catch (Throwable ex) {
                                try {
                                    Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " +
                                            mThread.getId() + ", context: " + mContext + ", throwable instanceof UninstallException Throwable: " + ex.toString());
                                } catch (Throwable exp) {
                                }
                            }
                            try {
                                Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " +
                                        mThread.getId() + ", context: " + mContext + ", catch main looper thread: " + Looper.getMainLooper().getThread().toString() +
                                        ", tid: " + Looper.getMainLooper().getThread().getId() + ", throwable: " + throwable.toString());
                            } catch (Throwable ex) {
                            }

                            // Outside debug mode a main-thread exception is only logged and
                            // swallowed. For example, with mDebug false, an exception thrown from
                            // a UI callback produces one error line, then the loop resumes and no
                            // report is saved.
                            if (mDebug) {
                                if (!FabricManager.useGPM()) {
                                    handleUncaughtException(Looper.getMainLooper().getThread(), throwable);
                                } else {
                                    Log.e(TAG, "UncaughtException: " + Utile.getStackTrace(throwable));
                                }
                            }
                        }
                    }
                }
            });
            // Set right after posting, before the runnable has run, so a following uninstall()
            // posts its throw behind the nested loop in queue order.
            mIsInstalled = true;

            try {
                Log.d(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                        ", context: " + mContext + ", default uncaught exception handler: " + mDefaultUncaughtExceptionHandler +
                        ", current uncaught exception handler: " + Thread.getDefaultUncaughtExceptionHandler());
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * The flag is cleared before posting, so exceptions handled in between already see the
     * uninstalled state.
     */
    public void uninstall() {
        if (!mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "uninstall, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() +
                        ", tid: " + Thread.currentThread().getId() + ", not installed");
            }
        } else {
            mIsInstalled = false;
            try {
                Log.d(TAG, "uninstall, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() +
                        ", context: " + mContext);
            } catch (Throwable ex) {
            }
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Thrown on the main thread and caught by install's nested loop, which returns
                    // on this type.
                    throw new UninstallException("UninstallException");
                }
            });
        }
    }

    /**
     * Has the side effect of enabling reports for later exceptions. It returns "" when
     * Utile.readFromCacheFile gives null, and passes removeCacheFile straight through to it.
     */
    public String getUncaughtException(boolean removeCacheFile) {
        mIsReportEnabled = true;
        String str = Utile.readFromCacheFile(mContext, "ML-UncaughtException.temp", removeCacheFile);
        if (str == null) {
            str = "";
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: " + mIsInstalled + "\n" + str);
        }
        return str;
    }

    /**
     * With neither flag set, the exception is only logged. Otherwise a named background thread
     * saves the report, sleeps 10 s, and then either notifies the callback or logs, so the caller
     * returns at once while the report is written in parallel.
     */
    private void handleUncaughtException(final Thread thread, final Throwable throwable) {
        if (mIsInstalled || mIsReportEnabled) {
            try {
                Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        do {
                            try {
                                // Background priority is optional; if setting it fails, the report
                                // is still written.
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable ex) {
                                if (mDebug) {
                                    Log.w(TAG, "handleUncaughtException, setThreadPriority Throwable: " + ex.toString());
                                }
                            }
                            try {
                                // Written first so the report exists on disk before the sleep, in
                                // case the process ends during it.
                                saveException(thread, throwable);
                                try {
                                    // Reaching the code after this sleep means the process
                                    // survived 10 s. The saved report is then moved into a
                                    // separate file with a note prepended, and the original is
                                    // deleted, so it is not read as a fresh crash report.
                                    final int sleepMillis = 10000;
                                    Thread.sleep(sleepMillis);
                                    // Computed from the literal 10000, not from sleepMillis, so
                                    // this always reads 10.0.
                                    double seconds = 10000 / 1000.0;
                                    Log.d(TAG, "handleUncaughtException, Thread is still running after Thread.sleep: " + seconds + " seconds");

                                    String excpTxt = Utile.readFromCacheFile(mContext, "ML-UncaughtException.temp", false);
                                    if (excpTxt != null && !excpTxt.isEmpty()) {
                                        excpTxt = "handleUncaughtException, Thread is still running after Thread.sleep: " + seconds + " seconds\n" + excpTxt;
                                        // The replacement turns "ML-UncaughtException.temp" into
                                        // "ML-UncaughtException_Last.temp"; in debug mode the
                                        // formatted current time is then inserted before ".temp",
                                        // so each moved report keeps its own file.
                                        String excpHisFileName = "ML-UncaughtException.temp".replace(".temp", "_Last.temp");
                                        if (mDebug) {
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date date = new Date();
                                            excpHisFileName = excpHisFileName.replace(".temp", format.format(date) + ".temp");
                                        }
                                        Utile.saveToCacheFile(mContext, excpTxt, excpHisFileName);
                                        // Deletes the report file under the directory returned by
                                        // Utile.GetCacheDir for "MLSDK".
                                        Utile.DeleteFile(new File(Utile.GetCacheDir(mContext, "MLSDK"), "ML-UncaughtException.temp"));
                                    }
                                } catch (Throwable ex) {
                                    if (mDebug) {
                                        Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable: " + ex.toString());
                                    }
                                }
                            } catch (Throwable ex) {
                                if (mDebug) {
                                    Log.e(TAG, "handleUncaughtException, saveException Throwable: " + ex.toString());
                                }
                            }
                            // Runs after the save and the sleep whether or not they succeeded, and
                            // reads mIsInstalled again at that time, not the value it had when the
                            // exception happened.
                            if (mIsInstalled) {
                                if (mHandleCallback != null) {
                                    mHandleCallback.onNotify();
                                }
                            } else {
                                defaultHandleUncaughtException(thread, throwable);
                            }
                        } while (false);
                    }
                }, "ExceptionHandler-saveException");
                saveThread.start();
            } catch (Throwable ex) {
                if (mDebug) {
                    Log.e(TAG, "handleUncaughtException, saveThread Throwable: " + ex.toString());
                }
            }
        } else {
            defaultHandleUncaughtException(thread, throwable);
        }
    }

    /**
     * Only writes a log line with the stack trace; it does not pass the exception on or end the
     * process.
     */
    private void defaultHandleUncaughtException(final Thread thread, final Throwable throwable) {
        try {
            Log.d(TAG, "defaultHandleUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: " + mIsInstalled +
                    ", pid: " + android.os.Process.myPid() + ", thread: " + thread.toString() + ", tid: " + thread.getId() + ", stackTrace: " + Utile.getStackTrace(throwable));
        } catch (Throwable ex) {
        }
    }

    /**
     * Builds a multi-line text report and writes it to "ML-UncaughtException.temp", the file
     * getUncaughtException reads. Most optional lines have their own try, so a failure drops just
     * that line. An unguarded step that throws, such as the app name or memory lookups, reaches
     * the outer catch, and then nothing is written at all.
     */
    private void saveException(Thread thread, Throwable throwable) {
        try {
            long startTime = System.currentTimeMillis();
            long basicInfoStartTime = System.currentTimeMillis();
            StringBuilder buffer = new StringBuilder();

            try {
                buffer.append("Device model: ").append(Build.BRAND).append(", ").append(Build.MANUFACTURER).append(", ").append(Build.MODEL).append(", ").append(Build.ID);
            } catch (Throwable ex) {
            }

            try {
                buffer.append("\n").append("Device fingerprint: ").append(Build.FINGERPRINT);
            } catch (Throwable ex) {
            }

            try {
                buffer.append("\n").append("ABI: ").append(AndroidUtile.GetABI());
            } catch (Throwable ex) {
            }

            // Has no try of its own, unlike the lines around it.
            buffer.append("\n").append("Android OS: ").append(Build.VERSION.RELEASE).append(", API: ").append(Build.VERSION.SDK_INT);

            String appName = AndroidUtile.getApplicationName(mContext);
            if (appName != null && !appName.isEmpty()) {
                buffer.append("\n").append("Application: ").append(appName);
            }

            try {
                String packageName = mContext.getPackageName();
                buffer.append("\n").append("Package name: ").append(packageName);
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
                // Rendered as versionName followed by versionCode in parentheses, for example
                // "1.2(12)".
                String versionText = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                buffer.append("\n").append("Apk version: ").append(versionText);
            } catch (Throwable ex) {
            }

            String sign = AndroidUtile.getSignature(mContext, "SHA-1");
            if (sign != null && !sign.isEmpty())
                buffer.append("\n").append("Signature: ").append(sign);

            try {
                // S adds milliseconds and z the time zone, so reports made within one second can
                // still be told apart.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
                Date date = new Date();
                buffer.append("\n").append("Date: ").append(format.format(date));
            } catch (Throwable ex) {
            }

            try {
                buffer.append("\n").append("App in foreground: ").append((AndroidUtile.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0"));
            } catch (Throwable ex) {
            }

            int gms = AndroidUtile.isGooglePlayServicesAvailable(mContext);
            // "basic info elapsedTime" covers everything appended since basicInfoStartTime, from
            // the device model up to this point.
            buffer.append("\n").append("Google Play Services availability: ").append(gms).append("(").append(AndroidUtile.getGoogleApiAvailability(gms)).append(")\n")
                    .append("basic info elapsedTime: ").append((System.currentTimeMillis() - basicInfoStartTime)).append(" ms");

            try {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                AndroidUtile.DumpDeviceMemoryInfo(am, buffer);
                AndroidUtile.DumpRuntimeMemoryInfo(am, buffer);
            } catch (Throwable ex) {
            }

            // Starts the timer for the thread and stack section.
            long throwableInfoStartTime = System.currentTimeMillis();
            buffer.append("\n").append("caught by pid: ").append(mPid);
            if (mThread != null) {
                buffer.append(", thread: ").append(mThread.toString()).append(", tid: ").append(mThread.getId());
            }
            if (mContext != null) {
                buffer.append(", context: ").append(mContext.toString());
            }
            if (mDefaultUncaughtExceptionHandler != null) {
                buffer.append("\n").append("thread default uncaught exception handler: ").append(mDefaultUncaughtExceptionHandler.toString());
            }
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (uncaughtExceptionHandler != null) {
                buffer.append("\n").append("thread current uncaught exception handler: ").append(uncaughtExceptionHandler.toString());
            }
            buffer.append("\n").append("exception at thread: ").append(thread.toString()).append(", tid: ").append(thread.getId());
            // The trace is built before the timing lines, so both timings include getStackTrace;
            // the trace text itself is appended last.
            String stackTrace = Utile.getStackTrace(throwable);
            buffer.append("\n").append("stack trace info elapsedTime: ").append((System.currentTimeMillis() - throwableInfoStartTime)).append(" ms");
            buffer.append("\n").append("total elapsedTime: ").append((System.currentTimeMillis() - startTime)).append(" ms");
            buffer.append("\n").append("stackTrace: ").append(stackTrace);

            if (mDebug) {
                Log.w(TAG, "saveException: " + "\n" + buffer.toString());
            }
            Utile.saveToCacheFile(mContext, buffer.toString(), "ML-UncaughtException.temp");
        } catch (Throwable ex) {
        }
    }

    /**
     * Runs Utile.getLogcat first, whatever the state. The rest needs mContext, which is set only
     * by install, and API 30 (R) or higher. Exit records that are newer than the stored timestamp
     * are copied into files on a background thread.
     */
    public void checkHistoryException() {
        try {
            Utile.getLogcat(true, "");
        }
        catch (Throwable exp) {
        }
        if(mContext == null)
        {
            return;
        }
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return;
            }
            String packageName = mContext.getPackageName();
            // A pid of 0 asks for exits of any process of the package, and 20 caps the number of
            // records returned.
            List<ApplicationExitInfo> Infos = activityManager.getHistoricalProcessExitReasons(packageName, 0, 20);
            if ( Infos != null && !Infos.isEmpty()) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("ml_exitinfo", Context.MODE_PRIVATE);
                // 0 on the first run, so every qualifying record counts as new then.
                long checkTime = sharedPreferences.getLong("timestamp", 0);
                final List<ApplicationExitInfo> ers = new ArrayList<>(10);
                for (int i = 0; i < Infos.size(); i++) {
                    ApplicationExitInfo item = Infos.get(i);
                    int reason = item.getReason();
                    if (reason == ApplicationExitInfo.REASON_ANR
                            || reason == ApplicationExitInfo.REASON_CRASH
                            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                            ) {
                        // Strictly greater, so the record whose timestamp was stored last time is
                        // not copied again.
                        if (item.getTimestamp() > checkTime) {
                            ers.add(item);
                        }
                    }
                }
                if (ers.isEmpty()) {
                    if (AppInfo.isDebugMode()) Log.e(TAG, "checkHistoryException, no Exception");
                    return;
                }
                // Files are written off the calling thread. For example, with checkTime 1000 and
                // new records at 1500 and 1200, two files named "<reason>_1500.log" and
                // "<reason>_1200.log" are written and 1500 is stored.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count = ers.size();
                        // Tracks the newest timestamp seen; it is stored even when a copy fails,
                        // so failed records are not retried.
                        long lastCheckTimeStamp = checkTime;
                        for (int i = 0; i < count; i++) {
                            ApplicationExitInfo ei = ers.get(i);
                            long timestamp = ei.getTimestamp();
                            if (timestamp > lastCheckTimeStamp) {
                                lastCheckTimeStamp = timestamp;
                            }
                            int reason = ei.getReason();
                            try {
                                String fn = reason + "_" + timestamp + ".log";
                                String dir = Utile.GetCacheDir(mContext, "ML-HistoricalException");
                                File fileDir = new File(dir);
                                if(!fileDir.exists()) {
                                    fileDir.mkdirs();
                                }
                                File log = new File(dir, fn);
                                // An existing file with the same reason and timestamp is left
                                // alone, so repeated runs never write duplicates.
                                if (!log.exists()) {
                                    InputStream logInput = ei.getTraceInputStream();
                                    if (logInput != null) {
                                        // If the copy throws, the partial file is deleted, and the
                                        // input stream is closed on both paths.
                                        boolean saved = false;
                                        try {
                                            FileOutputStream fos = new FileOutputStream(log);
                                            try {
                                                byte[] buf = new byte[1024];
                                                int len = 0;
                                                while ( (len = logInput.read(buf)) != -1 ) {
                                                    fos.write(buf, 0, len);
                                                }
                                            } finally {
                                                fos.close();
                                            }
                                            saved = true;
                                        } finally {
                                            if (!saved) {
                                                log.delete();
                                            }
                                            logInput.close();
                                        }
                                        if (AppInfo.isDebugMode()) Log.d(TAG, "checkHistoryException, save app exit info to " + log.getAbsolutePath());
                                    }
                                }
                            } catch (Throwable exp) {
                                if (AppInfo.isDebugMode()) Log.e(TAG, "checkHistoryException, Exception:" + exp.toString());
                            }
                        }
                        // apply() writes the preference asynchronously; the new timestamp takes
                        // effect in memory at once.
                        sharedPreferences.edit().putLong("timestamp", lastCheckTimeStamp).apply();
                    }
                });
                thread.setName("ApplicationExitInfo_Checker");
                thread.start();
            } else {
                if(AppInfo.isDebugMode()) Log.e(TAG, "checkHistoryException, no Exception");
            }
        } catch (Throwable exp) {
            if(AppInfo.isDebugMode()) Log.e(TAG, "checkHistoryException, Exception:" + exp.toString());
        }
    }

    /**
     * Implemented by the caller of setCallback; onNotify runs on the save thread.
     */
    public interface HandleCallback {
        void onNotify();
    }

    /**
     * notifyStuck returning false makes the monitor reset its count and keep watching; returning
     * true leaves it stopped for good.
     */
    public interface UnityMainStuckNotifier {
        boolean notifyStuck();
    }

    /**
     * Heartbeat for the looper of the thread that calls Init. Every second timer tick it checks
     * whether the last ping was answered: if so it sends a new one, and if not it counts misses.
     * For example, with checkCountMax 3 and a 1 s effective tick, a ping sent at t=0 that is never
     * answered gives misses 1, 2, 3 and then 4 > 3 at t=4 s, which triggers the notifier.
     */
    public static class UnityMainStuckMonitor {
        private static final String TAG = "UnityMainStuckMonitor";
        /**
         * Static, and overwritten by the constructor with the caller's value.
         */
        private static short CHECK_COUNT_MAX = 3;
        private Handler mUnityMainHandler;
        private int mCodeSend = 0;
        /**
         * Written on the monitored looper's thread and read on the timer thread.
         */
        private volatile int mCodeReceive = 0;
        private boolean mDebugLog = false;
        private short mCheckCount = 0;
        private UnityMainStuckNotifier mNotifier;
        private static UnityMainStuckMonitor sMonitor = null;
        /**
         * update does nothing while this is false, which also keeps it from touching sMonitor
         * before Init, or when Init ran on a thread with no looper.
         */
        private static boolean sWorking = false;
        /**
         * Flipped on every update call, so updateInternal runs on every other 500 ms tick.
         */
        private static boolean sbNeedUpdate = true;

        private UnityMainStuckMonitor(boolean stopOnDebugger, UnityMainStuckNotifier notifier, short checkCountMax) {
            mNotifier = notifier;
            CHECK_COUNT_MAX = checkCountMax;
            // Binds the monitor to the calling thread's looper, so Init must be called on the
            // thread that should be watched.
            Looper unityMainLooper = Looper.myLooper();
            if (unityMainLooper == null) {
                sWorking = false;
                return;
            }
            mUnityMainHandler = new Handler(unityMainLooper) {
                @Override
                public void handleMessage(Message msg) {
                    do {
                        // Only messages with what 1024, as sent by updateInternal, count as
                        // replies.
                        if(msg.what != 1024){
                            break;
                        }
                        mCodeReceive = msg.arg1;
                        if(mDebugLog) Log.d(TAG, "handleMessage receive:" + mCodeReceive);
                    } while (false);
                }
            };
            if (AppInfo.isDebugMode()) {
                try {
                    // Verbose logging turns on only in debug mode and when a marker file exists in
                    // the current activity's external files directory; any failure leaves it off.
                    File sdcard = UnityBridge.getCurrentActivity().getExternalFilesDir("");
                    mDebugLog = new File(sdcard, "mlsdk_UnityMainStuckMonitor_Debug").exists();
                    Log.d(TAG, "mlsdk_UnityMainStuckMonitor_Debug");
                } catch (Throwable ex) {
                }
            }
            sWorking = true;
        }

        private void updateInternal() {
            mCheckCount++;
            if(mDebugLog) Log.d(TAG, "sendMessage, verify.. send:" + mCodeSend + " receive:" + mCodeReceive + " mCheckCount:" + mCheckCount);
            if (mCodeSend != mCodeReceive) {
                // Only reached after more than CHECK_COUNT_MAX checks in a row without a reply,
                // counted from the last successful check.
                if(mCheckCount > CHECK_COUNT_MAX){
                    sWorking = false;
                    if (mNotifier != null) {
                        if(!mNotifier.notifyStuck()) {
                            mCheckCount = 0;
                            sWorking = true;
                        }
                    }
                }
                return;
            }
            mCheckCount = 0;
            // The pre-increment puts the new code in the message; a matching reply makes the two
            // codes equal again.
            Message msg = mUnityMainHandler.obtainMessage(1024, ++mCodeSend, 0);
            mUnityMainHandler.sendMessage(msg);
            if(mDebugLog) Log.d(TAG, "sendMessage, update.. send:" + mCodeSend + " receive:" + mCodeReceive);
        }

        public static void update() {
            do {
                if (!sWorking) {
                    break;
                }
                boolean bUpdate = sbNeedUpdate;
                sbNeedUpdate = !sbNeedUpdate;
                if(!bUpdate) {
                    break;
                }
                try {
                    // Exceptions from the check are swallowed so the timer thread keeps running.
                    sMonitor.updateInternal();
                } catch (Throwable ex) {
                }
            } while (false);
        }

        /**
         * Only the first call creates the monitor; later calls are ignored along with their
         * arguments.
         */
        public static void Init(boolean stopOnDebugger, UnityMainStuckNotifier notifier, short checkCountMax) {
            if (sMonitor != null) {
                return;
            }
            sMonitor = new UnityMainStuckMonitor(stopOnDebugger, notifier, checkCountMax);
        }
    }
}
