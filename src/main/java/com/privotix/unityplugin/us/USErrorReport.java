/*
 * Queues error records and sends them over TCP from a short-lived background thread, and only when
 * AppInfo reports a non-zero US area value. SendReport builds a pipe-separated record under
 * mWaitSendLock, appends it to mWaitSendList and starts a SendReportThread if none is running. The
 * thread repeatedly moves queued records into mNewSendList, opens one socket per record to
 * AppInfo's report address and writes a framed copy of it. The two lists are shared static state,
 * each guarded by its own lock, and the flag mThreadIsRunning ensures at most one sender is
 * started from SendReport.
 */
package com.privotix.unityplugin.us;

import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class USErrorReport {
    private final static String TAG = "USErrorReport";

    /**
     * True while a sender thread is alive; the thread clears it on exit so the next SendReport can
     * start a fresh one.
     */
    private static final AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
    /**
     * Records accepted by SendReport but not yet picked up by the sender; only touched while
     * holding mWaitSendLock.
     */
    private static final List<ErrorReportInfo> mWaitSendList = new ArrayList<ErrorReportInfo>();
    private static final ReentrantLock mWaitSendLock = new ReentrantLock();
    /**
     * Total records ever queued, shown as the denominator in the sender's "count/sum" log prefix.
     */
    private static final AtomicLong mAddCount = new AtomicLong(0);


    /**
     * Records the sender is currently working through; guarded by mNewSendLock for the whole send
     * pass.
     */
    private static final List<ErrorReportInfo> mNewSendList = new ArrayList<ErrorReportInfo>();
    private static final ReentrantLock mNewSendLock = new ReentrantLock();
    private static final AtomicLong mSendCount = new AtomicLong(0);

    private static String sBasicInfo = null;

    public static void SendReport(int error_module, int error_operation, int error_code, String json) {
        // Returns before taking the lock, so nothing is queued and no thread is started.
        if (AppInfo.getUSAreaInfo() == 0) { // us only
            return;
        }
        mWaitSendLock.lock();

        try {
            StringBuilder wrapJson = new StringBuilder();
                // First field is the app start time in wall-clock seconds, treating
                // getAppBeginTime as an elapsedRealtime reading: with now at 1,000,000 ms and
                // 200,000 ms since begin, it yields 800.
                wrapJson.append((System.currentTimeMillis() - (SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime()))/1000).append("|")
                        .append(System.currentTimeMillis()/1000).append("|")
                        .append(error_module).append("|")
                        .append(error_operation).append("|")
                        .append(error_code).append("|")
                        .append(json).append("|")
                        .append(AppInfo.getAppUUID(null));

            // Built once and cached; the lock keeps two callers from building it concurrently. The
            // last field is always 0.
            if (sBasicInfo == null) {
                StringBuilder basicInfo = new StringBuilder();
                basicInfo.append(AppInfo.getAPKVersionCode()).append("|")
                        .append(AppInfo.getClientVersion()).append("|")
                        .append(0);
                sBasicInfo = basicInfo.toString();
            }


            ErrorReportInfo errorReportInfo = new ErrorReportInfo();
            errorReportInfo.mBasicInfo = sBasicInfo;
            errorReportInfo.mReportName = "client_connectiondata_pseudonymization_us";
            errorReportInfo.mContent = wrapJson.toString();
            // Milliseconds since the app's begin time, later written as the second field of the
            // sent line.
            errorReportInfo.mCurrentTime = SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime();
            mWaitSendList.add(errorReportInfo);
            mAddCount.addAndGet(1);
            CheckSendReportThread();

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        mWaitSendLock.unlock();
    }

    /**
     * Called only with mWaitSendLock held, so two SendReport calls cannot both see the flag as
     * false and start two threads.
     */
    private static void CheckSendReportThread() {
        if (!mThreadIsRunning.get()) {
            try {
                SendReportThread sendThread = new SendReportThread();
                sendThread.setPriority(Thread.MAX_PRIORITY);
                sendThread.start();
                mThreadIsRunning.set(true);
            } catch (Throwable tr) {
                Log.e(TAG, "CheckSendReportThread, Throwable: " + tr.toString());
            }
        }
    }

    /**
     * One queued record; WrapLog joins its fields into the line that is sent.
     */
    public static class ErrorReportInfo {
        public String mBasicInfo;
        public String mReportName;
        public String mContent;
        public long mCurrentTime;
    }
    private static class SendReportThread extends Thread {
        /**
         * Produces "basicInfo|currentTime|tag|log", so the full line carries the version fields,
         * elapsed time, report name and then the seven fields built in SendReport.
         */
        protected String WrapLog(String basicInfo, long currentTime, String tag, String log) {
            StringBuilder wrapLog = new StringBuilder();
            wrapLog.append(basicInfo).append("|");
            wrapLog.append(currentTime).append("|");
            wrapLog.append(tag).append("|");
            wrapLog.append(log);
            return wrapLog.toString();
        }

        /**
         * Frames a string as 0x2, its byte length and a comma, the bytes, then ten zero bytes; for
         * "abc" that is 1 + 2 ("3,") + 3 + 10 = 16 bytes. Bytes use the platform default charset.
         */
        private byte[] WrapBuffer(String s) {
            byte[] buffer = s.getBytes();
            int bufferLength = buffer.length;
            StringBuilder wrapString = new StringBuilder();
            wrapString.append(bufferLength).append(",");
            byte[] cbuff = wrapString.toString().getBytes();
            int cbuffLength = cbuff.length;
            byte[] data = new byte[cbuffLength + bufferLength + 1 + 10]; // [0] => 0x2 marker, then "<length>," and the content, followed by 10 zero bytes
            data[0] = 0x2;
            System.arraycopy(cbuff, 0, data, 1, cbuffLength);
            System.arraycopy(buffer, 0, data, cbuffLength + 1, bufferLength);
            return data;
        }

        @Override
        public void run() {
            // Runs 31 passes, each draining the queue and then sleeping 50 ms; records arriving
            // after the last pass start a new thread as this one ends.
            for (int i = 0; i <= 30; i++) {
                try {
                    // move the waiting reports into the send list
                    mWaitSendLock.lock();
                    mNewSendLock.lock();
                    mNewSendList.addAll(mWaitSendList);
                    mNewSendLock.unlock();
                    mWaitSendList.clear();
                    mWaitSendLock.unlock();

                    // Held for the whole send loop, so the list cannot change while indices are
                    // read.
                    mNewSendLock.lock();//send
                    final int size = mNewSendList.size();
                    for (int j = 0; j < size; j++) {
                        Socket socket = null;
                        OutputStream os = null;
                        // Counts every record attempted, whether or not its send succeeds.
                        final long count = mSendCount.addAndGet(1);
                        final long sum = mAddCount.get();
                        // Up to three connection attempts per record; a constructor exception or a
                        // socket that never reports connected moves on to the next attempt.
                        int tryTimes = 3; int Ii = 0;

                        while(Ii++ < tryTimes) {
                            try {
                                // This Socket constructor connects before returning or throws, so
                                // the polling below normally finds it already connected.
                                socket = new Socket(AppInfo.getReportIP(), AppInfo.getReportPort());

                                try { socket.setReuseAddress(true); } catch (Throwable tr) {}
                                try { socket.setKeepAlive(true); } catch (Throwable tr) {}
                                try { socket.setTcpNoDelay(true); } catch (Throwable tr) {}
                                try { socket.setSoTimeout(1000); } catch (Throwable tr) {}

                                int ii = 0;
                                // Polls at most 11 times, 50 ms apart, about half a second in all.
                                while (!socket.isConnected() && ii <= 10) {
                                    try { Thread.sleep(50); } catch (Throwable tr) {}
                                    ++ii;
                                }
                                if (!socket.isConnected()) {
                                    try { socket.close(); socket = null; } catch (Throwable tr) {}
                                    continue;
                                }
                                break;
                            } catch (Throwable tr) {
                                Log.e(TAG, count + "/" + sum + ", " + "create report socket Throwable: " + tr.toString());
                                continue;
                            }
                        }
                        // Each record gets its own connection, which is closed here after the
                        // single write.
                        try {
                            if (socket == null) {
                                Log.e(TAG, count + "/" + sum + ", " + "create report socket failed");
                            } else {
                                do {
                                    try {
                                        final ErrorReportInfo errorReportInfo = mNewSendList.get(j);
                                        String reportStr = WrapLog(errorReportInfo.mBasicInfo, errorReportInfo.mCurrentTime, errorReportInfo.mReportName, errorReportInfo.mContent);

                                        if (AppInfo.isDebugMode()) {
                                            Log.d(TAG, count + "/" + sum + ", " + reportStr);
                                        }

                                        byte[] data = WrapBuffer(reportStr);
                                        os = socket.getOutputStream();
                                        os.write(data);
                                        os.flush();
                                        // Closing a socket's output stream also closes the socket,
                                        // so the later close calls find it already shut.
                                        os.close(); os = null;
                                    } catch (Throwable tr) {
                                        Log.e(TAG, count + "/" + sum + ", " + "report socket write Throwable: " + tr.toString());
                                    }
                                } while (false);
                            }
                            if (os != null) { try { os.close(); os = null; } catch (Throwable tr) {} }
                            if (socket != null) { try { socket.close(); socket = null; } catch (Throwable tr) {} }
                        } catch (Throwable tr) {
                        }
                    }
                    // Cleared whether or not each send succeeded, so a record whose send failed is
                    // not retried.
                    mNewSendList.clear();
                    mNewSendLock.unlock();

                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                } catch (Throwable tr) {
                    break;
                }
            }
            mWaitSendLock.lock();
            mThreadIsRunning.set(false);
            if (!mWaitSendList.isEmpty()) {
                CheckSendReportThread();
            }
            mWaitSendLock.unlock();
            return;
        }
    }

}
