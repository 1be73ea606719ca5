/*
 * Builds a pipe-separated launch report from device identifiers, app info and timing data, and
 * hands it to ReportManager.Send under the type "unity2017_launch_log". report() collects each
 * identifier, falling back to the SDK's DeviceInformation when the first lookup is empty. When no
 * advertising id is available yet, the line is written with a placeholder and stored in a locked
 * pending list. A main-looper poll then checks every 600 ms until an id appears, and flushes the
 * list with the placeholder replaced. reportExtract() gathers CPU and memory figures, and
 * QueryPackageSizeTask adds disk and package sizes in the background before calling
 * report("Extract", ...).
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class unity2017_launch_log {
    private static final String TAG = "MLSDK-unity2017_launch_log";

    /**
     * Context passed to every identifier, CPU and memory lookup, and to QueryPackageSizeTask. It
     * is set only through setActivity and keeps its last value.
     */
    private static Activity mActivity = null;

    /**
     * Written into the report after the thread count field. setScriptingBackend only ever replaces
     * it with a non-empty value.
     */
    private static String mScriptingBackend = "";
    /**
     * An empty value means unset, and getPersistentAssetsDataPath then resolves it from
     * DeviceEnvironment.
     */
    private static String mPersistentAssetsDataPath = "";

    /**
     * Total memory in MB, cached across reportExtract calls. Zero or below means not yet known, so
     * it is queried again on the next call.
     */
    private static int mTotalMemory = 0;

    /**
     * Each entry is {apk version code, client version, launch time, report line}, with the longs
     * boxed. flushPendingReports casts the entries back by index, so this order must match
     * queuePendingReport.
     */
    private static final List<Object[]> sPendingReports = new java.util.ArrayList<>();
    /**
     * Guards sPendingReports, because reports are queued by report() while the flush runs inside
     * client_report_init.executeFlush.
     */
    private static final java.util.concurrent.locks.ReentrantLock sPendingReportsLock = new java.util.concurrent.locks.ReentrantLock();
    final static android.os.Handler sMainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * True while a poll is posted, so a burst of placeholder reports starts only one polling loop.
     */
    final static java.util.concurrent.atomic.AtomicBoolean sAdvertisingIdCheckScheduled = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Polls the SDK for the advertising id. If the id is still empty it reposts itself after 600
     * ms, until the SDK's device information is complete; then the records go with the id it has.
     */
    private static final Runnable sAdvertisingIdCheckRunnable = new Runnable() {
        @Override
        public void run() {
            String gps = com.lanrevo.sdk.DeviceInformation.GetGPSAdid();
            if (gps != null && !gps.isEmpty() || com.lanrevo.sdk.DeviceInformation.IsFinished()) {
                // The flag is cleared before the flush is scheduled. A report queued before the
                // flush copies the list is sent with it, and one queued later starts a fresh poll.
                sAdvertisingIdCheckScheduled.set(false);
                final String finalGps = gps;
                client_report_init.executeFlush(new Runnable() {
                    @Override
                    public void run() {
                        // Any Throwable is caught here, including one from Send or a cast. Entries
                        // were already removed from the list, so they are not queued again.
                        try {
                            flushPendingReports(finalGps);
                        } catch (Throwable t) {
                            if (AppInfo.isDebugMode())
                                android.util.Log.e(TAG, "executeFlush, flushPendingReports, Throwable: " + t.toString());
                        }
                    }
                });
            } else {
                sMainHandler.postDelayed(this, 600);
            }
        }
    };

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * compareAndSet lets only the first caller post the runnable. The flag stays true until the
     * runnable's polling ends.
     */
    private static void scheduleAdvertisingIdCheck() {
        if (sAdvertisingIdCheckScheduled.compareAndSet(false, true)) {
            sMainHandler.postDelayed(sAdvertisingIdCheckRunnable, 600);
        }
    }

    private static void queuePendingReport(long apk_version_code, long client_version, long launch_time, String content) {
        sPendingReportsLock.lock();
        try {
            sPendingReports.add(new Object[]{apk_version_code, client_version, launch_time, content});
        } finally {
            sPendingReportsLock.unlock();
        }
    }

    /**
     * Copies and clears the list under the lock, then sends outside it, so Send never runs while
     * the lock is held. Reports queued during sending wait for the next flush. Every occurrence of
     * the placeholder is replaced: with gps "G", "{placeholder_id_advertising_id}|m|..." becomes
     * "G|m|...".
     */
    static void flushPendingReports(String gps) {
        List<Object[]> pending;
        sPendingReportsLock.lock();
        try {
            pending = new java.util.ArrayList<>(sPendingReports);
            sPendingReports.clear();
        } finally {
            sPendingReportsLock.unlock();
        }
        for (Object[] report : pending) {
            // The third argument is 0, as on the direct send path in report().
            ReportManager.Send((Long) report[0], (Long) report[1], 0L, (Long) report[2], "unity2017_launch_log",
                    ((String) report[3]).replace(PLACEHOLDER_ADVERTISING_ID, gps));
        }
    }

    /**
     * Null or empty input is ignored, so the earlier value is kept.
     */
    public static void setScriptingBackend(String scriptingBackend) {
        if(scriptingBackend != null && !scriptingBackend.isEmpty()) {
            mScriptingBackend = scriptingBackend;
        }
    }

    /**
     * Null or empty is accepted here; the getter treats both as unset.
     */
    public static void setPersistentAssetsDataPath(String assetsDataPath) {
        mPersistentAssetsDataPath = assetsDataPath;
    }

    /**
     * Resolves the path lazily and stores the result. If DeviceEnvironment also returns empty, the
     * next call tries again.
     */
    public static String getPersistentAssetsDataPath() {
        if(mPersistentAssetsDataPath == null || mPersistentAssetsDataPath.isEmpty()) {
            mPersistentAssetsDataPath = com.privotix.unityplugin.DeviceEnvironment.GetPersistentAssetsDataPath();
        }
        return mPersistentAssetsDataPath;
    }
    /**
     * Token written as the first field while no advertising id exists. String.replace would also
     * swap any other occurrence of this token in the line.
     */
    private static final String PLACEHOLDER_ADVERTISING_ID = "{placeholder_id_advertising_id}";

    /**
     * Without extra info, report() uses a fresh ExtraInfo, so every extra field is sent as 0 or an
     * empty string.
     */
    public static void report(String type, String contents) {
        report(type, contents, null);
    }

    public static void report(String type, String contents, ExtraInfo extraInfo) {
        // 应用启动耗时, 毫秒
        long now = android.os.SystemClock.elapsedRealtime();
        long appBeginTime = AppInfo.getAppBeginTime();
        // Milliseconds between the app begin time and now, measured at report time. For example,
        // begin 10000 and now 13500 give 3500.
        long launch_time = (now - appBeginTime); //MS

        // 转义参数中的回车符'\r'和换行符'\n'
        if(!android.text.TextUtils.isEmpty(type)) {
            // Only CR and LF are escaped, turning a newline into the two characters backslash and
            // n, so each report stays on one line.
            type = type.replace("\r", "\\r");
            type = type.replace("\n", "\\n");
        }
        if(!android.text.TextUtils.isEmpty(contents)) {
            contents = contents.replace("\r", "\\r");
            contents = contents.replace("\n", "\\n");
        }

        // 获取gps广告id
        String gps = AppInfo.getGPSAdId(mActivity);
        // The AppInfo lookup is tried first, and the SDK parameter "gps_adid" is used only if it
        // returns nothing.
        if(gps==null || gps.isEmpty())
            gps = com.lanrevo.sdk.DeviceInformation.GetParams("gps_adid"); // fallback to SDK

        // 没有gps广告id时先用占位符, 报告暂存, 等取到id后再发送
        boolean usePlaceHolderId = (gps == null || gps.isEmpty());
        // With no id from either source, the placeholder takes the first field and the report is
        // queued instead of sent.
        if (usePlaceHolderId) {
            gps = PLACEHOLDER_ADVERTISING_ID;
        }

        // 获取mac地址MD5
        String mac_md5 = AndroidUtile.getMACMD5(mActivity);
        // A value still empty after the fallback is only logged in debug mode and appended as it
        // is. StringBuilder writes a null as the text "null".
        if(mac_md5 == null || mac_md5.isEmpty()) {
            mac_md5 = com.lanrevo.sdk.DeviceInformation.GetParams("mac_md5"); // fallback to SDK
            if(mac_md5 == null || mac_md5.isEmpty()) {
                if (AppInfo.isDebugMode())
                    android.util.Log.w(TAG, "Warning, mac_md5 is null or empty");
            }
        }

        // 获取android_id
        String android_id = AndroidUtile.getAndroidId(mActivity);
        if(android_id == null || android_id.isEmpty()) {
            android_id = com.lanrevo.sdk.DeviceInformation.GetParams("android_id"); // fallback to SDK
            if(android_id == null || android_id.isEmpty()) {
                if (AppInfo.isDebugMode())
                    android.util.Log.w(TAG, "Warning, android_id is null or empty");
            }
        }

        // 渠道&安装UUID
        String apk_chanel = AppInfo.getChannel() + "&" + AppInfo.getInstallUUID(mActivity);

        // CPU类型
        String cpu_type = AndroidUtile.getCPUType(mActivity);
        // CPU type has no SDK fallback, unlike the other identifiers.
        if(cpu_type == null || cpu_type.isEmpty()) {
            if(AppInfo.isDebugMode())
                android.util.Log.w(TAG, "Warning, cpu_type is null or empty");
        }

        // android设备型号&厂商
        String phone_model = AndroidUtile.getTelModel();
        if(phone_model == null || phone_model.isEmpty()) {
            phone_model = com.lanrevo.sdk.DeviceInformation.GetParams("device_name"); // fallback to SDK
            if(phone_model == null || phone_model.isEmpty()) {
                if (AppInfo.isDebugMode())
                    android.util.Log.w(TAG, "Warning, device_model is null or empty");
            }
        }
        String manufacturer = AndroidUtile.getManufacturer();
        if(manufacturer == null || manufacturer.isEmpty()) {
            manufacturer = com.lanrevo.sdk.DeviceInformation.GetParams("device_manufacturer"); // fallback to SDK
            if(manufacturer == null || manufacturer.isEmpty()) {
                if (AppInfo.isDebugMode())
                    android.util.Log.w(TAG, "Warning, device_manufacturer is null or empty");
            }
        }


        // Model and manufacturer share one field, for example "ModelX&MakerY".
        phone_model = phone_model + "&" + manufacturer;

        // Turns a null backend into an empty string so the field is never the text "null".
        if(mScriptingBackend == null  || mScriptingBackend.isEmpty()) {
            mScriptingBackend = "";
            if (AppInfo.isDebugMode())
                android.util.Log.w(TAG, "Warning, scripting backend is null or empty");
        }
        // 按照协议拼接字符串
        StringBuilder sb = new StringBuilder();
        // Fields are positional: eight base fields, then twenty-five extra ones, 33 fields in
        // total. Adding, removing or reordering an append shifts every later field.
        sb.append(gps);sb.append("|");
        sb.append(mac_md5);sb.append("|");
        sb.append(android_id);sb.append("|");
        sb.append(apk_chanel);sb.append("|");
        sb.append(cpu_type);sb.append("|");
        sb.append(phone_model);sb.append("|");
        sb.append(type);sb.append("|");                      // 数据类型
        sb.append(contents);                                 // 事件内容


        // A missing ExtraInfo is replaced by defaults, so every field is still present in the
        // line.
        if(extraInfo == null)
            extraInfo = new ExtraInfo();
        ExtraInfo info = extraInfo;
        sb.append("|"); sb.append(info.mUnzipTotalTimeMS);   // 解压缩耗时, 单位毫秒
        sb.append("|"); sb.append(info.mUnzipErrorFile);     // 解压失败文件路径
        sb.append("|"); sb.append(info.mFreeDiskspace);      // 可用磁盘空间, 单位MB
        sb.append("|"); sb.append(info.mTotalDiskspace);     // 总磁盘空间, 单位MB
        sb.append("|"); sb.append(info.mPackageSize);        // 安装包大小, 单位MB
        sb.append("|"); sb.append(info.mAppSize);            // 应用占用, 单位MB
        sb.append("|"); sb.append(info.mDataSize);           // 数据占用, 单位MB
        sb.append("|"); sb.append(info.mCacheSize);          // 缓存占用, 单位MB
        sb.append("|"); sb.append(AppInfo.getOSVersion());   // 系统版本
        sb.append("|"); sb.append(AppInfo.getEngineVersion());// 引擎版本
        sb.append("|"); sb.append(AppInfo.getEngineInnerVersion());// 引擎内部版本
        sb.append("|"); sb.append(info.mUnzipVersion);       // 解析工具版本
        sb.append("|"); sb.append(info.mCPUMaxFreq);         // CPU最大频率
        sb.append("|"); sb.append(info.mSystemMemory);       // 系统内存大小, 单位MB
        sb.append("|"); sb.append(info.mAvailableMemory);    // 可用内存大小, 单位MB
        sb.append("|"); sb.append(info.mPSSBegin);           // 游戏启动前PSS大小
        sb.append("|"); sb.append(info.mPSSEnd);             // 游戏启动后PSS大小
        sb.append("|"); sb.append(info.mThreadCount);        // 线程数
        sb.append("|"); sb.append(mScriptingBackend);        // 客户端使用的scripting backend类型
        sb.append("|"); sb.append(AppInfo.getAPKUUId());
        sb.append("|"); sb.append(AppInfo.getInstallLaunchCount());
        sb.append("|"); sb.append(AppInfo.getSceneName());
        sb.append("|"); sb.append(AppInfo.getSceneProcessId());
        sb.append("|"); sb.append(AppInfo.getSceneSessionId());
        sb.append("|"); sb.append(AppInfo.getExtractUUId(mActivity));

        long apk_version_code = AppInfo.getAPKVersionCode();
        long client_version = 0;
        // A null or non-numeric client version leaves 0.
        try { client_version = Long.parseLong(AppInfo.getClientVersion()); } catch (Throwable ignored) {}
        // launch_time is captured now, so a queued report keeps its original value however long
        // the id takes to arrive.
        if (usePlaceHolderId) {
            queuePendingReport(apk_version_code, client_version, launch_time, sb.toString());
            scheduleAdvertisingIdCheck();
        } else {
            ReportManager.Send(apk_version_code, client_version, 0, launch_time, "unity2017_launch_log", sb.toString());
        }
    }

    /**
     * Plain holder for the extract and resource figures that report() appends. Sizes are in MB, as
     * noted per field.
     */
    public static class ExtraInfo {
        public long mUnzipTotalTimeMS = 0; // 解压缩总共耗时, 单位毫秒
        public String mUnzipErrorFile = ""; // 解压失败文件路径
        public int mFreeDiskspace = 0;  // 可用磁盘空间, 单位MB
        public int mTotalDiskspace = 0; // 总磁盘空间, 单位MB
        public int mPackageSize = 0; // 安装包大小, 单位MB
        public int mAppSize = 0; // 应用占用大小, 单位MB
        public int mDataSize = 0; // 数据占用大小, 单位MB
        public int mCacheSize = 0; // 缓存占用大小, 单位MB
        public String mUnzipVersion = ""; // 用于解压的脚本版本号
        public long mCPUMaxFreq = 0; // CPU最大频率
        public int mSystemMemory = 0; // 系统内存大小, 单位MB
        public int mAvailableMemory = 0; // 可用内存大小, 单位MB
        public int mPSSBegin = 0; // 游戏启动前PSS大小
        public int mPSSEnd = 0; // 游戏启动后PSS大小
        public int mThreadCount = 0; // 线程数
    }

    /**
     * Collects CPU frequency and memory figures on the calling thread, then leaves disk and
     * package sizes to QueryPackageSizeTask, which sends the report after its background work
     * ends.
     */
    public static void reportExtract(String desc, long unzip_time, String err_file, int startpss, int endpss, int threadcount, String version) {
        long cpumaxfreq = AndroidUtile.GetMaxCpusFreq();
        // Total memory is queried only until a positive value is cached.
        if(mTotalMemory <= 0)  {
            mTotalMemory = (int) AndroidUtile.GetTotalMemory(mActivity); // 总内存
        }

        int lastfreeMemory = (int) AndroidUtile.GetFreeMemory(mActivity); // 获取内存剩余大小
        // Falls back to ActivityManager.MemoryInfo, converting bytes to MB with rounding:
        // 3221225472 bytes gives 3072. Only the figures still at zero or below are overwritten.
        if(mTotalMemory <= 0 || lastfreeMemory <= 0) {
            try {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memInfo);
                if(mTotalMemory <= 0) {
                    // 要换算成MB单位
                    mTotalMemory = Math.round(memInfo.totalMem * 1.0f / 1024.0f / 1024.0f);
                }

                if(lastfreeMemory <= 0) {
                    lastfreeMemory = Math.round(memInfo.availMem * 1.0f / 1024.0f / 1024.0f);
                }
                // This log is written at debug level whether or not debug mode is on.
                android.util.Log.d(TAG, "reportExtract, freeMemory: " + lastfreeMemory + " MB / " + mTotalMemory + " MB");
            } catch (Throwable t) {
                android.util.Log.e(TAG, "reportExtract, MemoryInfo, Throwable: " + t.toString());
            }
        }

        ExtraInfo info = new ExtraInfo();
        info.mUnzipTotalTimeMS = unzip_time;
        info.mUnzipErrorFile = err_file;
        info.mUnzipVersion = version;
        info.mCPUMaxFreq = cpumaxfreq;
        info.mSystemMemory = mTotalMemory;
        info.mAvailableMemory = lastfreeMemory;
        info.mPSSBegin = startpss;
        info.mPSSEnd = endpss;
        info.mThreadCount = threadcount;
        // The persistent assets path gives the volume whose disk space is measured.
        new QueryPackageSizeTask(mActivity, getPersistentAssetsDataPath(), desc).execute(info);
    }


    /**
     * doInBackground waits for the package-size callback and fills the disk and size fields.
     * onPostExecute then sends the report through report().
     */
    static class QueryPackageSizeTask extends AsyncTask<ExtraInfo, Void, ExtraInfo> {
        private Activity activity;
        private String desc;
        private long beginTime;
        private String assetsDataPath;
        QueryPackageSizeTask(Activity activity, String assetsDataPath, String desc) {
            this.activity = activity;
            this.assetsDataPath = assetsDataPath;
            this.desc = desc;
            // Wall-clock start, used only for the elapsed time in the final log line.
            beginTime = System.currentTimeMillis();
        }
        CountDownLatch latch = null;

        @Override
        protected ExtraInfo doInBackground(ExtraInfo... infoList) {
            if(infoList == null || infoList.length == 0) {
                return null;
            }
            ExtraInfo info = infoList[0];

            // A new latch is created on each run; the callback counts it down once, after it has
            // written every field.
            latch = new CountDownLatch(1);
            AndroidUtile.OnPackageSizeCallback callback = new AndroidUtile.OnPackageSizeCallback() {
                @Override
                public void onStats(long codeSize, long dataSize,long cacheSize) {
                    int freeDiskspace = 0;
                    int totalDiskspace = 0;

                    // 最多尝试3次获取磁盘空间
                    int remainingCount = 3;
                    // Makes at most three attempts, sleeping 50 ms between them, and stops as soon
                    // as a positive total is read. The free space can still be 0 after a
                    // successful attempt.
                    while (remainingCount-- > 0) {
                        try {
                            android.os.StatFs stat = new android.os.StatFs(assetsDataPath);
                            long availableBytes = stat.getAvailableBytes();
                            long totalBytes = stat.getTotalBytes();

                            freeDiskspace = Math.round(availableBytes * 1.0f / 1024.0f / 1024.0f);
                            totalDiskspace = Math.round(totalBytes * 1.0f / 1024.0f / 1024.0f);
                            if(totalDiskspace <= 0) {
                                android.util.Log.w(TAG, "doInBackground, StatFs, 1, can not get total disk space");
                            }
                        } catch (Throwable t) {
                            android.util.Log.e(TAG, "doInBackground, StatFs, 1, Throwable: " + t.toString());
                        }

                        // If StatFs gave no value or threw, File.getUsableSpace and
                        // File.getTotalSpace fill only the figures still missing.
                        if(freeDiskspace <= 0 || totalDiskspace <= 0) {
                            try {
                                File pathFile = new File(assetsDataPath);
                                if(freeDiskspace <= 0) {
                                    long freeDiskSpaceBytes = pathFile.getUsableSpace();
                                    freeDiskspace = Math.round(freeDiskSpaceBytes * 1.0f / 1024.0f / 1024.0f);
                                }
                                if(totalDiskspace <= 0) {
                                    long totalDiskSpaceBytes = pathFile.getTotalSpace();
                                    totalDiskspace = Math.round(totalDiskSpaceBytes * 1.0f / 1024.0f / 1024.0f);
                                }
                                if(totalDiskspace <= 0) {
                                    android.util.Log.w(TAG, "doInBackground, StatFs, 2, can not get total disk space");
                                }
                            } catch (Throwable t) {
                                android.util.Log.e(TAG, "doInBackground, StatFs, 2, Throwable: " + t.toString());
                            }
                        }

                        if(totalDiskspace > 0) {
                            break;
                        }
                        android.util.Log.w(TAG, "doInBackground, StatFs, try to get total disk space, remainingCount: " + remainingCount);
                        try {
                            Thread.sleep(50);
                        } catch (Throwable ignored) {}
                    }

                    // The factor is 1/1048576, so bytes become MB. The package total is rounded up
                    // while each part is truncated: 1572864 bytes gives 1.5, so the total is 2 and
                    // the part is 1.
                    long finalPackageSize = (long)Math.ceil((codeSize + dataSize + cacheSize) * 0.00000095367431640625f);
                    info.mFreeDiskspace = freeDiskspace;
                    info.mTotalDiskspace = totalDiskspace;
                    info.mPackageSize = (int)finalPackageSize;
                    info.mAppSize = (int)(codeSize * 0.00000095367431640625f);
                    info.mDataSize = (int)(dataSize * 0.00000095367431640625f);
                    info.mCacheSize = (int)(cacheSize * 0.00000095367431640625f);

                    latch.countDown();
                }
            };

            // Starts the size query for this app's own package. The callback writes into the info
            // that this method returns.
            AndroidUtile.QueryPackageSize(activity, activity.getPackageName(), callback);
            try {
                long timeout = 4500;
                // Waits at most 4.5 s. If the callback has not fired by then, info is returned
                // with its disk and size fields still 0.
                latch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                android.util.Log.e(TAG, "doInBackground, Throwable: " + t.toString());
            }

            return info;
        }

        @Override
        protected void onPostExecute(ExtraInfo info) {
            // A null result comes only from doInBackground being given no argument, and no report
            // is sent then.
            if(info == null) {
                return;
            }

            // Sent with type "Extract" and desc as the event contents.
            unity2017_launch_log.report("Extract", desc, info);

            long currentTime = System.currentTimeMillis();
            android.util.Log.d(TAG, "onPostExecute, desc: " + desc
                + ", fileName: " + info.mUnzipErrorFile
                + ", unziptime:" + info.mUnzipTotalTimeMS
                + ", freeDiskspace: " + info.mFreeDiskspace + " MB, totalDiskspace: " + info.mTotalDiskspace + " MB, packageSize: " + info.mPackageSize
                + " MB, elapsed time: " + (currentTime - beginTime) + " milliseconds");
        }
    }
}
