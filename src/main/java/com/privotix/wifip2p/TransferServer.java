/*
 * Runs as a bound Android service that receives files over several TCP ports at once and reports
 * state, progress and logs to one listener registered through the binder. onBind reads settings
 * from the intent, then startListener creates two thread pools on a separate thread and
 * bindToServerPort opens one server socket per listening thread, each with its own accept loop.
 * getFile handles one connection: a readUTF header followed by raw bytes until the sender closes,
 * written under savePath. Headers ending in ':' describe a merged batch that splitFile later
 * breaks apart with ZipUtils on the two-thread pool. A "p2pfinish" header waits on the shared
 * counters for open connections and pending splits, then sets isFinished, which stops the accept
 * loops and any split not yet started.
 */
package com.privotix.wifip2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.Utile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferServer extends Service {
    private static final String TAG = "P2PTransferServer";
    /**
     * Socket i binds port - i, so with 16876 and threadCount 2 the loops listen on 16876 and
     * 16875; onBind may override it.
     */
    private int port = 16876;
    private ExecutorService serverService;
    private ExecutorService executorService;
    private ServerSocket[] serverSockets;


    private final int kMBUnit = 1024 * 1024;

    private OnStateChangeListener onStateChangeListener;

    /**
     * Prefix for each saved file; names are appended to it directly, with no separator added.
     */
    private String savePath = "";

    /**
     * Static, and passed to ZipUtils as the folder that split parts are first written to.
     */
    public static String persistentDataPath;

    private long lastTime = 0;
    private long deltaBytes = 0;
    /**
     * Bytes received on all ports since the first connection, updated under the instance lock and
     * compared with free disk space in onProgress.
     */
    private long transBytes = 0;
    private long totalBytes = 0;

    /**
     * Picks ZipUtils.SplitFile_MmapNew when true, SplitFile_Mmap otherwise.
     */
    private boolean useNewOpt = false;
    /**
     * Splits queued or running: raised in getFile before a split is queued and lowered in
     * splitFile after it ends, so a finish waits for them.
     */
    private AtomicInteger unzipingMutex = new AtomicInteger(0);

    /**
     * Merge files opened so far; the value before each increment becomes that merge file's name
     * suffix.
     */
    private AtomicInteger totalZipCount = new AtomicInteger(0);
    /**
     * Raised in getFile's finally for each connection read, whatever its kind or outcome, the
     * finish connection included.
     */
    private AtomicInteger totalZipCountRecv = new AtomicInteger(0);
    // connections accepted and not yet read through, the finish's own included
    private final AtomicInteger receiving = new AtomicInteger(0);

    private long startTime = 0;
    private Thread transferThread = null;

    private int threadCount;

    /**
     * Set by a finish, by onDestroy or by a failure in getFile's cleanup; the accept loops break
     * and splitFile returns on seeing it.
     */
    private boolean isFinished = false;
    private int cacheSize = 512 * 1024;

    /**
     * Socket receive buffer size; onBind raises any value up to 8 MB to 8 MB.
     */
    private int bufferSize = 2 * 1024 * 1024;

    /**
     * Empty until the first connection has been read; from then on connections from any other
     * address are closed unread.
     */
    private String remoteIP = "";

    private String localIP = "";

    private int tryBindTimes = 0;

    /**
     * Snapshot taken in onBind; onProgress compares it with received megabytes plus 350.
     */
    private long freedisk = 0;

    private final IP2PAidlInterface.Stub binder;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Opens threadCount server sockets and gives each an accept loop on serverService; a port that
     * fails to bind is logged and skipped, and StartServerSuccess is reported once, after all
     * ports were tried, if at least one loop started.
     */
    private void bindToServerPort() {
        boolean isOK = false;
        serverSockets = new ServerSocket[threadCount];
        for (int i = 0; i < threadCount; i++) {
            try {
                final ServerSocket serverSocket = new ServerSocket(port - i);
                // Ranks bandwidth highest, latency next and connection time lowest.
                serverSocket.setPerformancePreferences(0, 1, 2);
                // Lets accept return every 28 seconds so the loop re-checks isFinished.
                serverSocket.setSoTimeout(28 * 1000);
                serverSockets[i] = serverSocket;
                serverService.execute(new Runnable() {
                    @Override
                    public void run() {
                        long preTransBytes = 0;
                        while (true) {
                            try {
                                if (isFinished) break;
                                // Snapshot of bytes received on all ports; if it changes before
                                // accept times out, the timeout is skipped silently in the catch
                                // below.
                                preTransBytes = transBytes;
                                Socket socket = serverSocket.accept();
                                socket.setReceiveBufferSize(bufferSize);
                                if (!TextUtils.isEmpty(remoteIP) && !socket.getInetAddress().getHostAddress().equals(remoteIP)) {
                                    socket.close();
                                    continue;
                                }
                                // Counted while getFile reads, so a finish sees how many
                                // connections are still open, its own included.
                                receiving.incrementAndGet();
                                getFile(socket);
                                receiving.decrementAndGet();
                                // Set only after a full read, so connections accepted before the
                                // first read completes are not filtered.
                                remoteIP = socket.getInetAddress().getHostAddress();
                            } catch (Throwable e) {
                                // A timeout's text contains "TimeoutException"; with no bytes
                                // moved it falls through and is reported as TransferError, after
                                // which the loop keeps accepting.
                                if (preTransBytes != transBytes && e.toString().contains("TimeoutException")) continue;
                                if (isFinished) break;
                                if (e.toString().contains("Socket closed")) continue;
                                onStateChange(P2PTransferStatus.TransferError, e.toString() + " getLocalPort: " + serverSocket.getLocalPort());
                            }
                        }
                    }
                });
                isOK = true;
            } catch (Throwable err) {
                onLogReport("bindToServerPort err : " + err);
            }
        }
        onStateChange(isOK ? P2PTransferStatus.StartServerSuccess : P2PTransferStatus.StartServerFailed, "");
    }


    /**
     * The binder's only call stores the caller's listener, replacing any earlier one; reports are
     * dropped until it is called.
     */
    public TransferServer() {

        binder = new IP2PAidlInterface.Stub() {
            @Override
            public void registerCallback(OnStateChangeListener listener) throws RemoteException {
                TransferServer.this.onStateChangeListener = listener;
            }
        };

    }

    @Override
    public IBinder onBind(Intent i) {
        try {
            com.privotix.unityplugin.AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
        } catch (Throwable err) {
        }
        try {
            if (i != null) {
                // Each extra falls back to its default here; with a null intent the field initial
                // values stay instead, for example a 2 MB bufferSize.
                threadCount = i.getIntExtra("threadCount", 2);
                savePath = i.getStringExtra("savePath");
                persistentDataPath = i.getStringExtra("persistentDataPath");
                port = i.getIntExtra("port", 16876);
                totalBytes = i.getLongExtra("totalBytes", 0);
                cacheSize = i.getIntExtra("cacheSize", 512 * 1024);
                bufferSize = i.getIntExtra("bufferSize", 16 * 1024 * 1024);
                useNewOpt = i.getBooleanExtra("useNewOpt", false);
                if (bufferSize <= 8 * 1024 * 1024) {
                    bufferSize = 8 * 1024 * 1024;
                }
                localIP = i.getStringExtra("receiverIP");
                isFinished = false;
                freedisk = AndroidUtile.GetFreeDiskSpace();
                // Removes the list that SplitFile_MmapNew appends to, so each bind starts a new
                // list.
                File mergelistFile = new File(String.format("%s%s", savePath, "P2PSavefileList.txt"));
                if (mergelistFile.exists()) {
                    mergelistFile.delete();
                }


            }
            onLogReport("onBind:  服务端开始了" + savePath + "cacheSize :" + cacheSize + "threadCount :" + threadCount);
            startListener();
        } catch (Throwable err) {

        }
        return binder;
    }

    /**
     * Pool creation and port binding run on their own thread so onBind returns at once;
     * serverService has one thread per accept loop and executorService runs at most two splits at
     * a time.
     */
    private void startListener() {
        transferThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executorService = Executors.newFixedThreadPool(2, new HighPriorityThreadFactory(9));
                    serverService = Executors.newFixedThreadPool(threadCount, new HighPriorityThreadFactory(10));
                    bindToServerPort();
                } catch (Throwable err) {

                }
            }
        });
        transferThread.start();
        transferThread.setPriority(Thread.MAX_PRIORITY);
    }


    /**
     * Reads one connection: a readUTF header, then raw bytes until the sender closes its side; the
     * header is a finish marker, a merge list ending in ':' or a relative path.
     */
    void getFile(Socket socket) {

        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        File targetFile = null;

        boolean isZip = false;
        String line = "";

        String preMergeName = null;
        try {

            try {
                // Each read blocks at most 40 seconds; a timeout ends in the catch below and
                // deletes the partial file.
                socket.setSoTimeout(40 * 1000);
            } catch (Throwable err) {
            }
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                lastTime = startTime;
            }

            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // 获得文件名称
            line = inputStream.readUTF();

            if (line.startsWith("p2pfinish")) {
                // Ten waits of 600 ms cap the wait on connections and counters at about six
                // seconds; pending splits extend it with no cap, and isFinished set elsewhere ends
                // it.
                int waitMax = 10;
                int waiCount = 0;
                // wait a while for pending merge files, on this or the other ports, to be received
                // and split; only then is the transfer finished, which stops any later split. The
                // first wait always runs, so that a batch still queued on another port is accepted
                do {
                    Thread.sleep(600);
                    waiCount++;
                } while ((((receiving.get() > 1 || totalZipCountRecv.get() < totalZipCount.get()) && waiCount < waitMax) || unzipingMutex.get() > 0) && !isFinished);
                isFinished = true;
                onStateChange(P2PTransferStatus.TransferSuccess, line.replace("p2pfinish", ""));
                // The finally block still runs: it raises totalZipCountRecv and closes the socket,
                // and queues no split since isZip is false.
                return;
            }
            // A merge header looks like "a###:###x.unity3d:100:y:50:": preMergeName becomes "a"
            // and line the name:size list; without exactly one separator the whole header stays in
            // line and preMergeName stays null.
            if (line.endsWith(":")) {
                isZip = true;
                String[] splitStr = line.split("###:###");
                if (splitStr.length == 2) {
                    preMergeName = splitStr[0];
                    line = splitStr[1];
                }
            }
            // 然后写入本地文件
            targetFile = new File(isZip ? savePath + ZipUtils.MergeFileName + totalZipCount.getAndIncrement() : savePath + checkRelativeName(line));
            if (targetFile.exists()) {
                targetFile.delete();
            }
            targetFile.createNewFile();

            // Announces the file before any bytes arrive, with isDivided false; splitFile later
            // sends the same name with true.
            onDivideFileAsync(targetFile.getName(), line, false);

            outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
            int nReadBytes;


            byte[] buf = new byte[cacheSize];
            while ((nReadBytes = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, nReadBytes);
                // All accept loops update these counters, so the lock keeps the sums and
                // onProgress's window reset consistent.
                synchronized (this) {
                    deltaBytes += nReadBytes;
                    transBytes += nReadBytes;
                    onProgress();
                }
            }


        } catch (Throwable err) {
            // Any failure removes the partial file, and the null stops the finally block from
            // queuing a split of it.
            if (targetFile != null && targetFile.exists()) {
                targetFile.delete();
                targetFile = null;
            }
            onLogReport("getfile err " + err);
        } finally {

            try {
                totalZipCountRecv.getAndIncrement();

                // The output is closed before the split is queued so its buffered bytes reach the
                // file that splitFile reads.
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
                if (socket != null)
                    socket.close();

                if (isZip && targetFile != null && targetFile.exists()) {
                    if (!isFinished) {
                        // pending from now on, so that a finish waits for it
                        unzipingMutex.incrementAndGet();
                        executorService.execute(splitFile(targetFile, line, preMergeName));
                    }
                }
            } catch (Throwable err) {
                onStateChange(P2PTransferStatus.DownloadError, err.toString());
                // A failure while closing ends the whole transfer.
                isFinished = true;
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Set before the sockets close, so accept loops break instead of reporting the
            // resulting errors; queued splits still run after shutdown but return at once.
            isFinished = true;
            if (transferThread != null && !transferThread.isInterrupted()) {
                transferThread.interrupt();
                transferThread = null;
            }
            if (executorService != null && !executorService.isShutdown()) {
                executorService.shutdown();
            }
            if (serverService != null && !serverService.isShutdown()) {
                serverService.shutdown();
            }
            if (serverSockets != null) {
                for (ServerSocket socket : serverSockets) {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                }
            }
        } catch (Throwable err) {

        }
    }

    /**
     * Listener calls cross the binder and may fail; failures are logged and dropped.
     */
    private void onStateChange(P2PTransferStatus status, String value) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onStateChange(status.getValue(), value);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronStateChange :" + e);
            }
        }
    }

    /**
     * Runs under the instance lock for each chunk read but reports at most once per 1.5 seconds;
     * 31457280 bytes over 1500 ms gives 30 MB / 1.5 s = 20 MB/s.
     */
    private void onProgress() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastTime < 1500) {
            return;
        }
        double speed = ((double) deltaBytes / kMBUnit) / ((double) (curTime - lastTime) / 1000d);
        lastTime = curTime;
        deltaBytes = 0;


        // With freedisk 1000 and 700 MB received, 1000 < 1050 sends NoSpace; it repeats each tick
        // and does not stop the transfer.
        if (freedisk < (long) (350 + transBytes / kMBUnit)) {
            onStateChange(P2PTransferStatus.NoSpace, "");
        }

        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onProgress(transBytes, totalBytes, speed);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronProgress :" + e);
            }
        }
    }

    /**
     * The first parameter carries a file name, not the savePath field it shadows.
     */
    private void onDivideFileAsync(String savePath, String mergeInfo, boolean isDivided) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onDivideFileAsync(savePath, mergeInfo, isDivided);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronDivideFileAsync :" + e);
            }
        }
    }

    /**
     * Turns platform separators into '/' and rejects any segment that is exactly "..": "a/../b"
     * throws, "a/..b" passes.
     */
    private static String checkRelativeName(String name) throws IOException {
        for (String part : name.replace(File.separatorChar, '/').split("/")) {
            if (part.equals("..")) {
                throw new IOException("Invalid file name: " + name);
            }
        }
        return name;
    }

    private void onLogReport(String log) {
        if (onStateChangeListener != null) {
            try {
                onStateChangeListener.onLogReport(log);
            } catch (Throwable e) {
                Utile.LogWarn("P2PTransferServeronLogReport :" + e);
            }
        }
    }


    /**
     * Builds the job that splits a received merge file into its parts on executorService, then
     * deletes the merge file.
     */
    private Runnable splitFile(final File zipFile, final String mergeStr, final String preMergeStr) {
        return new Runnable() {
            @Override
            public void run() {
                String fileName = zipFile.getName();
                String printStr = " fileName :" + fileName + " length :" + zipFile.length();
                // Returns before the decrement and delete below when the transfer has already
                // finished.
                if (isFinished) return;

                try {
                    onLogReport("解压开始 " + "SplitFile_Mmap" + printStr);
                    onDivideFileAsync(fileName, preMergeStr, true);
                    if (useNewOpt) {
                        ZipUtils.SplitFile_MmapNew(zipFile, persistentDataPath, savePath, mergeStr);
                    } else {
                        ZipUtils.SplitFile_Mmap(zipFile, persistentDataPath, savePath, mergeStr);
                    }
                } catch (Throwable e) {
                    onLogReport(printStr + "run:  split failed e:" + e);
                }
                // Lowered whether the split worked or threw, so a waiting finish can complete.
                unzipingMutex.decrementAndGet();
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                onLogReport("解压结束 " + "SplitFile_Mmap" + printStr);
            }
        };
    }


}
