/*
 * Turns a numbered sequence of image files into one MP4 for a live wallpaper, reporting progress
 * and a final result through callbacks. A shared singleton parses JSON parameters on the caller's
 * thread, then collects the existing frame files on a working thread and splits them into
 * contiguous slices, each encoded to its own segment file by a VideoGenerateThread. Children
 * publish their slice progress under a lock; one shared callback sums them into a 0.25 to 0.90
 * band after the 0 to 0.25 reading band, merges the segments and then moves or copies the result
 * into the wallpaper folder. Each new request first calls cancel, which clears the callbacks and
 * stops the previous request's threads.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.privotix.unityplugin.images2mp4.BitmapUtil;
import com.privotix.unityplugin.images2mp4.MP4ParserUtil;
import com.privotix.unityplugin.images2mp4.SequenceEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Holds the state of one generation at a time: callbacks, working thread and child encoders are
 * instance fields replaced on each request, so a new request on the singleton cancels the running
 * one.
 */
public final class Wallpaper {
    private static final String TAG = "Wallpaper";
    /**
     * Final wallpaper name in the files folder; the backup made when useCache is on appends
     * "backup" to this same name.
     */
    private static final String kVideoWallpaperFileName = "GameVideoWallpaper.mp4";
    /**
     * Merged output in the cache folder; segment names come from it by inserting the thread index
     * before ".mp4", e.g. GameVideoWallpaperCache1.mp4.
     */
    private static final String kVideoWallpaperCacheFileName = "GameVideoWallpaperCache.mp4";
    /**
     * Used when the parameters carry no parseable threadCount; createVideo still clamps the count
     * to between 1 and the number of frames found.
     */
    private static final int kDefaultThreadCount = 4;
    private static Wallpaper mInstance = null;
    /**
     * Static counter used only to give each working thread a distinct name; it grows by one per
     * started request.
     */
    private static long mWorkingCount = 0;
    /**
     * Besides logging, debug mode collects sampled frame images for copying next to the video and
     * keeps segment files after merging.
     */
    private boolean mDebug = false;
    private Thread mWorkingThread = null;
    /**
     * Child encoders of the current request; the list object itself is the lock for adding
     * children and for the shared progress and completion callbacks.
     */
    private List<VideoGenerateThread> mVideoGenerateThreads = new ArrayList<>();
    private ProgressCallback mProgressCallback = null;
    private CompletedCallback mCompletedCallback = null;
    /**
     * Kept as a field so the shared callback object stays referenced after createVideo returns; it
     * is replaced on each call.
     */
    private VideoGenerateThread.CreatedCallback mVideoGenerateThreadCreatedCallback = null;

    private Wallpaper() {
    }

    /**
     * Lazily builds the single instance; the second null check inside the class lock stops two
     * first callers from both constructing one.
     */
    public static Wallpaper getInstance() {
        if (mInstance == null) {
            synchronized (Wallpaper.class) {
                if (mInstance == null) {
                    mInstance = new Wallpaper();
                }
            }
        }
        return mInstance;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public String getWallpaperFolderPath(Context context) {
        // The final video and any copied debug frames live in this folder.
        return Utile.GetFilesDir(context, "Wallpaper");
    }

    public File getWallpaperVideoFile(Context context) {
        return new File(getWallpaperFolderPath(context), kVideoWallpaperFileName);
    }

    /**
     * Maps the identifier to a relative folder name: null or empty gives "Wallpaper", "level2"
     * gives "Wallpaper/level2", which is then handed to Utile.GetCacheDir.
     */
    public String getWallpaperCacheFolderPath(Context context, String cacheIdentifier) {
        if (cacheIdentifier == null) {
            cacheIdentifier = "";
        }
        if (!cacheIdentifier.isEmpty()) {
            cacheIdentifier = "Wallpaper/" + cacheIdentifier;
        } else {
            cacheIdentifier = "Wallpaper";
        }
        return Utile.GetCacheDir(context, cacheIdentifier);
    }

    /**
     * The cache video name is fixed, so each identifier's folder holds exactly one cached video.
     */
    public File getWallpaperVideoCacheFile(Context context, String cacheIdentifier) {
        if (cacheIdentifier == null) {
            cacheIdentifier = "";
        }
        return new File(getWallpaperCacheFolderPath(context, cacheIdentifier), kVideoWallpaperCacheFileName);
    }

    // 取消转码线程
    public void cancel() {
        // 先清除回调
        mProgressCallback = null;
        // Both callbacks are cleared before any thread is stopped, so a thread finishing during
        // cancel cannot report to the old caller. The working thread is first interrupted and
        // polled every 100 ms until it dies, then each child cancel blocks until its thread exits,
        // all on the caller's thread.
        mCompletedCallback = null;

        // 然后，中断工作线程
        if (mWorkingThread != null) {
            // 等待工作线程完成
            do {
                if (mWorkingThread.isAlive() == false) {
                    break;
                }

                if (mDebug) {
                    Utile.LogDebug(TAG, "cancel, waiting for working thread to finish, sleep...");
                }

                // 尝试强制
                if (mWorkingThread.isInterrupted() == false) {
                    try {
                        mWorkingThread.interrupt();
                    } catch (Throwable err) {
                        if (mDebug) {
                            Utile.LogError(TAG, "cancel, interrupt Throwable: " + err.toString());
                        }
                    }
                }

                // 等待工作线程完成
                try {
                    // Sleeps on the caller's thread; an interrupt of the caller only ends this
                    // sleep early and the loop keeps waiting.
                    Thread.sleep(100);
                } catch (InterruptedException err) {
                    if (mDebug) {
                        Utile.LogError(TAG, "cancel, sleep Throwable: " + err.toString());
                    }
                }
            } while (true);

            // Dropping the reference lets the next request start a fresh working thread, since a
            // finished thread cannot be restarted.
            mWorkingThread = null;
        }

        // 取消所有子转码线程
        if (mVideoGenerateThreads != null && mVideoGenerateThreads.size() > 0) {
            // Each child cancel clears that child's callback and then blocks until its encoder
            // thread has exited, so cancelling waits for the slowest child.
            for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                VideoGenerateThread videoGenerateThread = mVideoGenerateThreads.get(i);
                videoGenerateThread.cancel();
            }
        }
        // Emptied after the children have been stopped; the next request's createVideo fills it
        // again.
        mVideoGenerateThreads.clear();
    }

