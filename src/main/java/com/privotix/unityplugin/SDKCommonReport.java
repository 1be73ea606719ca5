/*
 * Queues report lines and sends each one to a report server over its own TCP connection from a
 * background thread. SendReport may first pass a line to the pluggable ILogReporter. Unless that
 * reporter asks to skip the socket path, it appends a record to mWaitSendList under mWaitSendLock
 * and starts the sender thread if none is running. The thread moves waiting records into
 * mNewSendList, guarded by mNewSendLock, in repeated rounds. Each record is framed as STX, decimal
 * byte length, a comma and the text, and after the last round the thread restarts itself if new
 * records arrived. SendColdStartReport builds a long pipe-separated device profile, with disk
 * sizes filled in by an asynchronous package-size task, and routes it through SendReport;
 * IsRunning lets callers poll for pending work.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.report.ILogReporter;
import com.lanrevo.sdk.DeviceInformation;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SDKCommonReport {

    private static final String TAG = "SDKCommonReport";

    /**
     * Set only after a sender thread starts, and cleared at the end of run while mWaitSendLock is
     * held, so a producer that enqueues after the final drain either sees true and leaves the item
     * for the restart check, or sees false and starts a thread.
     */
    private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
    private static SendReportThread mSendReportThread = null;

    /**
     * Producer-side queue; callers append under mWaitSendLock and each sender round moves its
     * whole content into mNewSendList.
     */
    private static List<SDKCommonReportInfo> mWaitSendList = new ArrayList<SDKCommonReportInfo>();
    private static ReentrantLock mWaitSendLock = new ReentrantLock();
    /**
     * Counts every enqueued record and appears only in log text as "sent/added"; for example "5/7"
     * is the fifth send attempt while seven records had been added.
     */
    private static AtomicLong mAddCount = new AtomicLong(0);

    /**
     * Batch being sent, owned by the sender thread while it holds mNewSendLock; IsRunning reads
     * its size to tell whether sending is still under way.
     */
    private static List<SDKCommonReportInfo> mNewSendList = new ArrayList<SDKCommonReportInfo>();
    private static ReentrantLock mNewSendLock = new ReentrantLock();
    private static AtomicLong mSendCount = new AtomicLong(0);

    public static ILogReporter logReporter;

    /**
     * Content that contains the marker "[MLSDKLogReport], " is never given to logReporter and
     * always goes to the socket queue. Empty content also skips the reporter.
     */
    public static void SendReport(String mBasicInfo, String mReportName, String mContent){
        if (null != logReporter && !TextUtils.isEmpty(mContent)) {
            // 上报新日志
            if (!mContent.contains("[MLSDKLogReport], ")) {
                // Based on elapsedRealtime, so wall-clock changes do not affect it; if the app
                // began at 10000 ms and now is 12500 ms, the value is 2500.
                long _currentTime = SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime();
                // The two brace tokens are written literally and not filled in here; all fields
                // are separated by '|'.
                final String mreport = "{osslog_datetime}|{osslog_client_ip}|" + mBasicInfo + "|" + _currentTime + "|" + mReportName + "|" + mContent;
                logReporter.report(mReportName, mreport, false);

                // When the reporter asks to break the old path, the line is not queued for the
                // socket; otherwise the same report goes both ways.
                if (logReporter.isBreakOldReport())
                    return;
            }
        }
        // Any Throwable inside is caught and printed, so the unlock below is still reached.
        mWaitSendLock.lock();
        try {
            SDKCommonReportInfo mInfo = new SDKCommonReportInfo();
            mInfo.mBasicInfo = mBasicInfo;
            mInfo.mReportName = mReportName;
            mInfo.mContent = mContent;
            // Time is taken at enqueue, so a delay in the queue does not shift the reported value.
            mInfo.mCurrentTime = SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime();
            mWaitSendList.add(mInfo);
            mAddCount.addAndGet(1);
            // Called while mWaitSendLock is held, so this check cannot interleave with the flag
            // reset at the end of run, which uses the same lock.
            CheckSendReportThread();
        }catch (Throwable t){
            t.printStackTrace();
        }
        mWaitSendLock.unlock();
    }
    public static void SendColdStartReport(final Activity activity, String reportName, String mBasicInfo,
                                           final int deviceLevel, final String cpuName, final String cpuArch,
                                           final String gpuName, final String systemRam,
                                           final String deviceAbi, final long openTime, final long engineInitializeTime) {
        // Held for the whole assembly; because ReentrantLock is reentrant, the nested SendReport
        // on this thread locks it again without blocking.
        mWaitSendLock.lock();
        try {
            int _maxCpusFreq = AndroidUtile.GetMaxCpusFreq();
            int _totalMemorySizeMB = (int) AndroidUtile.GetTotalMemory(activity);
            int _freeMemroySizeMB = (int) AndroidUtile.GetFreeMemory(activity);

            // Each identifier prefers the DeviceInformation value and falls back to AndroidUtile
            // when that value is null or empty.
            String _macMd5 = DeviceInformation.GetParams("mac_md5");
            if (_macMd5 == null || _macMd5.isEmpty()){
                _macMd5 = AndroidUtile.getMACMD5(activity);
            }
            String _ANDROID_ID = DeviceInformation.GetParams("android_id");
            if (_ANDROID_ID == null || _ANDROID_ID.isEmpty()){
                _ANDROID_ID = AndroidUtile.getAndroidId(activity);
            }
            String _deviceModel = DeviceInformation.GetParams("device_name");
            if (_deviceModel == null || _deviceModel.isEmpty()){
                _deviceModel = AndroidUtile.getTelModel();
            }
            String _manufacturer = DeviceInformation.GetParams("device_manufacturer");
            if (_manufacturer == null || _manufacturer.isEmpty()){
                _manufacturer = AndroidUtile.getManufacturer();
            }
            String _cpuType = AndroidUtile.getCPUType(activity);

            // The first call only creates an empty holder, so that report carries 0 for both disk
            // fields. Later calls start an asynchronous query that this method does not wait for,
            // so real sizes appear in a later report at the earliest.
            GetDiskInfo(activity);

            // Becomes the basic-info field, which SendReport places before the elapsed time and
            // report name.
            StringBuilder _mCurrentTimeInfo = new StringBuilder();{//for statistic
                _mCurrentTimeInfo.append(AppInfo.getAPKVersionCode()).append("|")
                        .append(AppInfo.getClientVersion()).append("|")
                        .append(deviceLevel);
            }
            StringBuilder sb = new StringBuilder();
            // Field order is the record layout, so inserting or reordering fields shifts every
            // later column; channel and install UUID share one column joined by '&', as do model
            // and manufacturer.
            sb.append(mBasicInfo)
                    .append("|").append(_maxCpusFreq)
                    .append("|").append(_totalMemorySizeMB)
                    .append("|").append(_freeMemroySizeMB)
                    .append("|").append(AppInfo.getGPSAdId())
                    .append("|").append(_macMd5)
                    .append("|").append(_ANDROID_ID)
                    .append("|").append(AppInfo.getChannel()).append("&").append(AppInfo.getInstallUUID(activity))
                    .append("|").append(_cpuType)
                    .append("|").append(_deviceModel).append("&").append(_manufacturer)
                    .append("|").append(AppInfo.getOSVersion())
                    .append("|").append(AppInfo.getEngineVersion())
                    .append("|").append(AppInfo.getEngineInnerVersion())
                    .append("|").append(AppInfo.getExtractAll(activity) ? "1" : "0")
                    .append("|").append(AppInfo.getInstallLaunchCount())
                    .append("|").append(cpuName)
                    .append("|").append(cpuArch)
                    .append("|").append(gpuName)
                    .append("|").append(systemRam)
                    .append("|").append(_diskSpaceInfo.mTotalDiskspace)
                    .append("|").append(_diskSpaceInfo.mFreeDiskspace)
                    .append("|").append(AppInfo.getLaunchCount())
                    .append("|").append(deviceAbi)
                    .append("|").append(openTime)
                    .append("|").append(engineInitializeTime);
            SendReport(_mCurrentTimeInfo.toString(), reportName, sb.toString());
        }catch (Throwable t){
            t.printStackTrace();
        }
        mWaitSendLock.unlock();
    }

    /**
     * The flag is set only after start succeeds, so if creating or starting the thread throws, it
     * stays false and the next enqueue tries again.
     */
    private static void CheckSendReportThread(){
        if (!mThreadIsRunning.get()) {
            try {
                mSendReportThread = new SendReportThread();
                mSendReportThread.setPriority(Thread.MAX_PRIORITY);
                mSendReportThread.start();
                mThreadIsRunning.set(true);
            } catch (Throwable t) {
                Log.e(TAG, "CheckSendReportThread, Throwable: " + t.toString());
            }
        }
    }

    private static class SendReportThread extends Thread{

        /**
         * When masking is on, this blocks the sender thread with 80 ms polls until
         * DeviceInformation reports finished, with no time limit, and then swaps each placeholder
         * for its masked value. When masking is off, placeholders stay in the text unchanged.
         */
        protected  String WrapLog(String mBasicInfo,long mCurrentTime,String mReportName,String mContent){
            String _log = mBasicInfo + "|" + mCurrentTime + "|" + mReportName + "|" + mContent;
            if (DeviceInformationSettings.shouldMask()){
                while (!DeviceInformation.IsFinished()){
                    try{
                        Thread.sleep(80);
                    }catch (Throwable e) {
                    }
                }
                if (_log.contains("{mlsdk_id_device_uniqueid}")){
                    _log = _log.replace("{mlsdk_id_device_uniqueid}", DeviceInformation.GetMaskParams("mask_id_device_uniqueid"));
                }
                if (_log.contains("{mlsdk_id_android_id}")){
                    _log = _log.replace("{mlsdk_id_android_id}", DeviceInformation.GetMaskParams("mask_id_android_id"));
                }
                if (_log.contains("{mlsdk_id_advertising_id}")){
                    _log = _log.replace("{mlsdk_id_advertising_id}", DeviceInformation.GetMaskParams("mask_id_advertising_id"));
                }
                if (_log.contains("{mlsdk_id_appset_id}")){
                    _log = _log.replace("{mlsdk_id_appset_id}", DeviceInformation.GetMaskParams("mask_id_appset_id"));
                }
                if (_log.contains("{mlsdk_id_drm_id}")){
                    _log = _log.replace("{mlsdk_id_drm_id}", DeviceInformation.GetMaskParams("mask_id_drm_id"));
                }
                if (_log.contains("{mlsdk_id_mac_address}")){
                    _log = _log.replace("{mlsdk_id_mac_address}", DeviceInformation.GetMaskParams("mask_id_mac_address"));
                }
            }
            return _log;
        }

        //wrap buffer before sending: STX, length, ',' and the log
        private byte[] WrapBuffer(String buffer){
            // Uses the platform default charset, and the length counts bytes, not characters;
            // "héllo" in UTF-8 is 6 bytes.
            byte[] _log = buffer.getBytes();
            int count = _log.length;
            String _temp;
            _temp = new String("" + count + ",");
            byte[] _head = _temp.getBytes();

            // The ten extra trailing bytes stay zero and are written too; for "abc" the head is
            // "3,", giving 1+2+3+10 = 16 bytes: 0x02, '3', ',', 'a', 'b', 'c' and ten zeros.
            byte[] _sendBuffer = new byte[1 + _head.length + _log.length + 10];

            _sendBuffer[0] = 0x02;//STX
            System.arraycopy(_head, 0, _sendBuffer, 1, _head.length);
            System.arraycopy(_log, 0, _sendBuffer, 1 + _head.length, _log.length);

            return _sendBuffer;
        }
        @Override
        public void run()
        {
            // Runs 31 rounds (0 through 30), each draining and sending and then sleeping 50 ms, so
            // an idle thread lives about 1.5 s before exiting; items added during a round are
            // taken in the next.
            int _retryCount = 30;
            for (int retryI = 0; retryI <= _retryCount; retryI++) {
                try {
                    // The copy and the clear both happen under mWaitSendLock, so no producer can
                    // add between them and lose an item.
                    mWaitSendLock.lock();
                    mNewSendLock.lock();
                    mNewSendList.addAll(mWaitSendList);
                    mNewSendLock.unlock();
                    mWaitSendList.clear();
                    mWaitSendLock.unlock();

                    // Held across the whole network loop, so IsRunning blocks on this lock while
                    // sends are in progress.
                    mNewSendLock.lock();
                    for (int i = 0; i < mNewSendList.size(); i++) {
                        long _currentSend = mSendCount.addAndGet(1);
                        long _currentAdd = mAddCount.get();
                        int _reSendCount = 3;
                        Socket _report = null;
                        // try to connect up to _reSendCount times, then send once
                        for (int reSendI = 0; reSendI < _reSendCount; reSendI++) {
                            try {
                                // Socket(host, port) connects in the constructor or throws, so a
                                // refused connection goes to the catch and the next attempt starts
                                // at once.
                                _report = new Socket(AppInfo.getReportIP(), AppInfo.getReportPort());
                                try {
                                    _report.setReuseAddress(true);
                                } catch (Throwable e1) {
                                }
                                try {
                                    _report.setKeepAlive(true);
                                } catch (Throwable e1) {
                                }
                                try {
                                    _report.setTcpNoDelay(true);
                                } catch (Throwable e1) {
                                }
                                try {
                                    _report.setSoTimeout(1000);
                                } catch (Throwable e1) {
                                }
                                {//wait
                                    int _waitCount = 0;
                                    // Polls at most 11 times at 50 ms, about 550 ms, before giving
                                    // up on this socket and retrying.
                                    while ((!_report.isConnected()) && _waitCount <= 10) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (Throwable e1) {
                                        }
                                        _waitCount += 1;
                                    }
                                }
                                if (_report.isConnected()) {
                                    break;
                                }
                                try {
                                    _report.close();
                                } catch (Throwable e2) {
                                }
                                _report = null;
                            } catch (Throwable e) {
                                Log.e(TAG, "" + _currentSend + "" + "/" + _currentAdd + ", create report socket Throwable: " + e.toString());
                            }
                        }
                        // After three failed attempts the record is only logged; it is not
                        // requeued and is lost when the batch is cleared.
                        if (_report == null) {
                            Log.e(TAG, "" + _currentSend + "" + "/" + _currentAdd + ", create report socket failed");
                        } else{
                            OutputStream os = null;
                            try {
                                String _log = WrapLog(mNewSendList.get(i).mBasicInfo,mNewSendList.get(i).mCurrentTime,mNewSendList.get(i).mReportName,mNewSendList.get(i).mContent);
                                // In debug mode, lines that mention SDKOverride or SDKVerify are
                                // echoed to logcat under other tags before sending.
                                if(AppInfo.isDebugMode()){
                                    try {
                                        if (mNewSendList.get(i).mBasicInfo.contains("SDKOverride") ||
                                                mNewSendList.get(i).mContent.contains("SDKOverride")){
                                            Log.d("PreDownloadLogic",_log);
                                        }else if(mNewSendList.get(i).mBasicInfo.contains("SDKVerify") ||
                                                mNewSendList.get(i).mContent.contains("SDKVerify")){
                                            Log.d("DynamicSOLoader",_log);
                                        }
                                    }catch (Throwable e){
                                    }
                                }
                                byte[] _sendBuffer = WrapBuffer(_log);
                                os = _report.getOutputStream();
                                os.write(_sendBuffer);
                                os.flush();

                                // One connection per record; closing the socket output stream also
                                // closes the socket, and the close below covers the case where
                                // writing failed.
                                os.close();
                                os = null;
                            } catch (Throwable t) {
                                Log.e(TAG, "" + _currentSend + "" + "/" + _currentAdd + ", report socket write Throwable: " + t.toString());
                            }
                            // Non-null only when the write or flush threw before the stream was
                            // closed in the try.
                            if(os != null) {
                                try {
                                    os.close();
                                } catch (Throwable e1) {

                                }
                                os = null;
                            }
                            try {
                                _report.close();
                            } catch (Throwable e) {
                            }
                            _report = null;
                        }
                    }
                    // Cleared after every record has had one attempt, whether it was sent or not.
                    mNewSendList.clear();
                    mNewSendLock.unlock();
                } catch (Throwable t) {
                    // Any unexpected Throwable ends all rounds early and goes straight to the
                    // shutdown check below.
                    break;
                }
                try{
                    Thread.sleep(50);
                }catch(InterruptedException e){
                }
            }
            mWaitSendLock.lock();
            mThreadIsRunning.set(false);
            // Items enqueued after the last drain, while the flag was still true, did not start a
            // thread, so one is started here.
            if (!mWaitSendList.isEmpty()) {
                CheckSendReportThread();
            }
            mWaitSendLock.unlock();
        }
    }

    /**
     * Measures free and total disk space in MiB and stores them in SDKCommonReport._diskSpaceInfo,
     * which GetDiskInfo also passes in as params[0].
     */
    private static class QueryPackageSizeTask extends AsyncTask<SDKCommonReportDiskSpaceInfo, Void, SDKCommonReportDiskSpaceInfo>{
        private Activity activity;
        private CountDownLatch latch = null;
        QueryPackageSizeTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected SDKCommonReportDiskSpaceInfo doInBackground(SDKCommonReportDiskSpaceInfo... params) {
            if(params == null || params.length == 0){
                return null;
            }
            SDKCommonReportDiskSpaceInfo _resultInfo = params[0];
            // The await below waits until the callback has run, at most 4500 ms on the background
            // thread, and returns on timeout without failing.
            latch = new CountDownLatch(1);
            final String mAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            // The callback writes straight into the static holder, so the values become visible to
            // later cold-start reports whenever it completes.
            AndroidUtile.QueryPackageSize(this.activity, this.activity.getPackageName(), new AndroidUtile.OnPackageSizeCallback() {
                @Override
                public void onStats(long total, long data, long cache) {
                    int retryI = 0;
                    int retryC = 3;
                    int _freeDiskspace = 0;
                    int _totalDiskspace = 0;
                    while (retryI < retryC) {
                        //method 1.
                        try{
                            StatFs fs = new StatFs(mAssetsDataPath);
                            long  _freeSize = fs.getAvailableBytes();
                            long  _totalSize = fs.getTotalBytes();
                            // Bytes to MiB, rounded: 5,242,880,000 available bytes give 5000.
                            _freeDiskspace = Math.round(_freeSize * 1.0f / (1024 * 1024));
                            _totalDiskspace = Math.round(_totalSize * 1.0f / (1024 * 1024));
                            if (_totalDiskspace <= 0){
                                Log.w(TAG, "SendColdStartReport, StatFs, 1, can not get total disk space");
                            }
                        }catch (Throwable t){
                            Log.e(TAG, "SendColdStartReport, StatFs, 1, Throwable: " + t.toString());
                        }

                        // The File API fills in only the values StatFs left at zero or below.
                        if (_freeDiskspace <= 0 || _totalDiskspace <= 0) {
                            //method 2.
                            try {
                                File mPath = new File(mAssetsDataPath);
                                if (_freeDiskspace <= 0) {
                                    _freeDiskspace = Math.round(mPath.getUsableSpace() * 1.0f / (1024 * 1024));
                                }
                                if (_totalDiskspace <= 0) {
                                    _totalDiskspace = Math.round(mPath.getTotalSpace() * 1.0f / (1024 * 1024));
                                }
                                if (_totalDiskspace <= 0){
                                    Log.w(TAG, "SendColdStartReport, StatFs, 2, can not get total disk space");
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "SendColdStartReport, StatFs, 2, Throwable: " + t.toString());
                            }
                        }
                        // Success depends only on total space being positive, so free space may
                        // still be 0. After three failures mGetInfo stays false, and the next
                        // GetDiskInfo runs the query again.
                        if (_totalDiskspace <= 0){
                            retryI += 1;
                            continue;
                        } else {
                            SDKCommonReport._diskSpaceInfo.mGetInfo = true;
                            SDKCommonReport._diskSpaceInfo.mFreeDiskspace = _freeDiskspace;
                            SDKCommonReport._diskSpaceInfo.mTotalDiskspace = _totalDiskspace;
                            break;
                        }
                    }
                    // Reached after success or after three failed tries, which releases the await
                    // below early.
                    latch.countDown();
                }
            });
            try {
                // On timeout the task returns anyway, and the callback may still update the holder
                // later.
                this.latch.await(4500, TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                Log.e(TAG, "doInBackground, Throwable: " + t.toString());
            }
            return _resultInfo;
        }
    }



    /**
     * Null until the first GetDiskInfo; afterwards the same instance is reused and updated in
     * place.
     */
    private static SDKCommonReportDiskSpaceInfo _diskSpaceInfo = null;

    /**
     * Once mGetInfo is true, no more queries are made and the stored sizes are reused.
     */
    private static void GetDiskInfo(Activity activity){
        if (_diskSpaceInfo == null){
            _diskSpaceInfo = new SDKCommonReportDiskSpaceInfo();
        }else{
            if (!_diskSpaceInfo.mGetInfo) {
                // A query runs only when the persistent data path is non-null and non-empty.
                if (DeviceEnvironment.GetPersistentDataPath() != null
                        && !DeviceEnvironment.GetPersistentDataPath().equals("")) {
                    new QueryPackageSizeTask(activity).execute(new SDKCommonReportDiskSpaceInfo[] { _diskSpaceInfo });
                }
            }
        }
    }

    /**
     * One queued report; mCurrentTime is milliseconds since app begin at enqueue time.
     */
    public static class SDKCommonReportInfo{
        public String mBasicInfo ;
        public long mCurrentTime ;
        public String mReportName ;
        public String mContent ;
    }

    /**
     * mGetInfo marks that a query produced a positive total; sizes are in MiB.
     */
    public static class SDKCommonReportDiskSpaceInfo{
        public boolean mGetInfo;
        public int mFreeDiskspace;
        public int mTotalDiskspace;

        public SDKCommonReportDiskSpaceInfo(){
            mGetInfo = false;
            mFreeDiskspace = 0;
            mTotalDiskspace = 0;
        }
    }

    /**
     * Returns true while the thread flag is set, or while either list holds records. A non-empty
     * wait list with no thread running also restarts the sender thread as a side effect.
     */
    public static boolean IsRunning(){
        if (mThreadIsRunning.get()) {
            return true;
        }

        boolean _result = true;
        mWaitSendLock.lock();
        if (mWaitSendList.size() > 0) {
            _result = true;
        } else {
            _result = false;
        }
        mWaitSendLock.unlock();
        if (_result) {
            CheckSendReportThread();
            return true;
        }

        mNewSendLock.lock();
        if (mNewSendList.size() > 0) {
            _result = true;
        } else {
            _result = false;
        }
        mNewSendLock.unlock();
        if (_result) {
            return true;
        }
        return false;
    }

    /**
     * A null reporter sends every report only through the socket queue.
     */
    public static void setLogReporter (ILogReporter reporter) {
        logReporter = reporter;
    }
}
