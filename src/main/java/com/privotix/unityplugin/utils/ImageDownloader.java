/*
 * Downloads a list of images in parallel into one folder and signals the caller once every URL is
 * handled. URLs whose target file exists are skipped; the rest run downloadSingleImage on a pool
 * of at most two threads. A shared atomic counter tracks finished URLs, and whichever step reaches
 * the total posts OnFinish to the main thread and shuts the pool down.
 */
package com.privotix.unityplugin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageDownloader {
    /**
     * Called once per downloadImages call, on the main thread unless the URL list is null or
     * empty.
     */
    public interface DownloadCallback {
        void OnFinish();
    }

    public static void downloadImages(List<String> imageUrls, String savePath, int timeout, DownloadCallback callback) {
        if (callback == null) {
            return;
        }

        if (imageUrls == null || imageUrls.isEmpty()) {
            callback.OnFinish();
            return;
        }

        AtomicInteger completedCount = new AtomicInteger(0);
        int totalCount = imageUrls.size();
        // Pool size is capped at two and is one for a single URL; the list is non-empty here, so
        // the size is at least one.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(2, totalCount));

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        for (String imageUrl : imageUrls) {
            // The text after the last slash is appended to savePath as is, so savePath needs its
            // own trailing separator, and a query string after that slash stays in the file name.
            String fileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);

            final String savePath_ = savePath + fileName;
            File saveFile = new File(savePath_);
            // An existing file counts as done without downloading: with three URLs and one already
            // saved, the counter starts at 1 and the second finished download brings it to 3.
            if (saveFile.exists()) {
                if (completedCount.incrementAndGet() >= totalCount) {
                    Handler handler = mainHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.OnFinish();
                            }
                        });
                    }

                    executor.shutdown();
                }

                continue;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The boolean result is ignored, so a failed download still counts toward
                    // completion and OnFinish fires regardless.
                    downloadSingleImage(imageUrl, savePath_, timeout);

                    if (completedCount.incrementAndGet() >= totalCount) {
                        Handler handler = mainHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.OnFinish();
                                }
                            });
                        }

                        executor.shutdown();
                    }
                }
            });
        }
    }

    private static boolean downloadSingleImage(String imageUrl, String savePath, int timeoutMs) {
        if (imageUrl == null || savePath == null) {
            return false;
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;

        try {
            // 1. 连接并下载
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            // Any status other than 200 ends with false and writes nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            inputStream = connection.getInputStream();
            // Decoding into a Bitmap rejects bodies that are not an image; the result is
            // re-encoded as JPEG whatever the source format.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            final String tempPath = savePath + ".tmp";
            if (bitmap == null) {
                return false;
            }

            // 3. 确保父文件夹存在
            File targetFile = new File(savePath);
            File parentDir = targetFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 4. 先写临时文件
            fos = new FileOutputStream(tempPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); // 先写入
            fos.flush(); // 必须刷新
            bitmap.recycle(); // 回收内存

            // 5. 将临时文件重命名为目标文件
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.renameTo(targetFile);
            }

            // 6. 重命名失败时清掉残留的 .tmp 文件
            if (tempFile.exists()) {
                tempFile.delete();
            }

            return true;
        } catch (Throwable e) {
            return false;
        }
        finally {
            try {
                if (fos != null) fos.close();
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                Log.e("ImageDownloader", "Close stream failed", e);
            }
        }
    }
}