    /**
     * Receives overall progress in 0 to 1, called on the working thread while frames are read and
     * on encoder threads afterwards.
     */
    public interface ProgressCallback {
        void onNotify(float progress);
    }

    /**
     * Reached through onCompleted at most once per stored callback; the message is empty on
     * success and describes the failure otherwise.
     */
    public interface CompletedCallback {
        void onNotify(boolean succeeded, String message);
    }

    /**
     * Validates parameters on the caller's thread and reports a missing one through the completed
     * callback, then hands the rest to a new working thread and returns at once. Required keys are
     * FPS, width, height, fileType, frameCount, folderPath and fileNamePrefix, all read as
     * strings; threadCount, useCache and cacheIdentifier are optional.
     */
    public void createLiveWallpaper(Context context,
                                    String parametersJSONString,
                                    ProgressCallback progressCallback,
                                    CompletedCallback completedCallback) {
        // 取消之前的生成线程
        cancel();

        // Stored only after cancel, so the previous request's threads, already stripped of
        // callbacks, cannot reach these.
        mProgressCallback = progressCallback;
        mCompletedCallback = completedCallback;

        JSONObject parameters = null;
        try {
            parameters = new JSONObject(parametersJSONString);
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, parameters Throwable: " + err.toString());
            }
        }

        // Any JSON parse failure leaves parameters null and ends the request with a failure
        // report.
        if (parameters == null) {
            onCompleted(false, "parameters is null");
            return;
        }

