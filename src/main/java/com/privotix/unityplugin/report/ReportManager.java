/*
 * Queues log records and ships them to a configured TCP endpoint on a background thread,
 * optionally handing each record first to a pluggable ILogReporter. Send either stops after the
 * reporter when it asks to break the old path, or queues a ReportItem in mWaitSendList and starts
 * SendReportThread if none is marked running. The thread waits until reporting is enabled and Init
 * has set an IP and nonzero port, then for 41 passes moves queued items into mNewSendList and
 * writes each over a fresh socket. All state is static and shared across threads, with one lock
 * per list.
 */
package com.privotix.unityplugin.report;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 日志上报管理类
 */
public class ReportManager {
    private final static String TAG = "MLSDK-ReportManager";
    /**
     * When set, Send hands every non-empty, unmarked record to it before queueing, and
     * StandarReport_Send uses only this sink.
     */
    public static ILogReporter logReporter;
    /**
     * Gates only debug and warning output; error logs are written regardless.
     */
    private static boolean mLoggable = false;
    private static volatile String mIP = "";
    private static volatile int mPort = 0;
    /**
     * The three custom fields are read when a record is packed, not when it is queued, and only
     * values above zero replace the per-record fields.
     */
    private static long mCustomZoneId = 0;
    private static long mCustomAccountId = 0;
    private static long mCustomLevel = 0;
    /**
     * Checked only in the sender's startup wait; while false the thread polls every 10 ms and
     * queued items stay in the wait list.
     */
    private static AtomicBoolean mReportAvailable = new AtomicBoolean(true); //顶层开关
    /**
     * Set true just before the sender starts and back to false when run exits or start fails; it
     * is the only check against starting a second sender.
     */
    private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false); //后台线程运行标志
    private static SendReportThread mSendReportThread = null; //后台线程

    /**
     * Filled by Send under mWaitSendLock and drained in one move by the sender on each pass.
     */
    private static List<ReportItem> mWaitSendList = new ArrayList<ReportItem>(); //待发送队列
    private static ReentrantLock mWaitSendLock = new ReentrantLock(); //待发送队列锁
    /**
     * Total records queued so far, printed with mSendCount in sender error logs as sent/added.
     */
    private static AtomicLong mAddCount = new AtomicLong(0); //向waitSendList添加的上报条数
    /**
     * Held under mNewSendLock for a whole send pass, so IsRunning can wait until that pass
     * finishes.
     */
    private static List<ReportItem> mNewSendList = new ArrayList<ReportItem>(); //本次需要发送的临时队列
    private static ReentrantLock mNewSendLock = new ReentrantLock(); //本次发送的临时队列锁
    private static AtomicLong mSendCount = new AtomicLong(0); //发送计数

    /**
     * Counts are kept as decimal strings and read back with Long.parseLong.
     */
    private static Map<String, String> mPrefixIndexMap = new HashMap<String, String>(); //prefix及其已有上报次数映射
    private static ReentrantLock mIndexLock = new ReentrantLock(); //prefixIndexMap锁

    /**
     * 构造函数
     */
    private ReportManager() {
    }

    /**
     * 设置是否打开日志
     */
    public static void SetLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    /**
     * 设置ip及端口
     */
    public static void Init(String ip, int port) {
        // Not validated here; the sender simply waits while the IP is empty or the port is 0, so
        // records sent before Init are held, not lost.
        mIP = ip;
        mPort = port;
        if (mLoggable) {
            Log.d(TAG, "Init, ip: " + mIP + ", port: " + mPort);
        }
    }

    /**
     * 设置区服, 账号及等级, 大于0时覆盖上报内容中的对应字段
     */
    public static void SetAccountInfo(long zoneId, long accountId, long level) {
        // Because WrapBuffer reads these at send time, they also apply to records queued before
        // this call but not yet sent.
        mCustomZoneId = zoneId;
        mCustomAccountId = accountId;
        mCustomLevel = level;
        if (mLoggable) {
            Log.d(TAG, "SetAccountInfo, zoneId: " + mCustomZoneId + ", accountId: " + mCustomAccountId + ", level: " + mCustomLevel);
        }
    }

    /**
     * 开关上报
     */
    public static void SetReportAvailable(boolean available) {
        // Has an effect only while a sender is still in its startup wait.
        mReportAvailable.set(available);
    }

    public static void setLogReporter(ILogReporter logReporter) {
        ReportManager.logReporter = logReporter;
    }

    /**
     * 添加上报
     */
    public static void Send(long zoneId, long accountId, long level, long startupTime, String prefix, String content){
        // Content containing the marker string bypasses the reporter and goes straight to the
        // queue below.
        if(logReporter != null && !TextUtils.isEmpty(content) && !content.contains("[MLSDKLogReport], ")) {
            long now = SystemClock.elapsedRealtime();
            // Elapsed time on the monotonic clock, e.g. now 5000 and startupTime 1200 give 3800;
            // the queued item keeps the raw startupTime instead.
            long interval = now - startupTime;
            logReporter.report(prefix, "{osslog_datetime}|{osslog_client_ip}|" + zoneId + "|" + accountId + "|" + level + "|" + interval + "|" + prefix + "|" + content, false);
            // When the reporter asks to break the old path, the record goes only to the reporter
            // and is never queued.
            if (logReporter.isBreakOldReport()) {
                return;
            }
        }

        mWaitSendLock.lock();
        try{
            ReportItem item = new ReportItem();
            item.mZoneId = zoneId;
            item.mAccountId = accountId;
            // A level of zero or less is replaced by the running per-prefix count, so the third
            // such record for one prefix carries level 3.
            if (level <= 0) {
                item.mLevel = QueryIndex(prefix); //默认用已上报次数填充
            }else{
                item.mLevel = level;
            }
            item.mStartupTime = startupTime;
            item.mPrefix = prefix;
            item.mContent = content;
            mWaitSendList.add(item);
            mAddCount.addAndGet(1);
        }catch(Throwable e){
            Log.e(TAG, "Send, Throwable: " + e.toString());
        }finally {
            mWaitSendLock.unlock();
        }
        // Runs after the queue lock is released, so starting the thread never holds that lock.
        CheckSendReportThread();
    }

    /**
     * 适用标准上报接口: 只带前缀与内容的消息上报
     */
    public static void StandarReport_Send(String prefix, String content){
        // Same filter as Send, but with no socket fallback: without a reporter the record is
        // dropped.
        if(logReporter == null || TextUtils.isEmpty(content) || content.contains("[MLSDKLogReport], ")) {
            return;
        }
        // Passes true for isOnlyETL, unlike Send.
        logReporter.report(prefix, content, true);
    }

    /**
     * 是否属于运行状态:
     * true-正处于上报状态|有待发送内容
     * false-不属于上报状态|无需上报的内容
     */
    public static boolean IsRunning() {
        try {
            //判定后台运行线程是否存活
            if (mThreadIsRunning.get()) {
                return true;
            }

            //判定待发送队列大小
            boolean hasWork = false;
            // Each list is checked under its own lock, one at a time.
            mWaitSendLock.lock();
            hasWork = (mWaitSendList.size() > 0);
            mWaitSendLock.unlock();
            if (hasWork) {
                // Work is left but no sender is marked running, so one is started before reporting
                // busy.
                CheckSendReportThread();
                return true;
            }

            //判定当前待发送队列大小
            mNewSendLock.lock();
            hasWork = (mNewSendList.size() > 0);
            mNewSendLock.unlock();
            if (hasWork) {
                CheckSendReportThread();
                return true;
            }
            // Always false at this point, since both lists were empty.
            return hasWork;
        } catch (Throwable e) {
            Log.e(TAG, "IsRunning, Throwable: " + e.toString());
            // Any failure is reported as idle.
            return false;
        }
    }

    //递增并返回prefix的上报次数, 出错时返回0
    private static long QueryIndex(String key) {
        // A null prefix shares the count stored under the literal key "null".
        if (key == null) {
            key = "null";
        }

        long index = 0;
        mIndexLock.lock();
        try {
            String value = mPrefixIndexMap.get(key);
            // Example: the first query for prefix "login" stores "1" and returns 1; the next
            // parses "1", stores "2" and returns 2.
            if (value == null || value.isEmpty()) {
                mPrefixIndexMap.put(key, "1");
                index = 1;
            } else {
                index = Long.parseLong(value);
                index += 1;
                mPrefixIndexMap.put(key, "" + index);
            }
        } catch (Throwable e) {
            Log.e(TAG, "QueryIndex, Throwable: " + e.toString());
        } finally {
            mIndexLock.unlock();
        }
        return index;
    }

    //检测并启动后台运行线程
    private static void CheckSendReportThread() {
        // The flag is claimed before the thread starts and cleared if start fails, so the next
        // Send or IsRunning tries again.
        if (mThreadIsRunning.compareAndSet(false, true)) {
            try {
                mSendReportThread = new SendReportThread();
                // NORM_PRIORITY + 4 is 9, one below MAX_PRIORITY.
                mSendReportThread.setPriority(Thread.NORM_PRIORITY + 4);
                mSendReportThread.start();
            } catch (Throwable e) {
                mThreadIsRunning.set(false);
                Log.e(TAG, "CheckSendReportThread, Throwable: " + e.toString());
            }
        }
    }

    //单条日志
    private static class ReportItem {
        /**
         * Values as given to Send, except mLevel may be a per-prefix count; mStartupTime is the
         * raw start time, not an interval.
         */
        public long mZoneId = 0;
        public long mAccountId = 0;
        public long mLevel = 0;
        public long mStartupTime = 0;
        public String mPrefix = "";
        public String mContent = "";
    }

    //后台运行线程
    private static class SendReportThread extends Thread {

        /**
         * 打包: 起始字节2, 内容长度加逗号, 内容, 末尾补10个0字节
         */
        private byte[] WrapBuffer(ReportItem item) {
            // Returns null when the item, prefix or content is missing; the caller logs that and
            // moves on without writing.
            try {
                if (item == null) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, item is null");
                    return null;
                }
                if (item.mPrefix == null || item.mPrefix.isEmpty()) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, prefix is null or empty");
                    return null;
                }
                if (item.mContent == null || item.mContent.isEmpty()) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, content is null or empty");
                    return null;
                }
                // Builds zone|account|level|startupTime|prefix|content, taking each of the first
                // three from the SetAccountInfo override when that is above zero.
                String item_content = "";
                if (mCustomZoneId > 0) {
                    item_content += mCustomZoneId;
                } else {
                    item_content += item.mZoneId;
                }
                item_content += "|";

                if (mCustomAccountId > 0) {
                    item_content += mCustomAccountId;
                } else {
                    item_content += item.mAccountId;
                }
                item_content += "|";
                
                if (mCustomLevel > 0) {
                    item_content += mCustomLevel;
                } else {
                    item_content += item.mLevel;
                }
                item_content += "|";

                item_content += item.mStartupTime;
                item_content += "|";

                item_content += item.mPrefix;
                item_content += "|";

                // Escaping carriage returns and newlines keeps raw line breaks out of the sent
                // text.
                item_content += item.mContent.replace("\r", "\\r").replace("\n", "\\n"); //换行符转义传输
                if (mLoggable) {
                    Log.d(TAG, item_content);
                }

                //字符串转byte[]
                byte[] one = item_content.getBytes();
                int oneSize = one.length;
                byte[] tmpArray = (oneSize + ",").getBytes();
                int tmpARraySize = tmpArray.length;

                // Layout is byte 2, the decimal byte length and a comma, the text, then 10 zero
                // bytes left from allocation; a 15-byte text gives a 3-byte header "15," and a
                // 29-byte buffer.
                byte[] buff = new byte[1 + oneSize + tmpARraySize + 10];
                buff[0] = 2;
                System.arraycopy(tmpArray, 0, buff, 1, tmpARraySize);
                System.arraycopy(one, 0, buff, 1 + tmpARraySize, oneSize);
                return buff;
            } catch (Throwable e) {
                Log.e(TAG, "SendReportThread, WrapBuffer, Throwable: " + e.toString());
            }
            return null;
        }

        /**
         * Runs once per start: waits for configuration, sends for 41 passes, then clears
         * mThreadIsRunning and ends.
         */
        @Override
        public void run() {

            //预检测ip及Port
            try {
                // Polls every 10 ms with no time limit until reporting is enabled and an IP and
                // nonzero port are set; queued items pile up meanwhile.
                while (true) {
                    if (mReportAvailable.get() == false) {
                        if (mLoggable) {
                            Log.w(TAG, "SendReportThread, run, not available...");
                        }
                        try {
                            sleep(10);
                        } catch (Throwable e) {
                        }
                    } else if (mIP == null || mIP.isEmpty() || mPort == 0) {
                        if (mLoggable) {
                            Log.w(TAG, "SendReportThread, run, ip or port is empty...");
                        }
                        try {
                            sleep(10);
                        } catch (Throwable e) {
                        }
                    } else {
                        break;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "SendReportThread, run, Throwable: " + e.toString());
            }

            // 循环上报日志
            for (int ii = 0; ii <= 40; ++ii) {
                try {
                    //read from news list
                    mWaitSendLock.lock();
                    mNewSendLock.lock();
                    mNewSendList.addAll(mWaitSendList);
                    mNewSendLock.unlock();
                    mWaitSendList.clear();
                    mWaitSendLock.unlock();

                    //send news list
                    mNewSendLock.lock();
                    for (int idx = 0; idx < mNewSendList.size(); ++idx) {
                        //计数
                        long sendTimes = mSendCount.addAndGet(1);
                        long addCount = mAddCount.get();

                        //创建socket, 最多尝试3次
                        Socket socket = null;
                        boolean socketError = false;
                        // Up to three attempts per record; a thrown connect and a socket that
                        // never reports connected each use one attempt.
                        for (int jj = 3; jj > 0; --jj) {
                            try {
                                socket = new Socket(mIP, mPort);
                            } catch (Throwable e) {
                                socket = null;
                                //首次错误打印, 后面错误不打印
                                if (socketError == false) {
                                    socketError = true;
                                    Log.e(TAG, "SendReportThread, run: " + sendTimes + "/" + addCount + ", create report socket Throwable: " + e.toString());
                                }
                                continue;
                            }

                            //socket属性
                            try {
                                socket.setReuseAddress(true);
                            } catch (Throwable e) {
                            }
                            try {
                                socket.setKeepAlive(true);
                            } catch (Throwable e) {
                            }
                            try {
                                socket.setTcpNoDelay(true);
                            } catch (Throwable e) {
                            }
                            try {
                                socket.setSoTimeout(1000);
                            } catch (Throwable e) {
                            }

                            //连通检测
                            int connetcedIndex = 0;
                            boolean connected = false;
                            try {
                                // Waits at most 11 rounds of 50 ms, about 550 ms, for the socket
                                // to report connected.
                                while (socket.isConnected() == false && connetcedIndex <= 10) {
                                    try {
                                        sleep(50);
                                    } catch (Throwable e) {
                                    }
                                    connetcedIndex += 1;
                                }
                                connected = socket.isConnected();
                            } catch (Throwable e) {
                                socket = null;
                                //首次错误打印, 后面错误不打印
                                if (socketError == false) {
                                    socketError = true;
                                    Log.e(TAG, "SendReportThread, run: " + sendTimes + "/" + addCount + ", create report socket Throwable: " + e.toString());
                                }
                                continue;
                            }

                            //socket是否已经联通
                            if (connected == true) {
                                break;
                            } else {
                                try {
                                    socket.close();
                                } catch (Throwable e) {
                                }
                                socket = null;
                                continue;
                            }
                        }
                        // After three failed attempts this record is skipped and later discarded
                        // with the rest of the batch.
                        if (socket == null) {
                            if (socketError == false) {
                                socketError = true;
                                Log.e(TAG, "SendReportThread, run: " + sendTimes + "/" + addCount + ", create report socket failed");
                            }
                            continue;
                        }
                        OutputStream os = null;
                        try {
                            //生成发送的buffer
                            byte[] buff = WrapBuffer(mNewSendList.get(idx));
                            if (buff == null) {
                                Log.e(TAG, "SendReportThread, run: " + sendTimes + "/" + addCount + ", buffer is null");
                            } else {
                                //发送
                                os = socket.getOutputStream();
                                os.write(buff);
                                os.flush();
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "SendReportThread, run: " + sendTimes + "/" + addCount + ", report socket write Throwable: " + e.toString());
                        }
                        try {
                            if (os != null) {
                                // Closing a socket's output stream also closes the socket, so the
                                // isClosed check below then skips a second close.
                                os.close();
                                os = null;
                            }
                        } catch (Throwable e) {
                        }
                        try {
                            if (socket != null && socket.isClosed() == false) {
                                socket.close();
                                socket = null;
                            }
                        } catch (Throwable e) {
                        }
                    }
                    // Every record in the batch, written or not, is dropped here.
                    mNewSendList.clear();
                    mNewSendLock.unlock();
                    try {
                        sleep(50);
                    } catch (Throwable e) {
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "SendReportThread, run, Throwable: " + e.toString());
                    // An unexpected failure ends the send loop early; the running flag is still
                    // cleared below.
                    break;
                }
            }
            // From here a later Send or IsRunning call can start a new sender. A record queued
            // after the last pass starts one at once.
            mWaitSendLock.lock();
            mThreadIsRunning.set(false);
            if (!mWaitSendList.isEmpty()) {
                CheckSendReportThread();
            }
            mWaitSendLock.unlock();
        }
    }
}
