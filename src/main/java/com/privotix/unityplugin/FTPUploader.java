/*
 * Uploads one local file to an FTP server in compressed form on a background thread, and reports
 * each outcome through an UploadCallback. upload submits a task that checks the file and port,
 * connects, logs in, switches to passive binary mode and changes to the remote directory. The task
 * then calls compressFile to write a sibling .zip and uploadFile to stream it to the server. Every
 * task shares one FTPClient, which it connects at the start and disconnects in a finally block.
 * Setup errors and thrown exceptions go to onConnectFailed; compression, size and transfer
 * failures go to onFileUploadFailed.
 */
package com.privotix.unityplugin;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUploader {

    private static final String TAG = "MobaGame-FTPUploader";
    private String server;
    private int port;
    private String username;
    private String password;
    /**
     * Every task reuses this client: each run connects it and its finally block disconnects it, so
     * tasks must not overlap.
     */
    private FTPClient ftpClient;
    private ExecutorService executorService;

    /**
     * These methods are called on the executor's worker thread, not on the thread that called
     * upload.
     */
    public interface UploadCallback {
        void onConnectFailed(String error);
        void onFileUploadFailed(String fileName);
        void onFileUploaded(String fileName);
        void onUploadComplete();
    }

    public FTPUploader(String server, int port, String username, String password) {
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.ftpClient = new FTPClient();
        // One worker thread uses the single ftpClient and its connection held by this instance,
        // so uploads run one at a time.
        this.executorService = Executors.newFixedThreadPool(1); // 创建固定大小的线程池
    }

    /**
     * synchronized covers only the submission; the work runs later on the executor, so this
     * returns before any callback fires.
     */
    public synchronized void upload(String filePath, String remoteDirectory, int sizeMax, UploadCallback callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        Log.e(TAG, "File path does not exist.");
                        callback.onConnectFailed("File path does not exist.");
                        return;
                    }

                    // A port of 0 is treated as unset and is rejected before any network call is
                    // made.
                    if(port == 0)
                    {
                        Log.e(TAG, "Port is empty.");
                        callback.onConnectFailed("Port is empty.");
                        return;
                    }

                    ftpClient.connect(server, port);
                    // The server's greeting reply code decides whether to go on; a code that is
                    // not a positive completion ends the task before login.
                    if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        Log.e(TAG, "FTP server refused connection.");
                        callback.onConnectFailed("FTP server refused connection.");
                        return;
                    }

                    if (!ftpClient.login(username, password)) {
                        Log.e(TAG, "FTP login failed.");
                        callback.onConnectFailed("FTP login failed.");
                        return;
                    }

                    // In passive mode the client opens the data connection, and binary type keeps
                    // the zip bytes unchanged in transit.
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

                    if (!ftpClient.changeWorkingDirectory(remoteDirectory)) {
                        Log.e(TAG, "Failed to change remote directory.");
                        callback.onConnectFailed("Failed to change remote directory.");
                        return;
                    }

                    File compressedFile;
                    try {
                        // Example: /sdcard/logs/a.txt is zipped to /sdcard/logs/a.txt.zip with one
                        // entry named a.txt, and the remote file name becomes a.txt.zip.
                        compressedFile = compressFile(file);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to compress file: " + e.getMessage());
                        callback.onFileUploadFailed(file.getName());
                        return;
                    }

                    // sizeMax is in megabytes: with sizeMax 20 the limit is 20 * 1024 * 1024 =
                    // 20971520 bytes. A larger zip is deleted and reported as failed under the
                    // original file name.
                    if (compressedFile.length() > sizeMax * 1024 * 1024) { // 压缩后超过 sizeMax MB 不上传
                        Log.e(TAG, "Compressed file size exceeds 20MB.");
                        compressedFile.delete();
                        callback.onFileUploadFailed(file.getName());
                        return;
                    }

                    InputStream inputStream = new FileInputStream(compressedFile);
                    String remoteFileName = compressedFile.getName();
                    boolean uploaded;
                    try {
                        // The local input stream is closed whether the transfer succeeds or
                        // throws.
                        uploaded = uploadFile(remoteFileName, inputStream);
                    } finally {
                        inputStream.close();
                    }

                    if (!uploaded) {
                        Log.e(TAG, "Failed to upload file: " + remoteFileName);
                        callback.onFileUploadFailed(remoteFileName);
                    } else {
                        Log.d(TAG, "File uploaded successfully: " + remoteFileName);
                        callback.onFileUploaded(remoteFileName);
                    }

                    // onUploadComplete comes after either per-file callback, so a listener gets it
                    // after a success and after a failed transfer, but not after an early return
                    // or an exception.
                    ftpClient.logout();
                    callback.onUploadComplete();
                    compressedFile.delete();
                } catch (Exception e) {
                    Log.e(TAG, "FTP connection error: " + e.getMessage());
                    callback.onConnectFailed("FTP connection error: " + e.getMessage());
                } finally {
                    // This runs after every outcome, early returns included, so the next task
                    // starts with a disconnected client.
                    if (ftpClient.isConnected()) {
                        try {
                            ftpClient.disconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * storeFileStream opens the data connection. The output stream has to be closed before
     * completePendingCommand, which reads the server's final reply and returns whether the store
     * succeeded.
     */
    private boolean uploadFile(String fileName, InputStream inputStream) throws IOException {
        OutputStream outputStream = ftpClient.storeFileStream(fileName);
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            outputStream.close();
        }
        return ftpClient.completePendingCommand();
    }

    private File compressFile(File file) throws IOException {
        String zipFileName = file.getAbsolutePath() + ".zip";
        File zipFile = new File(zipFileName);
        // FileOutputStream truncates any file already at the .zip path, so an older archive there
        // is overwritten.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            ZipEntry ze = new ZipEntry(file.getName());
            zos.putNextEntry(ze);

            FileInputStream fis = new FileInputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int lengthRead;
                // Chunks of up to 1024 bytes are deflated into the single entry until read signals
                // end of stream.
                while ((lengthRead = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, lengthRead);
                }
            } finally {
                fis.close();
            }

            zos.closeEntry();
        } finally {
            zos.close();
        }

        return zipFile;
    }

}