        String fps = null;
        try {
            fps = parameters.getString("FPS");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, fps Throwable: " + err.toString());
            }
        }

        // getString throws when the key is absent, leaving fps null; every required key below
        // follows the same read, check and fail-fast pattern.
        if (fps == null || fps.isEmpty()) {
            onCompleted(false, "fps is null or empty");
            return;
        }

        int iFPS = Integer.valueOf(fps);

        String width = null;
        try {
            width = parameters.getString("width");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, width Throwable: " + err.toString());
            }
        }

        if (width == null || width.isEmpty()) {
            onCompleted(false, "width is null or empty");
            return;
        }

        int iWidth = Integer.valueOf(width);

        String height = null;
        try {
            height = parameters.getString("height");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, height Throwable: " + err.toString());
            }
        }

        if (height == null || height.isEmpty()) {
            onCompleted(false, "height is null or empty");
            return;
        }

        int iHeight = Integer.valueOf(height);

        String fileType = null;
        try {
            fileType = parameters.getString("fileType");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, fileType Throwable: " + err.toString());
            }
        }

        if (fileType == null || fileType.isEmpty()) {
            onCompleted(false, "fileType is null or empty");
            return;
        }

        String frameCount = null;
        try {
            frameCount = parameters.getString("frameCount");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, frameCount Throwable: " + err.toString());
            }
        }

        if (frameCount == null || frameCount.isEmpty()) {
            onCompleted(false, "frameCount is null or empty");
            return;
        }

        int iFrameCount = Integer.valueOf(frameCount);

        String folderPath = null;
        try {
            folderPath = parameters.getString("folderPath");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, folderPath Throwable: " + err.toString());
            }
        }

        if (folderPath == null || folderPath.isEmpty()) {
            onCompleted(false, "folderPath is null or empty");
            return;
        }

        String fileNamePrefix = null;
        try {
            fileNamePrefix = parameters.getString("fileNamePrefix");
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, fileNamePrefix Throwable: " + err.toString());
            }
        }

        if (fileNamePrefix == null || fileNamePrefix.isEmpty()) {
            onCompleted(false, "fileNamePrefix is null or empty");
            return;
        }

        // A missing or non-numeric threadCount keeps the default of 4; zero or negative values are
        // corrected later in createVideo.
        int threadCount = kDefaultThreadCount;
        try {
            String value = parameters.getString("threadCount");
            threadCount = Integer.valueOf(value);
        } catch (Throwable err) {
            // 使用默认值
            if (mDebug) {
                Utile.LogWarn(TAG, "createLiveWallpaper, threadCount Throwable: " + err.toString());
            }
        }

        // Both values share one try block: if useCache is missing nothing changes, but if only
        // cacheIdentifier is missing, useCache keeps its parsed value and the identifier stays
        // empty, so the default cache folder is used. Boolean.valueOf treats only "true", ignoring
        // case, as true.
        boolean useCache = false;
        String cacheIdentifier = "";
        try {
            String value = parameters.getString("useCache");
            useCache = Boolean.valueOf(value);
            cacheIdentifier = parameters.getString("cacheIdentifier");
            if (cacheIdentifier == null || cacheIdentifier.isEmpty()) {
                // 使用默认值
                cacheIdentifier = "";
            }
        } catch (Throwable err) {
            // 使用默认值
            if (mDebug) {
                Utile.LogWarn(TAG, "createLiveWallpaper, useCache Throwable: " + err.toString());
            }
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "createLiveWallpaper, threadCount: " + threadCount
                + ", useCache: " + useCache + ", cacheIdentifier: " + cacheIdentifier
                + ", frameCount: " + iFrameCount + ", folderPath: " + folderPath + ", fileNamePrefix: " + fileNamePrefix);
        }

        // 读取数据运行在工作线程
        String videoFilePath = getWallpaperFolderPath(context);
        // The folder is created before the working thread starts because the completion step
        // renames or copies into it; a failure here is only logged.
        try {
            File folder = new File(videoFilePath);
            if (folder.exists() == false) {
                folder.mkdir();
            }
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, videoFolder Throwable: " + err.toString());
            }
        }

        // Final copies let the anonymous Runnable and its nested callbacks capture the parsed
        // values.
        final int _frameCount = iFrameCount;
        final String _fileNamePrefix = fileNamePrefix;
        final String _folderPath = folderPath;
        final String _fileType = fileType;
        final int _width = iWidth;
        final int _height = iHeight;
        final int _fps = iFPS;
        final int _threadCount = threadCount;
        final boolean _useCache = useCache;
        final String _cacheIdentifier = cacheIdentifier;
        final String _videoFilePath = videoFilePath;
        try {
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        List<String> imageFilePaths = new ArrayList<>();

                        // 用于Debug时，展示输出的帧图
                        int showEveryDebugImageStep = Math.max(1, _frameCount / 5);
                        // Filled only in debug mode: with 100 frames the step is 20, so frames 1,
                        // 21, 41, 61 and 81 are kept; with fewer than 5 frames the step is 1 and
                        // every found frame is kept.
                        List<File> imageFiles = new ArrayList<>();

                        // 读取文件的时候，只更新进度，不做其它操作。
                        for (int i = 0; i < _frameCount; i++) {
                            // Frame numbers start at 1 and are zero-padded to five digits: prefix
                            // "frame", type "png" and i = 0 give "frame00001.png".
                            String fileName = String.format("%s%05d.%s", _fileNamePrefix, i + 1, _fileType);
                            File imageFile = new File(_folderPath, fileName);
                            // Missing frames are skipped, so the video holds only existing frames
                            // and the list passed to createVideo may be shorter than frameCount.
                            if (imageFile.exists()) {
                                imageFilePaths.add(imageFile.getAbsolutePath());
                                if (mDebug) {
                                    if ((i % showEveryDebugImageStep) == 0) {
                                        imageFiles.add(imageFile);
                                    }
                                }
                            }

                            // 读图的进度占25%
                            float progress = (i + 1) * 1.0f / _frameCount * 1.0f;
                            // Reading maps onto 0 to 0.25: after frame 50 of 100 the value is 0.5
                            // * 0.25 = 0.125.
                            progress = progress * 0.25f;
                            onProgress(progress);
                        }

                        // 生成视频运行在多个子线程当中
                        File videoCacheFile = getWallpaperVideoCacheFile(context, _cacheIdentifier);
                        // createVideo only starts the encoders and returns; the outcome of
                        // encoding and merging arrives later in the completed callback, on an
                        // encoder thread.
                        boolean result = createVideo(context,
                                imageFilePaths,
                                videoCacheFile,
                                _width,
                                _height,
                                _fps,
                                _threadCount,
                                new ProgressCallback() {
                                    public void onNotify(float progress) {
                                        // Encoder progress is already mapped into the 0.25 to 1
                                        // range by createVideo, so it is forwarded unchanged.
                                        onProgress(progress);
                                    }
                                },
                                new CompletedCallback() {
                                    public void onNotify(boolean succeeded, String errorMsg) {
                                        if (succeeded == true) {
                                            boolean result = false;
                                            // The final file lives in the files folder, apart from
                                            // the cache file the encoders produced.
                                            File videoFile = getWallpaperVideoFile(context);

                                            // 这里，我们先将视频文件复制出来，再复制图片文件
                                            try {
                                                // With useCache the merged cache file must stay for
                                                // reuse, so it is copied; otherwise it is renamed
                                                // into place, which moves it.
                                                if (_useCache) {
                                                    // 备份原来的Wallpaper
                                                    File backupVideoFile = null;
                                                    try {
                                                        if (videoFile.exists()) {
                                                            backupVideoFile = new File(_videoFilePath, "GameVideoWallpaper.mp4backup");
                                                            // The old wallpaper is set aside rather than deleted
                                                            // so it can be put back if the copy fails.
                                                            videoFile.renameTo(backupVideoFile);
                                                        }
                                                    } catch (Throwable err) {
                                                        if (mDebug) {
                                                            Utile.LogError(TAG, "createLiveWallpaper, backup video file Throwable: " + err.toString());
                                                        }
                                                    }

                                                    // The copy result decides whether the backup is
                                                    // discarded or renamed back.
                                                    result = Utile.CopyFile(videoCacheFile, videoFile);
                                                    if (result == true) {
                                                        // 删除备份的Wallpaper
                                                        if (backupVideoFile != null) {
                                                            Utile.DeleteFile(backupVideoFile);
                                                        }
                                                    } else {
                                                        // 恢复备份的Wallpaper
                                                        if (backupVideoFile != null) {
                                                            try {
                                                                backupVideoFile.renameTo(videoFile);
                                                            } catch (Throwable err) {
                                                                if (mDebug) {
                                                                    Utile.LogError(TAG, "createLiveWallpaper, restore backup video file Throwable: " + err.toString());
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    result = videoCacheFile.renameTo(videoFile);
                                                }
                                            } catch (Throwable err) {
                                                if (mDebug) {
                                                    Utile.LogError(TAG, "createLiveWallpaper, copy video file Throwable: " + err.toString());
                                                }
                                            }

                                            if (result == true) {
                                                // 将要拷贝的图片路径逐个Copy过去，如果有使用Cache，需要同时Copy到Cache目录
                                                String cacheDir = null;
                                                if (_useCache) {
                                                    cacheDir = getWallpaperCacheFolderPath(context, _cacheIdentifier);
                                                }
                                                // imageFiles is empty unless debug mode collected
                                                // samples, so outside debug no frame images are
                                                // copied. Copies are named by list position, not
                                                // frame number: with 100 frames the sample
                                                // frame00021.png is written as "frame2.png".
                                                for (int i = 0; i < imageFiles.size(); i++) {
                                                    String fileName = _fileNamePrefix + (i + 1) + "." + _fileType;
                                                    if (_useCache) {
                                                        Utile.CopyFile(imageFiles.get(i), new File(cacheDir, fileName));
                                                    }
                                                    Utile.CopyFile(imageFiles.get(i), new File(_videoFilePath, fileName));
                                                }

                                                // 通知完成
                                                onCompleted(true, "");
                                            } else {
                                                onCompleted(false, "can not copy video");
                                            }
                                            // Cleared so this callback no longer holds the path
                                            // lists after completion.
                                            imageFiles.clear();
                                            imageFilePaths.clear();
                                        } else {
                                            onCompleted(false, errorMsg);
                                        }

                                        System.gc();
                                    }
                                });
                        // False here means no frame file was found or starting an encoder threw.
                        if (result == false) {
                            onCompleted(false, "can not create video from images");
                            System.gc();
                        }
                    } catch (Throwable err) {
                        // Any throwable while scanning files or starting encoders ends the request
                        // here, with its text as the message.
                        if (mDebug) {
                            Utile.LogError(TAG, "createLiveWallpaper, read files Throwable: " + err.toString());
                        }
                        onCompleted(false, err.toString());
                        System.gc();
                    }
                }
            };
            // The reference is kept so the next cancel can interrupt and wait on this thread.
            mWorkingThread = new Thread(task);
            mWorkingThread.setName("Wallpaper-createLiveWallpaper-" + (mWorkingCount++));
            mWorkingThread.start();
        } catch (Throwable err) {
            if (mDebug) {
                Utile.LogError(TAG, "createLiveWallpaper, Throwable: " + err.toString());
            }
            // Reached only if creating or starting the working thread throws.
            onCompleted(false, err.toString());
        }
    }

    /**
     * Splits the image paths into contiguous slices, starts one encoder per slice and returns true
     * once all are started; the merged file and final result come later through completedCallback.
     * Returns false at once for an empty list, in which case no callback fires.
     */
    private boolean createVideo(Context context,
                                List<String> imageFiles,
                                File videoOutputFile,
                                int width,
                                int height,
                                int fps,
                                int threadCount,
                                ProgressCallback progressCallback,
                                CompletedCallback completedCallback) {
        if (imageFiles == null || imageFiles.isEmpty()) {
            return false;
        }

        // The count is clamped to 1 through the image count: 3 images with 4 requested threads
        // give 3 threads of one image each.
        if (threadCount <= 0) {
            threadCount = 1;
        }
        threadCount = Math.min(threadCount, imageFiles.size());

        if (mDebug) {
            Utile.LogDebug(TAG, "createVideo, imagesCount: " + imageFiles.size()
                + ", videoOutputFile: " + videoOutputFile.getAbsolutePath()
                + ", width: " + width + ", height: " + height + ", fps: " + fps
                + ", threadCount: " + threadCount);
        }

        // 删除已有的视频文件
        Utile.DeleteFile(videoOutputFile);

        // Thread回调将占用生成的整个65%的进度
        final float threadProgressScale = (1.0f / threadCount);
        // One callback object is shared by all children; both methods take the list lock, so
        // progress sums and the completion check run one at a time across encoder threads.
        mVideoGenerateThreadCreatedCallback = new VideoGenerateThread.CreatedCallback() {
            public void onProgressNotify(int threadId, float progress) {
                synchronized (mVideoGenerateThreads) {
                    // 计算所有线程的进度 / 所有线程数目 = 当前的进度
                    float fullProgress = 0.0f;
                    for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                        VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                        // Each child's 0 to 1 progress is weighted by 1/threadCount: four threads
                        // at 0.5 each sum to 0.5, and 0.25 + 0.5 * 0.65 = 0.575.
                        fullProgress += (thread.getProgress() * threadProgressScale);
                    }

                    // 增量的65%，前面的25%是读图
                    fullProgress = 0.25f + (fullProgress * 0.65f);

                    if (mDebug) {
                        Utile.LogDebug(TAG, "createVideo, VideoGenerateThread, onProgressNotify"
                            + ", threadId: " + threadId
                            + ", progress: " + progress
                            + ", totalProgress: " + fullProgress);
                    }

                    // 触发进度更新
                    if (progressCallback != null) {
                        progressCallback.onNotify(fullProgress);
                    }
                }
            }

            public void onCompletedNotify(int threadId, boolean succeeded, String errorMsg) {
                synchronized (mVideoGenerateThreads) {
                    // A failing child reports straight to completedCallback without merging; later
                    // failures report again, but the Wallpaper-level onCompleted forwards only the
                    // first to the caller.
                    if (succeeded == true) {
                        // 计算所有线程的进度 / 所有线程数目 = 当前的进度
                        float fullProgress = 0.0f;
                        for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                            VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                            fullProgress += (thread.getProgress() * threadProgressScale);
                        }

                        // 增量的65%，前面的25%是读图
                        fullProgress = 0.25f + (fullProgress * 0.65f);

                        if (mDebug) {
                            Utile.LogDebug(TAG, "createVideo, VideoGenerateThread, onCompletedNotify"
                                + ", threadId: " + threadId
                                + ", succeeded: " + succeeded
                                + ", errorMsg: " + errorMsg
                                + ", totalProgress: " + fullProgress);
                        }

                        // Reading covers progress 0 to 0.25 and encoding 0.25 to 0.90, so 0.90 is
                        // reached only when every thread reports full progress. A thread reports
                        // its last frame before it finishes writing its segment, so the merge also
                        // waits until every thread has completed: earlier completions return here
                        // and leave the merge to the last one.
                        for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                            VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                            // Children are matched by their 1-based id, which is distinct within
                            // one request.
                            if (thread.mId == threadId) {
                                thread.mCompleted = true;
                            }
                        }
                        for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                            if (!mVideoGenerateThreads.get(i).mCompleted) {
                                return;
                            }
                        }
                        if (fullProgress < 0.90f) {
                            // 不够默认值，需要所有线程操作完成
                            return;
                        }

                        // 首先，需要收录各个子线程中的转码视频
                        List<String> videoFilePaths = new ArrayList<>();
                        // Segment paths are gathered in list order, which is slice order, so the
                        // merged video keeps frame order.
                        for (int i = 0; i < mVideoGenerateThreads.size(); i++) {
                            VideoGenerateThread thread = mVideoGenerateThreads.get(i);
                            videoFilePaths.add(thread.getVideoOutputFilePath());
                        }

                        // 合并视频文件
                        boolean mergeResult = MP4ParserUtil.merge(videoOutputFile.getAbsolutePath(), videoFilePaths);

                        if (mergeResult == true) {
                            // 通知进度100%
                            if (progressCallback != null) {
                                // Full progress is sent only after a successful merge; on failure
                                // the last reported value stays at 0.90 or above.
                                progressCallback.onNotify(1.0f);
                            }
                        } else {
                            // The completing child's empty message is replaced so the caller gets
                            // a reason for the failed merge.
                            errorMsg = "Can not merge " + mVideoGenerateThreads.size() + " videos into " + videoOutputFile.getAbsolutePath();
                        }

                        // Segments are removed after the merge whether or not it succeeded; debug
                        // mode keeps them for inspection.
                        if (mDebug == false) {
                            // 删除分段视频文件
                            for (int i = 0; i < videoFilePaths.size(); i++) {
                                Utile.DeleteFile(new File(videoFilePaths.get(i)));
                            }
                        }

                        // 通知
                        if (completedCallback != null) {
                            // Runs on the encoder thread whose completion triggered the merge,
                            // still holding the list lock, so the wallpaper file moves in
                            // createLiveWallpaper happen there too.
                            completedCallback.onNotify(mergeResult, errorMsg);
                        }
                    } else {
                        // 通知
                        if (completedCallback != null) {
                            completedCallback.onNotify(false, errorMsg);
                        }
                    }
                }
            }
        };
        // 根据线程数目执行
        try {
            // 将图片文件分给多个线程执行
            int imagesCount = imageFiles.size();
            // Integer division gives each slice the same size and the last slice takes the
            // remainder: 10 images on 4 threads give index ranges 0-1, 2-3, 4-5 and 6-9.
            int everyThreadImagesCount = (imagesCount / threadCount);
            for (int i = 0; i < threadCount; i++) {
                // set index for sort or debug
                int index = i + 1;

                // init begin and end index
                int beginIndex = (i * everyThreadImagesCount);
                int endIndex = (i < (threadCount - 1)) ? (beginIndex + everyThreadImagesCount - 1) : (imagesCount - 1);

                // cut images, endIndex is inclusive
                List<String> images = imageFiles.subList(beginIndex, endIndex + 1);

                // init output file
                String output = videoOutputFile.getAbsolutePath().replace(".mp4", "" + index + ".mp4");

                if (mDebug) {
                    Utile.LogDebug(TAG, "createVideo, create VideoGenerateThread, theadId: " + index
                        + ", fromIndex: " + beginIndex + ", toIndex: " + endIndex
                        + ", count: " + images.size() + "/" + imagesCount
                        + ", videoOutputFile: " + output);
                }

                // create
                VideoGenerateThread videoGenerateThread = new VideoGenerateThread(context,
                        index,
                        images,
                        output,
                        width,
                        height,
                        fps,
                        mVideoGenerateThreadCreatedCallback);
                videoGenerateThread.setDebug(mDebug);
                // Each child is registered before it starts so its own callbacks find it in the
                // list.
                synchronized (mVideoGenerateThreads) {
                    mVideoGenerateThreads.add(videoGenerateThread);
                }

                videoGenerateThread.start();
            }
        } catch (Throwable err) {
            // 执行失败
            if (mDebug) {
                Utile.LogError(TAG, "createVideo, create VideoGenerateThread Throwable: " + err.toString());
            }
            // Returning false makes the working thread report failure; children started before the
            // throw stay in the list, where the next cancel stops them.
            return false;
        }
        return true;
    }

    /**
     * Reads the field once into a local so a concurrent cancel that nulls it cannot slip in
     * between the check and the call.
     */
    final private void onProgress(float progress) {
        ProgressCallback callback = mProgressCallback;
        if (callback != null) {
            callback.onNotify(progress);
        }
    }

    /**
     * Delivers the final result at most once per stored callback: the progress callback is cleared
     * first so no progress follows completion, and the completed callback is cleared after it is
     * called.
     */
    final private void onCompleted(boolean succeeded, String errorMsg) {
        // 先清除进度回调
        mProgressCallback = null;

        // 通知完成
        CompletedCallback callback = mCompletedCallback;
        if (callback != null) {
            callback.onNotify(succeeded, errorMsg);
            mCompletedCallback = null;
        }
    }

    /**
     * Encodes one slice of image paths into its own MP4 segment on a private thread, publishing 0
     * to 1 progress and a single completion through the shared CreatedCallback.
     */
    static final class VideoGenerateThread {
        private static final String TAG = "Wallpaper-VideoGenerateThread";
        boolean mDebug = false;
        Context mContext = null;
        int mId = 0; // 1,2,3...
        /** Set under the thread list's lock once this thread's segment is written. */
        boolean mCompleted = false;
        List<String> mImageFilePaths = null;
        String mVideoOutputFilePath = null;
        int mWidth = 0;
        int mHeight = 0;
        /**
         * Overwritten by the constructor with the request's frame rate.
         */
        int mFPS = 30;
        private Thread mWorkingThread = null;

        /**
         * Guards mProgress, written by this encoder thread and read by other encoder threads when
         * the shared callback sums progress.
         */
        private final ReentrantReadWriteLock mProgressLock = new ReentrantReadWriteLock();
        private float mProgress = 0.0f;

        public interface CreatedCallback {
            void onProgressNotify(int id/* thread id */, float progress);

            void onCompletedNotify(int id/* thread id */, boolean succeeded, String errorMsg);
        }

        private CreatedCallback mCreatedCallback;

        /**
         * Only stores its arguments; nothing runs until start. The path list is a subList view of
         * the caller's list.
         */
        public VideoGenerateThread(Context context, int id, List<String> imageFilePaths, String videoOutputFilePath, int width, int height, int fps, CreatedCallback callback) {
            mContext = context;
            mId = id;
            mImageFilePaths = imageFilePaths;
            mVideoOutputFilePath = videoOutputFilePath;
            mWidth = width;
            mHeight = height;
            mFPS = fps;
            mCreatedCallback = callback;
        }

        public void setDebug(boolean debug) {
            mDebug = debug;
        }

        public String getVideoOutputFilePath() {
            return mVideoOutputFilePath;
        }

        /**
         * Returns the last value set by onProgress, 0 before the first frame.
         */
        public float getProgress() {
            float progress = 0.0f;
            mProgressLock.readLock().lock();
            progress = mProgress;
            mProgressLock.readLock().unlock();
            return progress;
        }

        // 取消转码线程
        public void cancel() {
            // Clearing the callback first means that, from here on, progress and completion read
            // by this thread reach no one.
            mCreatedCallback = null;

            // 然后，中断工作线程
            if (mWorkingThread != null) {
                // 等待工作线程完成
                do {
                    // Same wait loop as the outer cancel: interrupt whenever the flag is not set,
                    // then check every 100 ms until the thread has exited.
                    if (mWorkingThread.isAlive() == false) {
                        break;
                    }

                    if (mDebug) {
                        Utile.LogDebug(TAG, "id: " + mId + ", cancel, waiting for working thread to finish, sleep...");
                    }

                    // 尝试强制
                    if (mWorkingThread.isInterrupted() == false) {
                        try {
                            mWorkingThread.interrupt();
                        } catch (Throwable err) {
                            if (mDebug) {
                                Utile.LogError(TAG, "id: " + mId + ", cancel, interrupt Throwable: " + err.toString());
                            }
                        }
                    }

                    // 等待工作线程完成
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException err) {
                        if (mDebug) {
                            Utile.LogError(TAG, "id: " + mId + ", cancel, sleep Throwable: " + err.toString());
                        }
                    }
                } while (true);

                mWorkingThread = null;
            }
        }

        /**
         * Starts the encoding thread and returns; a failure to create or start it is reported at
         * once as a failed completion.
         */
        public void start() {
            try {
                mWorkingThread = new Thread(new Runnable() {
                    public void run() {
                        // 默认为异常返回
                        boolean succeeded = false;
                        String errMsg = "Unkhown Error";

                        File videoOutputFile = null;
                        try {
                            // 首先删除已经存在的文件
                            videoOutputFile = new File(mVideoOutputFilePath);
                            // A leftover segment from an earlier run is removed first; if that
                            // throws, the failure is reported and nothing is encoded.
                            Utile.DeleteFile(videoOutputFile);
                        } catch (Throwable err) {
                            if (mDebug) {
                                Utile.LogError(TAG, "id: " + mId + ", run, working thread run Throwable: " + err.toString());
                            }
                            errMsg = err.toString();
                            onCompleted(succeeded, errMsg);
                            return;
                        }

                        SequenceEncoder sequenceEncoder = null;
                        try {
                            long beginTime = 0;
                            if (mDebug) {
                                beginTime = System.currentTimeMillis();
                            }

                            // 立即创建视频编码器
                            sequenceEncoder = new SequenceEncoder(videoOutputFile, mFPS);
                            // Holds the first decode or encode error; the loop stops there and the
                            // encoder is finished inside the catch.
                            Throwable encodeError = null;
                            for (int i = 0; i < mImageFilePaths.size(); i++) {
                                String imageFilePath = mImageFilePaths.get(i);
                                // Null or empty paths are skipped and produce no progress report
                                // for that index.
                                if (imageFilePath != null && !imageFilePath.isEmpty()) {
                                    try {
                                        long beginDecodeTime = 0;
                                        if (mDebug) {
                                            beginDecodeTime = System.currentTimeMillis();
                                        }

                                        // to bitmap
                                        Bitmap resourceBitmap = BitmapUtil.decodeSampledBitmapFromFile(imageFilePath, mWidth, mHeight);
                                        // The file is decoded near the requested size, then
                                        // cropped or scaled by resizeBitmap; a null result skips
                                        // the frame but still counts toward progress.
                                        resourceBitmap = resizeBitmap(mContext, resourceBitmap);
                                        if (resourceBitmap != null) {
                                            long decodeBitmapTime = 0;
                                            long beginEncodeTime = 0;
                                            if (mDebug) {
                                                decodeBitmapTime = System.currentTimeMillis() - beginDecodeTime;
                                                beginEncodeTime = System.currentTimeMillis();
                                            }

                                            // encode to mp4
                                            sequenceEncoder.encodeImage(resourceBitmap);

                                            long encodeTime = 0;
                                            if (mDebug) {
                                                encodeTime = System.currentTimeMillis() - beginEncodeTime;
                                                Utile.LogDebug(TAG, "id: " + mId + ", run, frame: " + (i + 1) + "/" + mImageFilePaths.size() + ", decode bitmap time: " + decodeBitmapTime + " ms, encode image time: " + encodeTime + " ms");
                                            }

                                            // 每5次清理一次内存
                                            if ((i % 5) == 0) {
                                                // i % 5 == 0 fires on frames 1, 6, 11 and so on,
                                                // every fifth frame starting with the first.
                                                System.gc();
                                            }
                                        }
                                    } catch (Throwable err) {
                                        encodeError = err;
                                        if (mDebug) {
                                            Utile.LogError(TAG, "id: " + mId + ", run, decode bitmap or encode image Throwable: " + err.toString());
                                        }
                                        sequenceEncoder.finish();

                                        // 退出循环
                                        break;
                                    }

                                    // 进度范围0~1
                                    float progress = ((i + 1) * 1.0f) / (mImageFilePaths.size() * 1.0f);
                                    // Progress is per slice: frame 3 of 12 gives 0.25.
                                    onProgress(progress);
                                }
                            }

                            // On error the encoder was already finished in the catch, so the
                            // reference is dropped to keep the final cleanup from finishing it
                            // twice, and the partial segment is deleted.
                            if (encodeError != null) {
                                // 编码失败，删除未完成的视频文件
                                sequenceEncoder = null;
                                Utile.DeleteFile(videoOutputFile);
                                errMsg = encodeError.toString();
                            } else {
                                // finish runs before success is reported, since the merge reads
                                // this segment file once all children complete.
                                sequenceEncoder.finish();
                                sequenceEncoder = null;
                                if (mDebug) {
                                    long totalTime = System.currentTimeMillis() - beginTime;
                                    Utile.LogDebug(TAG, "id: " + mId + ", run, total time: " + (totalTime / 1000) + " s");
                                }
                                succeeded = true;
                                errMsg = "";
                            }
                        } catch (Throwable err) {
                            // If setup or finish throws, the partial file is deleted; if even that
                            // cleanup throws, the failure is reported here and run returns.
                            try {
                                if (mDebug) {
                                    Utile.LogError(TAG, "id: " + mId + ", run, Throwable: " + err.toString());
                                }

                                // 删除未完成的视频文件
                                Utile.DeleteFile(videoOutputFile);
                                errMsg = err.toString();
                            } catch (Throwable err1) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "id: " + mId + ", run, working thread run Throwable: " + err1.toString());
                                }
                                onCompleted(false, err1.toString());
                                return;
                            }
                        }

                        // 出错时编码器仍未结束，需要结束它
                        if (sequenceEncoder != null) {
                            try {
                                sequenceEncoder.finish();
                            } catch (Throwable err) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "id: " + mId + ", run, sequenceEncoder finish Throwable: " + err.toString());
                                }
                            }
                        }

                        // Each path through run calls onCompleted once: the two early returns
                        // report their own failure and every other path ends here.
                        onCompleted(succeeded, errMsg);
                    }
                });
                mWorkingThread.setName("Wallpaper-VideoGenerateThread-" + mId);
                mWorkingThread.start();
            } catch (Throwable err) {
                if (mDebug) {
                    Utile.LogError(TAG, "id: " + mId + ", start Throwable: " + err.toString());
                }
                onCompleted(false, err.toString());
            }
        }

        /**
         * Landscape frames are centre-cropped to a slice whose width is height squared over width,
         * then scaled up by width/height, so a 1920x1080 frame gives cropLeft 656, cropWidth 606
         * and about a 1077x1920 portrait result. Portrait or square frames are only trimmed to an
         * even width, e.g. 1081 becomes 1080.
         */
        final Bitmap resizeBitmap(Context context, Bitmap sourceBitmap) {
            try {
                // get size
                float bitmapWidth = sourceBitmap.getWidth();
                float bitmapHeight = sourceBitmap.getHeight();

                int cropWidth = 0;
                int cropHeight = (int) bitmapHeight;
                int cropLeft = 0;
                Matrix matrix = new Matrix();
                if (bitmapWidth > bitmapHeight) {
                    // 横图：按宽高比缩放，并居中裁剪
                    float scale = bitmapWidth / bitmapHeight;
                    float cropScaleWidth = bitmapHeight / scale;
                    matrix.postScale(scale, scale);
                    cropLeft = (int) ((bitmapWidth - cropScaleWidth) / 2.0f);
                    // Rounds down to an even number: 607.5 becomes 606.
                    cropWidth = 2 * (int) (cropScaleWidth / 2.0f);
                } else {
                    // 宽度取偶数
                    cropWidth = 2 * (int) (bitmapWidth / 2.0f);
                }

                return Bitmap.createBitmap(sourceBitmap, cropLeft, 0, cropWidth, cropHeight, matrix, true);
            } catch (Throwable err) {
                if (mDebug) {
                    Utile.LogError(TAG, "id: " + mId + ", resizeBitmap, Throwable: " + err.toString());
                }
                // On any error the input is returned unchanged, including null when decoding
                // produced nothing, since getWidth on null throws.
                return sourceBitmap;
            }
        }

        /**
         * Stores the slice progress under the write lock so the shared callback's sums read a
         * whole value, then reports it with this thread's id.
         */
        final void onProgress(float progress) {
            // 进度会被其它线程读取，因此需要加锁
            mProgressLock.writeLock().lock();
            mProgress = progress;
            mProgressLock.writeLock().unlock();

            // 通知进度，progress范围0~1。
            CreatedCallback callback = mCreatedCallback;
            if (callback != null) {
                callback.onProgressNotify(mId, mProgress);
            }
        }

        /**
         * The callback is cleared after one call, so a second completion from this thread is
         * dropped.
         */
        final void onCompleted(boolean succeeded, String errorMsg) {
            // 通知完成
            CreatedCallback callback = mCreatedCallback;
            if (callback != null) {
                callback.onCompletedNotify(mId, succeeded, errorMsg);
                mCreatedCallback = null;
            }
        }
    }
}
