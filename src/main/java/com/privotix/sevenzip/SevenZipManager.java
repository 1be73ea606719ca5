/*
 * Runs a process-wide queue of 7-Zip extraction jobs and relays their events to a caller-chosen
 * Looper. addAssetTask and addFileTask validate a request, register a SevenZipTask in mTasks and
 * start it with the default listener. That listener moves a failed task into mFinalTasks rather
 * than reporting it. Once mTasks is empty, processFinalTask starts a fresh task with the oldest
 * failure's settings under the final listener, whose failures are counted and reported, and each
 * finished retry starts the next. Listener events become Messages that HandlerCallback turns back
 * into ISevenZipTaskCallback calls on the Looper's thread.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SevenZipManager {
    private static final String TAG = "SevenZipManager";

    // 单例
    private static volatile SevenZipManager mInstance = null;
    /**
     * Stays null until setHandlerCallback is called; while it is null, listener events are dropped
     * with a warning, though the success and failure counts still change.
     */
    private HandlerCallback mHandlerCallback = null;
    /**
     * Tasks started by addAssetTask or addFileTask that have not finished yet; guarded by
     * mListLock, and only when it is empty may queued retries begin.
     */
    private List<SevenZipTask> mTasks = null;
    private ReentrantLock mListLock = null;
    /**
     * Listener for first attempts; it is built with canProcessFinal true, so a failure is deferred
     * into mFinalTasks instead of being reported.
     */
    private TaskCallbackListener mTaskCallbackListener = null;
    /**
     * First attempts that failed and are waiting for a retry, in the order they failed; guarded by
     * mFinalListLock and consumed one entry at a time from the head by processFinalTask.
     */
    private List<SevenZipTask> mFinalTasks = null;
    private ReentrantLock mFinalListLock = null;
    /**
     * Listener for retries; the two-argument constructor leaves canProcessFinal false, so a
     * retry's failure is counted and reported instead of being queued again.
     */
    private TaskCallbackListener mFinalTaskCallbackListener = null;
    /**
     * Both counters are volatile so the getters can read them without a lock, and they are only
     * incremented inside synchronized blocks on this manager in TaskCallbackListener.
     */
    private volatile int mTaskSucceededCount = 0;
    private volatile int mTaskFailedCount = 0;




    /**
     * Both lists start empty; the two listeners differ only in whether a failure is deferred for a
     * retry.
     */
    private SevenZipManager() {
        mTasks = new ArrayList<SevenZipTask>();
        mListLock = new ReentrantLock();

        mTaskCallbackListener = new TaskCallbackListener("Default", this, true);

        mFinalTasks = new ArrayList<SevenZipTask>();
        mFinalListLock = new ReentrantLock();
        mFinalTaskCallbackListener = new TaskCallbackListener("Final", this);
    }

    // 获取单例
    public static SevenZipManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check under the class lock stops two racing threads from
        // both constructing one.
        if(mInstance == null) {
            synchronized (SevenZipManager.class) {
                if(mInstance == null) {
                    mInstance = new SevenZipManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Each call replaces the handler: messages already posted stay on the old handler's queue, and
     * later events go to the new Looper. Call this before adding tasks to receive their start
     * events.
     */
    public void setHandlerCallback(final Looper looper, final ISevenZipTaskCallback callback) {
        mHandlerCallback = new HandlerCallback(looper, callback);
    }
    // 获取任务剩余个数
    public int getTaskRemainingCount() {
        // The size is read under the lock so it is not taken in the middle of a createTask or
        // removeTask; the listeners compare it with zero to decide whether retries may start.
        mListLock.lock();
        int taskCount = mTasks.size();
        mListLock.unlock();
        return taskCount;
    }

    /**
     * The listeners read this together with getTaskRemainingCount; a retry starts only when this
     * is above zero and that is zero.
     */
    public int getFinalTaskRemainingCount() {
        mFinalListLock.lock();
        int finalTaskCount = mFinalTasks.size();
        mFinalListLock.unlock();
        return finalTaskCount;
    }

    // 获取任务成功个数
    public int getTaskSucceededCount() {
        return mTaskSucceededCount;
    }

    // 获取任务失败个数
    public int getTaskFailedCount() {
        return mTaskFailedCount;
    }

    // 添加Asset任务
    public boolean addAssetTask(final long taskId,
                                final AssetManager assetManager,
                                final String filePath,
                                final String outputDir,
                                final long bufSize) {
        boolean ret = false;

        // Only the asset path checks the AssetManager here; when it is null, false is returned
        // before any task is registered.
        if (assetManager == null) {
            Log.e(TAG, "addAssetTask, assetManager is null");
            return ret;
        }

        // A non-positive size falls back to the default, so a bufSize of 0 becomes 16384*1024 =
        // 16777216.
        long theBufSize = bufSize <= 0 ? SevenZipInterface.DEFAULT_IN_BUF_SIZE : bufSize;

        try {
            // Null means the id, path or directory failed validation, or an equal path and
            // directory pair is already pending; then false is returned and nothing starts.
            SevenZipTask task = createTask(taskId, filePath, outputDir);

            if (task != null) {
                // ret becomes true before the start call, so a Throwable from extractAsset is
                // logged but true is still returned, and the task remains in mTasks.
                ret = true;
                task.extractAsset(assetManager, filePath, outputDir, theBufSize, mTaskCallbackListener);
            }
        } catch (Throwable e) {
            Log.e(TAG, "addAssetTask, Throwable: " + e.toString());
        }

        return ret;
    }

    // 添加文件任务
    public boolean addFileTask(final long taskId,
                               final String filePath,
                               final String outputDir,
                               final long bufSize) {
        long theBufSize = bufSize <= 0 ? SevenZipInterface.DEFAULT_IN_BUF_SIZE : bufSize;
        boolean ret = false;

        try {
            SevenZipTask task = createTask(taskId, filePath, outputDir);
            if(task != null) {
                ret = true;
                // File tasks share mTaskCallbackListener with asset tasks, so both kinds feed the
                // same retry queue and the same counters.
                task.extractFile(filePath, outputDir, theBufSize, mTaskCallbackListener);
            }
        } catch (Throwable e) {
            Log.e(TAG, "addFileTask, Throwable: " + e.toString());
        }

        return ret;
    }

    // 创建任务
    private SevenZipTask createTask(final long taskId, final String filePath, final String outputDir) {
        SevenZipTask task = null;

        // Ids must be positive. The id is stored on the task but plays no part in duplicate
        // detection, so two pending tasks may share one.
        if (taskId <= 0) {
            Log.e(TAG, "createTask, id is null or empty");
            return task;
        }

        if(filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "createTask, filePath is null or empty");
            return task;
        }

        if(outputDir == null || outputDir.isEmpty()) {
            Log.e(TAG, "createTask, outputDir is null or empty");
            return task;
        }

        // The scan and the add happen under a single hold of the lock, so two threads adding the
        // same pair cannot both pass the duplicate check.
        mListLock.lock();

        try {
            boolean exists = false;

            for(int index = 0; index < mTasks.size(); index++) {
                SevenZipTask oldTask = mTasks.get(index);

                // A request is a duplicate only when both filePath and outputDir match exactly.
                // For example, with (a.7z, /x) pending, (a.7z, /y) is accepted and (a.7z, /x) is
                // refused.
                if (oldTask.getFilePath().compareTo(filePath) == 0
                        && oldTask.getOutputDir().compareTo(outputDir) == 0) {
                    Log.e(TAG, "createTask, task is already exists, filePath: " + filePath + ", outputDir: " + outputDir);
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                task = new SevenZipTask(taskId);
                if (!mTasks.add(task)) {
                    Log.e(TAG, "createTask, id: " + task.getId() + ", add task to list failed");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "createTask, Throwable: " + e.toString());
        }

        mListLock.unlock();

        return task;
    }

    // 移除任务
    private boolean removeTask(final SevenZipTask task) {
        boolean ret = false;
        if (task == null) {
            Log.e(TAG, "removeTask, task is null");
            return ret;
        }

        mListLock.lock();

        try {
            // Uses List.remove(Object), which returns false when the task is not present; a retry
            // task is one such case, because processFinalTask never adds it to mTasks.
            ret = mTasks.remove(task);
            if (!ret) {
                Log.e(TAG, "removeTask, id: " + task.getId() + ", taskCount: " + mTasks.size() + ", ret: " + ret);
            }
        } catch (Throwable e) {
            Log.e(TAG, "removeTask, id: " + task.getId() + ", Throwable: " + e.toString());
        }

        mListLock.unlock();
        
        return ret;
    }

    // 添加失败后处理任务
    private boolean addFinalTask(final SevenZipTask task) {
        boolean ret = false;

        if (task == null) {
            Log.e(TAG, "addFinalTask, task is null");
            return ret;
        }

        mFinalListLock.lock();
        try {
            // Appends at the tail, so retries run in the same order in which their first attempts
            // failed.
            ret = mFinalTasks.add(task);
            if (!ret) {
                Log.e(TAG, "addFinalTask, id: " + task.getId() + ", taskCount: " + mFinalTasks.size() + ", ret: " + ret);
            }
        } catch (Throwable e) {
            Log.e(TAG, "addFinalTask, id: " + task.getId() + ", Throwable: " + e.toString());
        }
        mFinalListLock.unlock();

        return ret;
    }

    // 移除失败后处理任务
    private boolean removeFinalTask(final SevenZipTask task) {
        boolean ret = false;

        if (task == null) {
            Log.e(TAG, "removeFinalTask, task is null");
            return ret;
        }

        mFinalListLock.lock();
        try {
            ret = mFinalTasks.remove(task);
            if (!ret) {
                Log.e(TAG, "removeFinalTask, id: " + task.getId() + ", taskCount: " + mFinalTasks.size() + ", ret: " + ret);
            }
        } catch (Throwable e) {
            Log.e(TAG, "removeFinalTask, id: " + task.getId() + ", Throwable: " + e.toString());
        }
        mFinalListLock.unlock();

        return ret;
    }

    // 处理失败后任务
    private void processFinalTask() {
        // 顺序执行,执行完第一个,就删除
        SevenZipTask finalTask = null;
        // The lock is held across both the removal and the start call; removeFinalTask takes the
        // same lock again, which a ReentrantLock allows for the owning thread.
        mFinalListLock.lock();
        if(mFinalTasks.size() > 0) {
            // Only the head is taken; each later entry waits until this retry's listener reports
            // completion while mTasks is empty.
            finalTask = mFinalTasks.get(0);

            // This removes the queued task object, not the new one, before the retry starts.
            removeFinalTask(finalTask);

            if(finalTask.getType() == SevenZipTask.TaskType.ASSET) {
                // A new SevenZipTask with the failed task's id and saved settings is started under
                // mFinalTaskCallbackListener, so its result goes to the counters and the Looper
                // rather than back into this list.
                new SevenZipTask(finalTask.getId()).extractAsset(finalTask.getAssetManager(),
                        finalTask.getFilePath(),
                        finalTask.getOutputDir(),
                        finalTask.getBufSize(),
                        mFinalTaskCallbackListener);
            } else if(finalTask.getType() == SevenZipTask.TaskType.FILE) {
                new SevenZipTask(finalTask.getId()).extractFile(finalTask.getFilePath(),
                        finalTask.getOutputDir(),
                        finalTask.getBufSize(),
                        mFinalTaskCallbackListener);
            } else {
                // Types other than ASSET and FILE are logged here and were still removed above.
                Log.e(TAG, "processFinalTask, taskId: " + finalTask + ", taskType: " + finalTask.getType() + ", is not implemented");
            }
        }
        mFinalListLock.unlock();
    }

    // 解压任务回调
    class TaskCallbackListener implements ISevenZipTaskCallback {
        /**
         * Leaves mCanProcessFinal false, so failures are counted and reported at once.
         */
        public TaskCallbackListener(final String name, final SevenZipManager manager) {
            mName = name;
            mManager = manager;
        }

        public TaskCallbackListener(final String name, final SevenZipManager manager, final boolean canProcessFinal) {
            mName = name;
            mManager = manager;
            mCanProcessFinal = canProcessFinal;
        }

        @Override
        public void onSevenZipTaskStart(final SevenZipTask task) {
            if(mManager == null) {
                Log.w(TAG, mName + ", onSevenZipTaskStart, manager is null");
                return;
            }

            if(mManager.mHandlerCallback == null) {
                Log.w(TAG, mName + ", onSevenZipTaskStart, handlerCallback is null");
                return;
            }

            try {
                // Each event is posted as a Message whose obj is the task and whose what is one of
                // HandlerCallback's codes; sendMessage queues it for the handler's Looper, so the
                // caller's callback runs there and not on the reporting thread.
                synchronized (mManager.mHandlerCallback) {
                    Message message = Message.obtain();
                    message.obj = task;
                    message.what = HandlerCallback.EXTRACT_MSG_START;
                    mManager.mHandlerCallback.sendMessage(message);
                }
            } catch (Throwable e) {
                Log.e(TAG, mName + ", onSevenZipTaskStart, Throwable: " + e.toString());
            }
        }

        @Override
        public void onSevenZipTaskSetTotalFileCount(final SevenZipTask task) {
            if(mManager == null) {
                Log.w(TAG, mName + ", onSevenZipTaskSetTotalFileCount, manager is null");
                return;
            }

            if(mManager.mHandlerCallback == null) {
                Log.w(TAG, mName + ", onSevenZipTaskSetTotalFileCount, handlerCallback is null");
                return;
            }

            try {
                synchronized (mManager.mHandlerCallback) {
                    Message message = Message.obtain();
                    message.obj = task;
                    message.what = HandlerCallback.EXTRACT_MSG_SET_TOTAL_FILE_COUNT;
                    mManager.mHandlerCallback.sendMessage(message);
                }
            } catch (Throwable e) {
                Log.e(TAG, mName + ", onSevenZipTaskSetTotalFileCount, Throwable: " + e.toString());
            }
        }

        @Override
        public void onSevenZipTaskSetProgress(final SevenZipTask task) {
            if(mManager == null) {
                Log.w(TAG, mName + ", onSevenZipTaskSetProgress, manager is null");
                return;
            }

            if(mManager.mHandlerCallback == null) {
                Log.w(TAG, mName + ", onSevenZipTaskSetProgress, handlerCallback is null");
                return;
            }

            try {
                synchronized (mManager.mHandlerCallback) {
                    Message message = Message.obtain();
                    message.obj = task;
                    message.what = HandlerCallback.EXTRACT_MSG_PROGRESS;
                    mManager.mHandlerCallback.sendMessage(message);
                }
            } catch (Throwable e) {
                Log.e(TAG, mName + ", onSevenZipTaskSetProgress, Throwable: " + e.toString());
            }
        }

        @Override
        public void onSevenZipTaskFailed(final SevenZipTask task) {
            if(mManager == null) {
                Log.w(TAG, mName + ", onSevenZipTaskFailed, manager is null");
                return;
            }

            // When deferral is on, a failure that is queued for a retry is neither counted nor
            // reported. It is counted once if the retry fails too, and never if the retry
            // succeeds.
            boolean canNotify = true;
            if(mCanProcessFinal) {
                // 移除任务
                mManager.removeTask(task);

                // 添加失败后任务
                if(mManager.addFinalTask(task)) {
                    canNotify = false;
                }
            }

            if(canNotify) {
                // The increment runs under the manager's monitor because ++ on a volatile is a
                // read-modify-write that could lose updates from concurrent callbacks.
                synchronized (mManager) {
                    ++mManager.mTaskFailedCount;// 增加失败个数
                }

                // Without a handler, the failure is still counted but no message is sent.
                if(mManager.mHandlerCallback == null) {
                    Log.w(TAG, mName + ", onSevenZipTaskFailed, handlerCallback is null");
                } else {
                    try {
                        synchronized (mManager.mHandlerCallback) {
                            Message message = Message.obtain();
                            message.obj = task;
                            message.what = HandlerCallback.EXTRACT_MSG_FAILED;
                            mManager.mHandlerCallback.sendMessage(message);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, mName + ", onSevenZipTaskFailed, Throwable: " + e.toString());
                    }
                }
            }

            // 如果所有任务执行完,开始执行失败后处理任务
            if(mManager.getTaskRemainingCount() <= 0
                    && mManager.getFinalTaskRemainingCount() > 0) {
                // This check runs for both listeners, so it chains retries: each finished retry
                // starts the next queued one as long as mTasks stays empty.
                mManager.processFinalTask();
            }
        }

        @Override
        public void onSevenZipTaskSucceeded(final SevenZipTask task) {
            if(mManager == null) {
                Log.w(TAG, mName + ", onSevenZipTaskSucceeded, manager is null");
                return;
            }

            // A retry's success also arrives here, through the final listener, so the succeeded
            // count covers first attempts and retries alike.
            synchronized (mManager) {
                ++mManager.mTaskSucceededCount;// 增加成功个数
            }

            // 移除任务
            mManager.removeTask(task);

            // 如果所有任务执行完,开始执行失败后处理任务: a failed task waits in the final list until
            // the last other task is done, whether that one failed or, as here, succeeded.
            if(mManager.getTaskRemainingCount() <= 0
                    && mManager.getFinalTaskRemainingCount() > 0) {
                // Runs before the success message is posted, so the next retry may start before
                // the caller hears of this success.
                mManager.processFinalTask();
            }

            if(mManager.mHandlerCallback == null) {
                Log.w(TAG, mName + ", onSevenZipTaskSucceeded, handlerCallback is null");
                return;
            }

            try {
                synchronized (mManager.mHandlerCallback) {
                    Message message = Message.obtain();
                    message.obj = task;
                    message.what = HandlerCallback.EXTRACT_MSG_SUCCEED;
                    mManager.mHandlerCallback.sendMessage(message);
                }
            } catch (Throwable e) {
                Log.e(TAG, mName + ", onSevenZipTaskSucceeded, Throwable: " + e.toString());
            }
        }

        /**
         * Prefix for log lines, "Default" or "Final", so the two listeners' messages can be told
         * apart.
         */
        private String mName;
        /**
         * Back-reference used to reach the manager's private lists, counters and handler.
         */
        private SevenZipManager mManager;

        // 任务执行失败后是否可以进行处理
        private boolean mCanProcessFinal = false;
    }

    // 后台回调
    class HandlerCallback extends Handler {
        /**
         * Codes 0 to 4 carried in Message.what, one for each ISevenZipTaskCallback method;
         * handleMessage ignores any other value.
         */
        public static final int EXTRACT_MSG_START = 0;
        public static final int EXTRACT_MSG_SET_TOTAL_FILE_COUNT = 1;
        public static final int EXTRACT_MSG_PROGRESS = 2;
        public static final int EXTRACT_MSG_FAILED = 3;
        public static final int EXTRACT_MSG_SUCCEED = 4;

        /**
         * Binds to the given Looper, so handleMessage and every caller callback run on that
         * Looper's thread.
         */
        public HandlerCallback(final Looper loop, final ISevenZipTaskCallback callback) {
            super(loop);
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                // obj holds the SevenZipTask set by TaskCallbackListener. Any Throwable here or in
                // the callback, including one from a null mCallback, is caught and logged so the
                // message loop keeps running.
                SevenZipTask task = (SevenZipTask)message.obj;

                if(message.what == EXTRACT_MSG_START) {
                    mCallback.onSevenZipTaskStart(task);
                } else if(message.what == EXTRACT_MSG_SET_TOTAL_FILE_COUNT) {
                    mCallback.onSevenZipTaskSetTotalFileCount(task);
                } else if(message.what == EXTRACT_MSG_PROGRESS) {
                    mCallback.onSevenZipTaskSetProgress(task);
                } else if(message.what == EXTRACT_MSG_FAILED) {
                    mCallback.onSevenZipTaskFailed(task);
                } else if(message.what == EXTRACT_MSG_SUCCEED) {
                    mCallback.onSevenZipTaskSucceeded(task);
                }
            } catch (Throwable e) {
                Log.e(TAG, "HandlerCallback, handleMessage, Throwable: " + e.toString());
            }
        }

        private ISevenZipTaskCallback mCallback;
    }

}
