/*
 * Runs one 7z extraction, from an asset read through an AssetManager or from a file path, into an
 * output directory, and reports what happens through an ISevenZipTaskCallback. extractAsset or
 * extractFile checks the inputs, prepares the output directory, stores the parameters in fields
 * and calls extract(). extract() starts a worker thread that calls SevenZipInterface, passing an
 * ISevenZipNativeCallback whose methods update the shared progress and error fields and then
 * forward to the Java callback. When an attempt fails, onError either schedules another extract()
 * on a Timer or reports the final failure.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance runs at most one extraction. Once mFilePath holds an accepted path, later extract
 * calls return at once, and nothing here clears it after extract() runs.
 */
public class SevenZipTask {
    private static final String TAG = "SevenZipTask";

    //---------------------------------------------------------------
    // member constant
    //---------------------------------------------------------------
    enum TaskType {
        /**
         * The task stays INVALID until extractAsset or extractFile runs; if the worker ever saw
         * INVALID, it would only log, and ret would stay -1.
         */
        INVALID,
        ASSET,
        FILE
    }

    //---------------------------------------------------------------
    // member variable
    //---------------------------------------------------------------
    // 任务Id
    private long mTaskId = 0;

    // 任务类型
    private TaskType mTaskType = TaskType.INVALID;

    // AssetManager参数
    private AssetManager mAssetManager = null;

    // 压缩包文件路径参数
    private String mFilePath = "";

    // 解压目录参数
    private String mOutputDir = "";

    // 缓存大小参数
    private long mBufSize = 16 * 1024 * 1024;

    // C++层回调接口
    private ISevenZipNativeCallback mNativeCallback = null;

    // Java层回调接口
    private ISevenZipTaskCallback mCallback = null;

    // 开始执行时间(单位：毫秒)
    private long mBeginTime = 0;

    // 执行耗时(单位：毫秒)
    private long mElapsedTimeMS = 0;

    // 压缩包文件数量
    private int mTotalFileCount = 0;
    /**
     * Guards mTotalFileCount for the getter and for the write in onGetFileNum; the worker thread's
     * per-attempt reset writes the field without taking it.
     */
    private ReentrantLock mTotalFileLock = new ReentrantLock();

    // 当前执行进度
    private int mCurrentFileCount = 0;
    /**
     * Guards reads of mCurrentFileCount and its increments in onProgress.
     */
    private ReentrantLock mCurrentFileLock = new ReentrantLock();
    /**
     * Together with mCurrentFileName, holds the values from the latest onProgress call; both are
     * cleared when the task finally succeeds or fails, and at the start of each attempt.
     */
    private long mCurrentFileSize = 0;
    private String mCurrentFileName = "";

    // 错误码
    private int mErrorCode = 0;

    // 错误描述
    private String mErrorMsg = "";

    // C++层onError回调方法是否已被执行，避免onError和onFailed被执行两次
    private boolean mIsNativeOnErrorCalled = false;

    // 最大重试次数(默认1次就行)
    private int mMaxRetryCount = 1;

    // 重试次数
    private int mRetryCount = 0;

    //---------------------------------------------------------------
    // member function
    //---------------------------------------------------------------
    public SevenZipTask(long taskId) {
        // The id appears only in the worker and retry thread names and in log messages.
        mTaskId = taskId;
    }

    public long getId() {
        return mTaskId;
    }

    public TaskType getType() {
        return mTaskType;
    }

