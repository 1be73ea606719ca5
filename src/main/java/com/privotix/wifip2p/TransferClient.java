/*
 * Runs an Android bound service that pushes files to a receiver over TCP. onBind reads the
 * connection and path settings from the intent, then starts a scan thread that reads a list file
 * line by line. Each line is either an all-digit module ID or a file name. Readable files are
 * grouped into batches, and each batch is submitted to a fixed thread pool as a task that opens
 * its own socket. Every task, whether it succeeds or fails, increments deltaCount and runs a
 * finish check. Once the scan has set checkComplete and deltaCount reaches totalCount, exactly one
 * task sends a "p2pfinish" message, guarded by finishReported. Progress, state and log events go
 * to a listener that clients register through the AIDL binder.
 */
package com.privotix.wifip2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evnoza.tools.BXFileUtils;
import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.Utile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class TransferClient extends Service {
    /**
     * Prefix for every listed file name, joined by plain concatenation, so it must end with a
     * separator unless the names start with one.
     */
    public static String persistentDataPath;
    public ExecutorService sendFileThread;
    public ArrayList<String> fileList = new ArrayList<>();
    private static final String TAG = "P2PTransferClient";
    /**
     * 1048576 bytes; used both for the 40 MB batch limit and for the MB and MB/s figures.
     */
    private final int kMBUnit = 1024 * 1024;
    private String zipPath;
    private String localIP;
    String remoteIP;
    /**
     * Highest port in the range that connections rotate through; it can be replaced by the
     * "receiverPort" extra.
     */
    private int port = 16876;
    private int threadCount;
    private int cacheSize;
    /**
     * Set by the scan thread only after every task has been submitted; until then CheckFinish
     * never reports, even if all running tasks are done.
     */
    private volatile boolean checkComplete = false;
    /**
     * Count of finished tasks, successful or not, compared against totalCount.
     */
    private AtomicInteger deltaCount = new AtomicInteger(0);
    /**
     * Lets only the first CheckFinish that sees the end condition send the finish message.
     */
    private final AtomicBoolean finishReported = new AtomicBoolean(false);
    /**
     * Start index in fileList of the next batch; each batch covers fileList[file_idx, end).
     */
    private static int file_idx = 0;
    /**
     * Number of tasks submitted, which is the target for deltaCount.
     */
    private int totalCount = 0;
    private long lastTime = 0;
    private long now = 0;
    private long deltaBytes = 0;
    private long totalBytes = 0;
    private long transBytes = 0;
    private OnStateChangeListener onStateChangeListener;
    private long startTime = 0;
    private int zip_cnt = 0;
    String regex = "\\.[^.]+$";
    Pattern pattern = Pattern.compile(regex);


    private String transferFileSuffix = ".pdl";
    private InetSocketAddress mAddress = null;
    /**
     * With a 500 ms wait per failed connect, this allows 20 attempts before TransferError.
     */
    private int sendTimeout = 10000;

    /**
     * The current batch's "path:size:" entries, sent as the batch header.
     */
    StringBuilder filesInfo;
    /**
     * Bytes in the current batch; it is reset to zero after each batch is submitted.
     */
    int totalLength = 0;
    private int bufferSize = 0;
    /**
     * A line that is only digits is a module ID, not a file name.
     */
    private String match = "\\d+";
    private String lastModuleId = "";
    /**
     * Completed module IDs for the current batch, each followed by ";".
     */
    private StringBuilder moduleIDs = new StringBuilder(1000);
    private AtomicInteger diffPort = new AtomicInteger(0);
    /**
     * Consecutive failed batch tasks; a successful batch resets it to 0.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // Failures here are ignored so that binding still continues.
            AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
        } catch (Throwable e) {
        }

        try {
            if (intent != null) {
                remoteIP = intent.getStringExtra("receiverIP");
                port = intent.getIntExtra("receiverPort", 16876);
                localIP = intent.getStringExtra("senderIP");
                // On a first bind no listener can be registered yet, because the binder is only
                // returned at the end, so this log is dropped.
                onLogReport("onBind:  " + remoteIP);
                persistentDataPath = intent.getStringExtra("persistentDataPath");
                threadCount = intent.getIntExtra("threadCount", 2);
                zipPath = intent.getStringExtra("zipPath");
                totalBytes = intent.getLongExtra("totalBytes", 0);
                transferFileSuffix = intent.getStringExtra("transferFileSuffix");
                cacheSize = intent.getIntExtra("cacheSize", 1024 * 1024 * 4);
                bufferSize = intent.getIntExtra("bufferSize", 1024 * 1024 * 16);
                // Raises the send buffer to at least 8 MB: 4 MB becomes 8 MB, while the 16 MB
                // default is kept.
                if (bufferSize <= 1024 * 1024 * 8) {
                    bufferSize = 1024 * 1024 * 8;
                }
            }


            filesInfo = new StringBuilder(60100);
            // threadCount workers run batch tasks in parallel; it is also the number of ports they
            // rotate over.
            sendFileThread = Executors.newFixedThreadPool(threadCount, new HighPriorityThreadFactory(Thread.MAX_PRIORITY));
            Thread scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The list file name is appended straight to zipPath, so zipPath must end with
                    // a separator.
                    File file = new File(zipPath + "diffP2PfileList.txt");
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                        String thisLine;
                        while ((thisLine = bufferedReader.readLine()) != null) {
                            if (TextUtils.isEmpty(thisLine)) continue;
                            getFilePath(thisLine);
                        }
                        // Sends the files left after the last batch that hit a threshold, together
                        // with the still-pending lastModuleId.
                        if (file_idx < fileList.size()) {
                            moduleIDs.append(lastModuleId).append(";");
                            ++totalCount;
                            sendFileThread.execute(sendMergeFile(file_idx, fileList.size(), filesInfo.toString(), moduleIDs.toString()));
                            moduleIDs.setLength(0);
                            file_idx = fileList.size();

                        }

                        // If no batch was submitted, sends diffP2PfileListT.txt on its own so the
                        // run still ends with a finish check; if that file is missing, the task
                        // only counts itself.
                        if (totalCount == 0) {
                            ++totalCount;
                            sendFileThread.execute(sendFile(new File(zipPath + "diffP2PfileListT.txt")));
                        }

                        // totalCount is final from here on, so finish checks can now succeed.
                        checkComplete = true;
                        // Workers that finished before the flag was set could not report, so a
                        // missing-file task runs the finish check in their place.
                        if (deltaCount.get() >= totalCount) {
                            // A File whose exists() returns false makes sendFile count one task
                            // and run CheckFinish without connecting. This pushes deltaCount past
                            // totalCount, which is why sendFile's check uses >=.
                            sendFileThread.execute(sendFile(new File(zipPath) {
                                @Override
                                public boolean exists() {
                                    return false;
                                }
                            }));
                        }
                    } catch (Throwable e) {
                        // Any read failure, including a missing list file, is reported here; tasks
                        // already submitted keep running.
                        onStateChange(P2PTransferStatus.StartClientFailed, "Read fileList Failed " + e);
                    }


                }
            });
            scanThread.setPriority(8);
            scanThread.start();
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onBind ,error" + t.toString());
            }
        }
        // The binder is returned even if setup threw, so a client can still register a callback.
        return binder;

    }


    private void getFilePath(String fileName) {
        try {
            // A new module ID closes the previous one: the lines "12", "a.bin", "34" leave
            // moduleIDs as "12;" and lastModuleId as "34".
            if (fileName.matches(match)) {
                if (!TextUtils.isEmpty(lastModuleId)) {
                    moduleIDs.append(lastModuleId).append(";");
                }
                this.lastModuleId = fileName;
                return;
            }

            File f = new File(persistentDataPath + fileName.trim());
            // Skipped files are never added to fileList, so batch indexes stay aligned with
            // filesInfo.
            if (!f.exists() || !f.canRead()) {
                onLogReport(" file cant read name :" + f.getName() + f.exists() + f.canRead());
                return;
            }
            long length = f.length();
            fileList.add(fileName.trim());
            int fileListLength = fileList.size();
            totalLength += length;
            // Stores the path relative to persistentDataPath by removing that prefix from the
            // absolute path.
            String path = f.getAbsolutePath().replace(persistentDataPath, "");
            filesInfo.append(path).append(":").append(f.length()).append(":");
            // Submits a batch above 41943040 bytes, for example after three 15 MB files, or when
            // the header text passes 61000 characters, which keeps ASCII headers under writeUTF's
            // 65535-byte limit.
            if (totalLength > kMBUnit * 40 || filesInfo.length() + moduleIDs.length() > 61000) {
                ++totalCount;
                totalLength = 0;
                sendFileThread.execute(sendMergeFile(file_idx, fileListLength, filesInfo.toString(), moduleIDs.toString()));
                file_idx = fileListLength;
                filesInfo.setLength(0);
                moduleIDs.setLength(0);
                filesInfo = new StringBuilder(60100);
                moduleIDs = new StringBuilder(1000);
            }
        } catch (Throwable t) {
            // A bad line is logged and the scan goes on with the next line.
            Utile.LogWarn("getFilePath error ," + "fileName:  " + fileName + t);
        }

    }


    /**
     * Builds a task that sends one whole file, preceded by its name, on its own connection.
     */
    private Runnable sendFile(final File file) {
        return new Runnable() {

            // Each task owns its socket and its retry count, so retries in one task do not affect
            // another.
            private Socket socket = null;
            private int connectTries = 0;


            public void CheckFinish() {
                if (checkComplete && deltaCount.get() >= totalCount && finishReported.compareAndSet(false, true)) {
                    double cost = (System.currentTimeMillis() - startTime) / 1000.0;
                    try {
                        // The finish message is sent on a new connection of its own.
                        if (createConnection()) {
                            DataOutputStream ps = new DataOutputStream(socket.getOutputStream());
                            // The message has the form "p2pfinish<seconds>;<MB/s>". totalBytes /
                            // kMBUnit is integer division: 104857600 bytes over 20.0 s gives
                            // "p2pfinish20.00;5.00".
                            ps.writeUTF(String.format("p2pfinish%.2f;%.2f", cost, (totalBytes / kMBUnit) / cost));
                            fileList.clear();

                            ps.flush();
                            ps.close();
                            socket.close();
                            onStateChange(P2PTransferStatus.TransferSuccess, "");

                        }
                    } catch (Throwable ex) {
                        onStateChange(P2PTransferStatus.TransferError, ex.toString());
                    }
                }

            }

            private boolean createConnection() {
                try {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    try {
                        socket.setTrafficClass(0x8);
                    } catch (Throwable ignored) {

                    }
                    // Orders the priorities as bandwidth first, then latency, then connection
                    // time.
                    socket.setPerformancePreferences(0, 1, 2);
                    socket.setSendBufferSize(bufferSize);
                    // Spreads connections over threadCount ports counting down from port: "%"
                    // binds before "-", so with port 16876 and threadCount 2 the calls alternate
                    // 16876, 16875, 16876, and so on.
                    int newPort = port - diffPort.getAndAdd(1) % threadCount;
                    // Each attempt may wait up to 15 s before it fails.
                    socket.connect(new InetSocketAddress(remoteIP, newPort), 15000);

                } catch (Exception ex) {
                    try {
                        Thread.sleep(500);
                    } catch (Throwable ignored) {
                    }
                    // Retries, by calling itself, until a connect succeeds; only Exception
                    // failures wait 500 ms first, and after sendTimeout ms of them the transfer
                    // fails.
                    if (++connectTries * 500 >= sendTimeout) {
                        onStateChange(P2PTransferStatus.TransferError, ex.toString());
                        return false;
                    }
                    return socket == null || !socket.isConnected() ? createConnection() : true;
                } catch (Throwable ex) {
                    // Errors that are not Exceptions retry at once, with no wait and no count
                    // toward sendTimeout.
                    return socket == null || !socket.isConnected() ? createConnection() : true;
                }
                // After a connect that did not throw, the socket is connected, so this returns
                // true.
                return socket == null || !socket.isConnected() ? createConnection() : true;
            }

            @Override
            public void run() {
                // A missing file still counts as a finished task, so the finish condition can be
                // met.
                if (!file.exists()) {
                    deltaCount.getAndIncrement();
                    CheckFinish();

                    return;
                }
                if (createConnection()) {
                    DataInputStream dis = null;
                    try {
                        // The first task to start fixes the start time used for the cost in the
                        // finish message.
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                            lastTime = startTime;
                        }

                        dis = new DataInputStream(
                                new BufferedInputStream(new FileInputStream(file)));


                        DataOutputStream ps = new DataOutputStream(
                                socket.getOutputStream());

                        // Sends only the file's base name; the receiver sees the end of the data
                        // when the connection closes.
                        ps.writeUTF(file.getName());
                        ps.flush();
                        byte[] bytes = new byte[cacheSize];
                        int length;
                        while ((length = dis.read(bytes)) != -1) {
                            ps.write(bytes, 0, length);
                            deltaBytes += length;
                            transBytes += length;
                            onProgress();
                        }
                        ps.flush();
                        dis.close();
                        ps.close();
                        socket.close();

                    } catch (Throwable ex) {
                        // A failed send is only logged; the finally block still counts the task.
                        onLogReport("send err :" + ex.toString());
                        BXFileUtils.close(dis);
                        BXFileUtils.close(socket);
                    } finally {
                        deltaCount.getAndIncrement();
                        CheckFinish();
                    }
                }
            }
        };

    }

    /**
     * Sends fileList[fromidx, toidx) on one connection after a header that lists module IDs and
     * the files' paths and sizes.
     */
    private Runnable sendMergeFile(final int fromidx, final int toidx, final String filesInfo, final String moduleIDs) {

        return new Runnable() {

            private Socket socket = null;
            private int connectTries = 0;

            public void CheckFinish() {
                // Uses ==, so it misses the extra count added by the missing-file task; that
                // task's own >= check reports the finish instead.
                if (checkComplete && deltaCount.get() == totalCount && finishReported.compareAndSet(false, true)) {
                    double cost = (System.currentTimeMillis() - startTime) / 1000.0;
                    try {
                        if (createConnection()) {
                            DataOutputStream ps = new DataOutputStream(socket.getOutputStream());
                            ps.writeUTF(String.format("p2pfinish%.2f;%.2f", cost, (totalBytes / kMBUnit) / cost));
                            ps.flush();
                            ps.close();
                            socket.close();
                            onStateChange(P2PTransferStatus.TransferSuccess, "");
                        }
                    } catch (Throwable ex) {
                        onStateChange(P2PTransferStatus.TransferError, ex.toString());
                    }
                }

            }

            private boolean createConnection() {

                try {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    try {
                        socket.setTrafficClass(0x8);
                    } catch (Throwable ignored) {
                    }

                    socket.setPerformancePreferences(0, 1, 2);
                    socket.setSendBufferSize(bufferSize);
                    int newPort = port - diffPort.getAndAdd(1) % threadCount;
                    socket.connect(new InetSocketAddress(remoteIP, newPort), 15000);

                } catch (Exception ex) {
                    try {
                        Thread.sleep(500);
                        onLogReport("createConnection err :" + ex + " remoteIP :" + remoteIP);
                    } catch (Throwable ignored) {
                    }
                    if (++connectTries * 500 >= sendTimeout) {
                        onStateChange(P2PTransferStatus.TransferError, ex.toString());
                        return false;
                    }
                    return socket == null || !socket.isConnected() ? createConnection() : true;
                } catch (Throwable ex) {
                    return socket == null || !socket.isConnected() ? createConnection() : true;
                }
                return socket == null || !socket.isConnected() ? createConnection() : true;

            }


            @Override
            public void run() {
                if (createConnection()) {
                    DataInputStream dis = null;
                    try {
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                            lastTime = startTime;
                        }

                        DataOutputStream ps = new DataOutputStream(
                                socket.getOutputStream());

                        // The header looks like "12;###:###a.bin:100:b.bin:200:". The files' bytes
                        // follow back to back with no separators, so the sizes in the header are
                        // the only boundaries.
                        ps.writeUTF(moduleIDs + "###:###" + filesInfo);
                        ps.flush();
                        for (int i = fromidx; i < toidx; ++i) {

                            String name = fileList.get(i);
                            File file = new File(persistentDataPath + name);
                            dis = new DataInputStream(
                                    new BufferedInputStream(new FileInputStream(file)));
                            byte[] bytes = new byte[cacheSize];
                            int length;
                            while ((length = dis.read(bytes)) != -1) {
                                ps.write(bytes, 0, length);
                                // Locking the service serializes counter updates and progress
                                // callbacks across the pool threads.
                                synchronized (TransferClient.this) {
                                    deltaBytes += length;
                                    transBytes += length;
                                    onProgress();
                                }
                            }
                            dis.close();
                        }


                        ps.flush();
                        ps.close();
                        socket.close();
                        errorCount.set(0);

                    } catch (Throwable ex) {
                        onLogReport("send err :" + ex.toString());
                        BXFileUtils.close(dis);
                        BXFileUtils.close(socket);
                        // With threadCount 2, two failed batches in a row end the transfer; any
                        // message containing "reset" ends it at once.
                        if (errorCount.incrementAndGet() >= threadCount || ex.toString().toLowerCase().contains("reset")) {
                            onStateChange(P2PTransferStatus.TransferError, "");
                        }


                    } finally {
                        deltaCount.getAndIncrement();
                        CheckFinish();
                    }
                }

            }
        };
    }


    /**
     * Listener failures, such as RemoteException, are logged and never reach the transfer threads.
     */
    private void onStateChange(P2PTransferStatus state, String status) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onStateChange(state.getValue(), status);
            } catch (Throwable t) {
                Utile.LogWarn(TAG + "onStateChange :" + t.toString());
            }
        }
    }

    private void onProgress() {
        now = System.currentTimeMillis();
        // Throttles progress reports to at most one every 1500 ms; bytes sent in between
        // accumulate in deltaBytes.
        if (now - lastTime < 1500) return;
        // Speed is in MB/s. For example, 3145728 bytes over 1500 ms gives 3 / 1.5 = 2.0.
        double speed = ((double) deltaBytes / kMBUnit) / ((now - lastTime) / 1000.0);
        lastTime = now;
        deltaBytes = 0;
        if (onStateChangeListener != null) {
            try {
                // Reports cumulative bytes sent against the totalBytes supplied by the intent.
                onStateChangeListener.onProgress(transBytes, totalBytes, speed);
            } catch (Throwable t) {
                Utile.LogWarn(TAG + "onProcess :" + t.toString());
            }
        }
    }

    /**
     * Logs are dropped while no listener is registered.
     */
    private void onLogReport(String log) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onLogReport(log);
            } catch (Throwable t) {
                Utile.LogWarn(TAG + "onLogReport :" + t);
            }
        }
    }

    /**
     * Binding port 0 makes the OS pick a free port; its number is returned after the socket
     * closes, and 43264 is returned if binding fails.
     */
    public int GetPortAndFree() throws Throwable {
        try {
            try (ServerSocket serverSocket = new ServerSocket(0)) {
                int Port = serverSocket.getLocalPort();
                return Port;

            }
        } catch (Throwable e) {
            return 43264;
        }
    }


    private final IP2PAidlInterface.Stub binder = new IP2PAidlInterface.Stub() {


        @Override
        public void registerCallback(OnStateChangeListener onStateChangeListener) throws RemoteException {
            // Replaces any earlier listener, so only one client receives callbacks.
            TransferClient.this.onStateChangeListener = onStateChangeListener;
        }

    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        fileList.clear();
        try {
            // Ends the whole process, which also stops any pool threads still sending.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable ignored) {
        }
    }
}