    public AssetManager getAssetManager() {
        return mAssetManager;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getOutputDir() {
        return mOutputDir;
    }

    public long getBufSize() {
        return mBufSize;
    }

    /**
     * Measured from mBeginTime, which is set once per accepted extract call, so the value includes
     * earlier failed attempts and retry delays.
     */
    public long getElapsedTimeMS() {
        return mElapsedTimeMS;
    }

    /**
     * Reads under mTotalFileLock; returns 0 until onGetFileNum has run, and again after a retry
     * resets it.
     */
    public int getTotalFileCount() {
        mTotalFileLock.lock();
        int total = mTotalFileCount;
        mTotalFileLock.unlock();
        return total;
    }

    /**
     * Counts onProgress calls in the current attempt, not file indices; after three calls it is 3,
     * and a retry sets it back to 0.
     */
    public int getCurrentFileCount() {
        mCurrentFileLock.lock();
        int cur = mCurrentFileCount;
        mCurrentFileLock.unlock();
        return cur;
    }

    public long getCurrentFileSize() {
        return mCurrentFileSize;
    }

    public String getCurrentFileName() {
        return mCurrentFileName;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * onError allows a retry while mRetryCount is below this value, so 0 means the first error is
     * final and 2 allows two retries.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    /**
     * Only this setter and onError change the counter; extract() does not reset it, so it carries
     * across attempts.
     */
    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void extractAsset(AssetManager assetManager, String filePath, String outputDir, ISevenZipTaskCallback callback) {
        // The default buffer size is 16 * 1024 * 1024 = 16777216, the same as mBufSize's initial
        // value.
        extractAsset(assetManager, filePath, outputDir, 16 * 1024 * 1024, callback);
    }

    public void extractAsset(AssetManager assetManager, String filePath, String outputDir, long bufSize, ISevenZipTaskCallback callback) {
        // A non-empty mFilePath means an extraction was already accepted, so the call is dropped
        // without notifying the callback.
        if (mFilePath != null && !mFilePath.isEmpty()) {
            Log.w(TAG, "extractAsset, filePath: " + filePath + ", is extracting...");
            return;
        }
        // Both mBeginTime and the provisional error code are set before validation; the worker
        // thread resets the code to 0 before the native call.
        mBeginTime = SystemClock.elapsedRealtime();
        mTaskType = TaskType.ASSET;
        mErrorCode = 99900;

        try {
            if (assetManager == null) {
                mErrorCode = 99902;
                mErrorMsg = "extractAsset, assetManager is null";
                // mCallback is not assigned until just before extract(), so validation failures
                // notify through the parameter.
                if (callback != null) {
                    callback.onSevenZipTaskFailed(this);
                }
                return;
            }
            mAssetManager = assetManager;

            if (TextUtils.isEmpty(filePath)) {
                mErrorCode = 99903;
                mErrorMsg = "extractAsset, filePath is null or empty";
                if (callback != null) {
                    callback.onSevenZipTaskFailed(this);
                }
                return;
            }
            mFilePath = filePath;

            if (TextUtils.isEmpty(outputDir)) {
                mErrorCode = 99904;
                // Clears the path stored just above, so the busy guard does not block a later call
                // on this object.
                mFilePath = "";
                mErrorMsg = "extractAsset, outputDir is null or empty";
                if (callback != null) {
                    callback.onSevenZipTaskFailed(this);
                }
                return;
            }

            try {
                File dirFile = new File(outputDir);
                // A non-directory at outputDir is deleted and the directory is then created. The
                // results of delete and mkdirs are not checked, and exceptions are only logged, so
                // extraction goes ahead either way.
                if (dirFile.exists() && !dirFile.isDirectory()) {
                    dirFile.delete();
                    Log.e(TAG, "SevenZipTask, extractAsset, prepareOutputDir, is not directory: " + outputDir);
                }
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            } catch (Throwable e) {
                Log.e(TAG, "SevenZipTask, extractAsset, prepareOutputDir, dir: " + outputDir + ", Throwable: " + e.toString());
            }
            mOutputDir = outputDir;

            mBufSize = bufSize;

            mCallback = callback;

            // Returns as soon as the worker thread has started; start, progress and the result all
            // arrive later through the callbacks.
            extract();
        } catch (Throwable e) {
            Log.e(TAG, "SevenZipTask, extractAsset, Throwable: " + e.toString());
            // Reports through the stored mCallback, so a throw before it was assigned reaches no
            // callback.
            if (mCallback != null) {
                mCallback.onSevenZipTaskFailed(this);
            }
            return;
        }
    }

    public void extractFile(String filePath, String outputDir, ISevenZipTaskCallback callback) {
        // Uses the same 16777216 default as extractAsset.
        extractFile(filePath, outputDir, 16 * 1024 * 1024, callback);
    }

    public void extractFile(String filePath, String outputDir, long bufSize, ISevenZipTaskCallback callback) {
        // Same one-extraction-per-instance guard as extractAsset; this call is logged and ignored.
        if (mFilePath != null && !mFilePath.isEmpty()) {
            Log.w(TAG, "extractFile, filePath: " + filePath + ", is extracting...");
            return;
        }
        mBeginTime = SystemClock.elapsedRealtime();
        mTaskType = TaskType.FILE;
        mErrorCode = 99900;

        try {
            if (TextUtils.isEmpty(filePath)) {
                mErrorCode = 99951;
                mErrorMsg = "extractFile, filePath is null or empty";
                if (callback != null) {
                    callback.onSevenZipTaskFailed(this);
                }
                return;
            }
            // Unlike the asset path, the archive is checked to exist, and a missing file fails
            // before mFilePath is set.
            File file = new File(filePath);
            if (!file.exists()) {
                mErrorCode = 99952;
                mErrorMsg = "extractFile, filePath not exists: " + filePath;
                if (callback != null) {
                    callback.onSevenZipTaskFailed(this);
                }
                return;
            }
            mFilePath = filePath;

            if (TextUtils.isEmpty(outputDir)) {
                mErrorCode = 99953;
                // Undoes the mFilePath assignment so the busy guard stays clear after this
                // failure.
                mFilePath = "";
                mErrorMsg = "extractFile, outputDir is null or empty";
                if (callback != null) {
                    callback.onSevenZipTaskFailed(this);
                }
                return;
            }

            try {
                // Output directory preparation matches extractAsset: a non-directory is deleted,
                // missing directories are created, and failures are only logged.
                File dirFile = new File(outputDir);
                if (dirFile.exists() && !dirFile.isDirectory()) {
                    dirFile.delete();
                    Log.e(TAG, "SevenZipTask, extractFile, prepareOutputDir, is not directory: " + outputDir);
                }
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            } catch (Throwable e) {
                Log.e(TAG, "SevenZipTask, extractFile, prepareOutputDir, dir: " + outputDir + ", Throwable: " + e.toString());
            }
            mOutputDir = outputDir;

            mBufSize = bufSize;

            mCallback = callback;

            extract();
        } catch (Throwable e) {
            // Unlike extractAsset's handler, this one stores the exception text in mErrorMsg so
            // the failure callback can read it.
            mErrorMsg = "taskId: " + mTaskId + ", taskType: " + mTaskType + ", filePath: " + mFilePath
                    + ", extractFile, Throwable: " + e.toString();
            Log.e(TAG, mErrorMsg);
            if (mCallback != null) {
                mCallback.onSevenZipTaskFailed(this);
            }
            return;
        }
    }

    // 开始执行(在新线程里执行)
    private void extract() {
        // C++层回调实现
        try {
            // Created on the first attempt and reused by every retry, so all attempts share the
            // same fields and the same Java callback.
            if (mNativeCallback == null) {
                mNativeCallback = new ISevenZipNativeCallback() {
                    @Override
                    public void onStart() {
                        // Elapsed time is always measured from the original mBeginTime, not from
                        // the start of the current attempt.
                        long now = SystemClock.elapsedRealtime();
                        mElapsedTimeMS = now - mBeginTime;

                        // Logs a warning only if a count is already nonzero when the native start
                        // notification arrives.
                        if (mCurrentFileCount > 0 || mTotalFileCount > 0) {
                            String matchMsg = "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                    ", filePath: " + mFilePath + ", extract, onStart, progress: " + mCurrentFileCount + "/" + mTotalFileCount +
                                    ", retryCount: " + mRetryCount + "/" + mMaxRetryCount;
                            if (mCurrentFileCount > 0 || mTotalFileCount > 0) {
                                Log.w(TAG, matchMsg);
                            } else if (mRetryCount > 0) {
                                Log.d(TAG, matchMsg);
                            }
                        }

                        // Exceptions from the Java callback are caught and logged here, so none
                        // propagate back into the native caller; the other handlers do the same.
                        if (mCallback != null) {
                            try {
                                mCallback.onSevenZipTaskStart(SevenZipTask.this);
                            } catch (Throwable e) {
                                Log.e(TAG, "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                        ", filePath: " + mFilePath + ", extract, onStart, Throwable: " + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onGetFileNum(int fileCount) {
                        long now = SystemClock.elapsedRealtime();
                        mElapsedTimeMS = now - mBeginTime;

                        // The native count replaces any earlier value; the Java callback reads it
                        // back through getTotalFileCount.
                        mTotalFileLock.lock();
                        mTotalFileCount = fileCount;
                        mTotalFileLock.unlock();

                        if (mCallback != null) {
                            try {
                                mCallback.onSevenZipTaskSetTotalFileCount(SevenZipTask.this);
                            } catch (Throwable e) {
                                Log.e(TAG, "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                        ", filePath: " + mFilePath + ", extract, onGetFileNum, Throwable: " + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onProgress(String curFileName, long curFileSize) {
                        long now = SystemClock.elapsedRealtime();
                        mElapsedTimeMS = now - mBeginTime;

                        mCurrentFileLock.lock();
                        // Each progress notification adds one, whatever the file size.
                        mCurrentFileCount += 1;
                        mCurrentFileLock.unlock();

                        mCurrentFileSize = curFileSize;
                        mCurrentFileName = curFileName;

                        if (mCallback != null) {
                            try {
                                mCallback.onSevenZipTaskSetProgress(SevenZipTask.this);
                            } catch (Throwable e) {
                                Log.e(TAG, "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                        ", filePath: " + mFilePath + ", extract, onProgress, Throwable: " + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Set before anything else so the worker thread's fallback after the
                        // native call does not report a second failure for the same attempt.
                        // Each new attempt sets it back to false before the native call.
                        mIsNativeOnErrorCalled = true;

                        long now = SystemClock.elapsedRealtime();
                        mElapsedTimeMS = now - mBeginTime;

                        // With the default maximum of 1, the first error sets mRetryCount to 1 and
                        // retries after 1000 ms. The next error finds 1 < 1 false and reports
                        // failure with the native code. With a maximum of 3, the delays would be
                        // 1000, 2000 and 3000 ms.
                        if (mRetryCount < mMaxRetryCount) {
                            mRetryCount++;

                            try {
                                String timerName = "SevenZipTask-Retry-" + mTaskType + "-" + mTaskId;
                                // Each retry gets its own named Timer thread; cancel() in run()
                                // stops that thread once its single task has started.
                                final Timer timer = new Timer(timerName);
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        // Starts a fresh worker thread, which resets the counters
                                        // and the onError flag before calling native code again.
                                        extract();
                                    }
                                }, mRetryCount * 1000);
                            } catch (Throwable e) {
                                // If scheduling the retry throws, it is only logged, and no
                                // failure callback is made for this attempt.
                                Log.e(TAG, "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                        ", filePath: " + mFilePath + ", extract, onError, progress: " + mCurrentFileCount + "/" + mTotalFileCount +
                                        ", retryCount: " + mRetryCount + "/" + mMaxRetryCount + ", Throwable: " + e.toString());
                            }
                            // A retried attempt stores no error code or message and sends nothing
                            // to the Java callback.
                            return;
                        }

                        // Reached only once retries are used up: the native code and message
                        // become the task's final error.
                        mCurrentFileSize = 0;
                        mCurrentFileName = "";

                        mErrorCode = errorCode;
                        mErrorMsg = errorMsg;

                        if (mCallback != null) {
                            try {
                                mCallback.onSevenZipTaskFailed(SevenZipTask.this);
                            } catch (Throwable e) {
                                Log.e(TAG, "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                        ", filePath: " + mFilePath + ", extract, onError, Throwable: " + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onSucceed() {
                        long now = SystemClock.elapsedRealtime();
                        mElapsedTimeMS = now - mBeginTime;

                        // Logs a warning when more onProgress calls arrived than the native layer
                        // announced as the total.
                        if (mCurrentFileCount > mTotalFileCount) {
                            String matchMsg = "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                    ", filePath: " + mFilePath + ", extract, onSucceeded, progress: " + mCurrentFileCount + "/" + mTotalFileCount +
                                    ", retryCount: " + mRetryCount + "/" + mMaxRetryCount;
                            if (mCurrentFileCount > mTotalFileCount) {
                                Log.w(TAG, matchMsg);
                            } else if (mRetryCount > 0) {
                                Log.d(TAG, matchMsg);
                            }
                        }

                        mCurrentFileSize = 0;
                        mCurrentFileName = "";

                        // Success clears any error text left from earlier attempts before the
                        // callback reads the task.
                        mErrorCode = 0;
                        mErrorMsg = "";

                        if (mCallback != null) {
                            try {
                                mCallback.onSevenZipTaskSucceeded(SevenZipTask.this);
                            } catch (Throwable e) {
                                Log.e(TAG, "elapsedTime: " + mElapsedTimeMS + " ms, taskId: " + mTaskId + ", taskType: " + mTaskType +
                                        ", filePath: " + mFilePath + ", extract, onSucceed, Throwable: " + e.toString());
                            }
                        }
                    }
                };
            }

            // 开新线程中执行
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // 略微提高线程优先级
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    } catch (Throwable e) {
                    }

                    // Stays -1 if the native call throws or the task type matches neither branch,
                    // so the check below still treats the attempt as failed.
                    int ret = -1;
                    // Per-attempt reset: progress and error state start clean for every attempt,
                    // including retries scheduled by onError.
                    mTotalFileCount = 0;
                    mCurrentFileCount = 0;
                    mCurrentFileSize = 0;
                    mCurrentFileName = "";
                    mErrorCode = 0;
                    mErrorMsg = "";
                    mIsNativeOnErrorCalled = false;

                    try {
                        // The stored fields pass the task's parameters into native code; the same
                        // values are reused unchanged on every retry.
                        if (mTaskType == TaskType.ASSET) {
                            ret = SevenZipInterface.nativeExtractAsset(mAssetManager, mFilePath, mOutputDir, mNativeCallback, mBufSize);
                        } else if (mTaskType == TaskType.FILE) {
                            ret = SevenZipInterface.nativeExtractFile(mFilePath, mOutputDir, mNativeCallback, mBufSize);
                        } else {
                            Log.e(TAG, "taskId: " + mTaskId + ", taskType: " + mTaskType + ", filePath: " + mFilePath + ", extract is not implemented");
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "taskId: " + mTaskId + ", taskType: " + mTaskType + ", filePath: " + mFilePath + ", extract, run, Throwable: " + e.toString());
                    }

                    // 当调用nativeExtractXX失败，且没有回调onError时，需要手动调用onError
                    if (ret != 0 && !mIsNativeOnErrorCalled) {
                        // This runs on the worker thread with ret as the code, for example -1
                        // after a thrown exception, and it goes through the same retry logic as a
                        // native error.
                        mNativeCallback.onError(ret, "call nativeExtractXX failed");
                    }
                }
            };

            // The name joins the type and id, for example SevenZipTask-extractFILE-7 for a FILE
            // task with id 7.
            String threadName = "SevenZipTask-extract" + mTaskType + "-" + mTaskId;
            t.setName(threadName);
            // 执行
            t.start();
        } catch (Throwable e) {
            // Reached if creating or starting the thread throws; the failure is reported at once,
            // and no retry is attempted.
            mErrorCode = 99900;
            mErrorMsg = "taskId: " + mTaskId + ", taskType: " + mTaskType + ", filePath: " + mFilePath + ", extract, Throwable: " + e.toString();
            Log.e(TAG, mErrorMsg);
            if (mCallback != null) {
                mCallback.onSevenZipTaskFailed(this);
            }
            return;
        }
    }

}
