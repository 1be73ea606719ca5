/*
 * Watches the MediaStore image tables for new entries and decides whether the newest entry looks
 * like a screenshot. startListen registers one ContentObserver on the internal image table and one
 * on the external table, both dispatched on the main looper. Each change notification is queued in
 * mLastNotifiedURIInfos, keyed by the table URI, and a single background thread drains that queue
 * by calling onMediaContentChanged. That method queries the row added in the last ten seconds,
 * reports a status text through MediaContentChangedCallback, filters repeats with checkCallback,
 * and asks checkScreenShot whether ScreenshotCallback should fire. All state lives in one shared
 * instance that the UI thread and the drain thread both touch.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 屏幕截图监听器
 */
public final class ScreenshotListener {
    private static final String TAG = "ScreenshotListener";

    private static final String SAVE_SCREENSHOT_FILE_NAME = "sdk_screenshot.jpg";

    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    /**
     * Columns queried below API 29, where DATA gives the full file path that is matched against
     * the keywords.
     */
    private static final String[] MEDIA_PROJECTIONS_API_16 = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    /**
     * Columns queried from API 29 on; the keyword check then uses DISPLAY_NAME, because
     * RELATIVE_PATH holds only the folder.
     */
    private static final String[] MEDIA_PROJECTIONS_API_Q = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.RELATIVE_PATH,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    /**
     * Shared by all callers. checkScreenShot lowercases both the path and each keyword before
     * comparing them.
     */
    private static List<String> mKeywords = null;

    private static ScreenshotListener mInstance = null;

    /**
     * Paths or display names that have already been handled. checkCallback caps the list, so the
     * same image is reported once even when several change notifications arrive for it.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<>();
    private boolean mDebug = false;
    /**
     * On API 29 and above this must be non-empty, or onMediaContentChanged returns before any
     * screenshot check.
     */
    private String mCopyFilePath = null;

    private Context mContext = null;
    private MediaContentChangedCallback mMediaContentChangedCallback = null;
    private ScreenshotCallback mScreenshotCallback = null;

    /**
     * Last URI given to onMediaContentChanged, which redo reuses. handleMediaRowData, startListen
     * and stopListen clear it, so it survives only when a check stopped early.
     */
    private Uri mContentUri = null;
    /**
     * Last value passed to onScreenshot and returned by getFilePath. Neither stopListen nor
     * startListen resets it.
     */
    private String mFilePath = "";

    private boolean mIsListened = false;
    /**
     * Wall-clock milliseconds at which registration succeeded. checkScreenShot rejects images
     * dated earlier, and the value is 0 while not listening.
     */
    private long mStartListenTime = 0;

    /**
     * Observers post onChange to the main looper, so onNotify runs on the UI thread and only
     * queues work for the drain thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private MediaContentObserver mInternalObserver = null;
    private MediaContentObserver mExternalObserver = null;
    private MediaContentObserver.ChangedCallback onMediaContentChangedCallback = null;

    /**
     * Non-null while a drain thread owns the queue. It is set and cleared only while holding this
     * instance's monitor.
     */
    private Thread mNotifyThread = null;
    /**
     * Pending table URIs keyed by their string form. A key that is already present is not added
     * again, and each observer reports only its own table URI, so at most two entries can be
     * pending.
     */
    private ConcurrentHashMap<String, Uri> mLastNotifiedURIInfos = new ConcurrentHashMap<String, Uri>();

    /**
     * 构造函数
     */
    private ScreenshotListener() {
        // The keyword list is static and built only on first construction. Matching is by
        // substring, so "screencap" also matches names containing "screencapture".
        if (ScreenshotListener.mKeywords == null) {
            ScreenshotListener.mKeywords = new ArrayList<>();

            ScreenshotListener.mKeywords.addAll(Arrays.asList(
                    "screenshot",
                    "screen shot",
                    "screen-shot",
                    "screen_shot",
                    "screencapture",
                    "screen capture",
                    "screen-capture",
                    "screen_capture",
                    "screencap",
                    "screen cap",
                    "screen-cap",
                    "screen_cap",
                    "截屏"
            ));
        }
    }

    /**
     * 获得单例实例
     */
    public static ScreenshotListener getInstance() {
        if (ScreenshotListener.mInstance == null) {
            synchronized (ScreenshotListener.class) {
                if (ScreenshotListener.mInstance == null) {
                    ScreenshotListener.mInstance = new ScreenshotListener();
                }
            }
        }

        return ScreenshotListener.mInstance;
    }

    /**
     * 设置拷贝文件路径
     */
    public void setCopyFilePath(String filePath) {
        mCopyFilePath = filePath;
    }

    /**
     * 设置是否开启Debug
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * 添加关键字
     */
    public void addKeyword(String word) {
        // An empty keyword is refused because every lowercased path contains "", which would turn
        // every new image into a screenshot. Duplicates are accepted.
        if (word == null || word.isEmpty()) {
            return;
        }

        if (ScreenshotListener.mKeywords == null) {
            return;
        }

        ScreenshotListener.mKeywords.add(word);
    }

    /**
     * 移除关键字
     */
    public void removeKeyword(String word) {
        if (word == null || word.isEmpty()) {
            return;
        }

        if (ScreenshotListener.mKeywords == null) {
            return;
        }

        // List.remove(Object) removes only the first equal entry and compares case-sensitively, so
        // a keyword added twice needs two removals.
        ScreenshotListener.mKeywords.remove(word);
    }

    /**
     * 开始监听
     */
    public void startListen(Context context, MediaContentChangedCallback onChanged, ScreenshotCallback onScreenshot) {
        if (context == null) {
            if (mDebug) {
                Utile.LogWarn(TAG, "startListen, context is null");
            }

            return;
        }

        // A second start while listening is ignored, and the first call's context and callbacks
        // stay in place.
        if (mIsListened) {
            return;
        }

        mContext = context;
        mMediaContentChangedCallback = onChanged;
        mScreenshotCallback = onScreenshot;

        mStartListenTime = 0;
        // One bridge callback is shared by both observers. stopListen nulls it, so the next start
        // builds a fresh one.
        if (onMediaContentChangedCallback == null) {
            onMediaContentChangedCallback = new MediaContentObserver.ChangedCallback() {
                @Override
                public void onNotify(final Uri contentUri) {
                    if (contentUri == null) {
                        return;
                    }

                    try {
                        String key = contentUri.toString();
                        if (key == null || key.isEmpty()) {
                            return;
                        }

                        // A repeated notification for a table that is still pending is dropped.
                        // The drain thread queries the newest row anyway, so a single pending
                        // entry per table is enough.
                        if (mLastNotifiedURIInfos.containsKey(key)) {
                            if (mDebug) {
                                Utile.LogWarn(TAG, "startListen, onNotify, exist uri: " + key);
                            }

                            return;
                        }

                        // The entry is stored before checkNotifyThread runs. Either a running
                        // drain thread still sees it, or that thread has already cleared
                        // mNotifyThread under the lock and a new thread is started.
                        mLastNotifiedURIInfos.put(key, contentUri);

                        if (mDebug) {
                            Utile.LogDebug(TAG, "startListen, onNotify, uri: " + key);
                        }

                        checkNotifyThread();
                    } catch (Throwable e) {
                        if (mDebug) {
                            Utile.LogError(TAG, "startListen, onNotify, Throwable: " + e.toString());
                        }
                    }
                }
            };
        }

        boolean isExternalStorageManager = false;
        int sdkVersionInt = Build.VERSION.SDK_INT;
        // From API 29 the flag is passed as notifyForDescendants, so changes to individual item
        // URIs under the table also reach the observer.
        if (sdkVersionInt >= Build.VERSION_CODES.Q) {  // 29
            isExternalStorageManager = true;
        }

        // Each table is registered in its own try block, so a failure on one still leaves the
        // other registered. mIsListened becomes true if either registration succeeds.
        try {
            mInternalObserver = new MediaContentObserver(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    mUIHandler,
                    onMediaContentChangedCallback
            );

            mContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    isExternalStorageManager,
                    mInternalObserver
            );

            mIsListened = true;
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "startListen, Throwable: " + e.toString());
            }
        }

        try {
            mExternalObserver = new MediaContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mUIHandler,
                    onMediaContentChangedCallback
            );

            mContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    isExternalStorageManager,
                    mExternalObserver
            );

            mIsListened = true;
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "startListen, Throwable: " + e.toString());
            }
        }

        if (mIsListened) {
            // The start time is taken only after registration, so images created before listening
            // fail the date check in checkScreenShot.
            mStartListenTime = System.currentTimeMillis();
        }

        mContentUri = null;
    }

    /**
     * Synchronized together with the empty check in the drain loop, so at most one drain thread
     * runs at a time.
     */
    private synchronized void checkNotifyThread() {
        if (mNotifyThread != null) {
            return;
        }

        try {
            mNotifyThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (mDebug) {
                            Log.w(TAG, "checkNotifyThread, run, setThreadPriority Throwable: " + e.toString());
                        }
                    }

                    // process pending uris until none remain
                    while (true) {
                        Uri contentUri = null;

                        try {
                            // Keeps the last entry the iterator yields, so each pass handles one
                            // pending URI in the map's iteration order. If both tables are
                            // pending, one is handled, then after a 100 ms pause the other.
                            for (Map.Entry<String, Uri> entry : mLastNotifiedURIInfos.entrySet()) {
                                contentUri = entry.getValue();
                            }
                        } catch (Throwable e) {
                            if (mDebug) {
                                Utile.LogError(TAG, "checkNotifyThread, run, entrySet Throwable: " + e.toString());
                            }
                        }

                        if (contentUri == null) {
                            return;
                        }

                        try {
                            onMediaContentChanged(contentUri);
                        } catch (Throwable e) {
                            if (mDebug) {
                                Utile.LogError(TAG, "checkNotifyThread, run, onMediaContentChanged Throwable: " + e.toString());
                            }
                        }

                        try {
                            String contentUriString = contentUri.toString();
                            if (contentUriString == null || contentUriString.isEmpty()) {
                                return;
                            }

                            // The key is removed only after processing. Notifications for this
                            // table that arrive while it is being handled are therefore dropped
                            // rather than queued again.
                            mLastNotifiedURIInfos.remove(contentUriString);

                            boolean isEmpty;
                            synchronized (ScreenshotListener.this) {
                                isEmpty = mLastNotifiedURIInfos.isEmpty();
                                if (isEmpty) {
                                    mNotifyThread = null;
                                }
                            }
                            // If the other table is still pending, wait 100 ms and run another
                            // pass. Otherwise the thread has already given up ownership and ends.
                            if (!isEmpty) {
                                try {
                                    Thread.sleep(100);
                                } catch (Throwable e) {
                                    if (mDebug) {
                                        Utile.LogError(TAG, "checkNotifyThread, run, sleep Throwable: " + e.toString());
                                    }
                                }

                                continue;
                            }

                        } catch (Throwable e) {
                            if (mDebug) {
                                Utile.LogError(TAG, "checkNotifyThread, run, remove Throwable: " + e.toString());
                            }
                        }

                        return;
                    }
                }
            }, "ScreenshotListener-checkNotifyThread");

            mNotifyThread.start();
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "checkNotifyThread, run, new thread Throwable: " + e.toString());
            }
        }
    }

    /**
     * 停止监听
     */
    public void stopListen() {
        // The context is captured before the fields are cleared so the observers can still be
        // unregistered. Callbacks are cleared even when not listening; a drain thread still
        // running then returns early because mIsListened is false.
        Context context = mContext;
        mContext = null;
        mMediaContentChangedCallback = null;
        mScreenshotCallback = null;
        mStartListenTime = 0;
        onMediaContentChangedCallback = null;
        mContentUri = null;

        if (!mIsListened) {
            return;
        }

        mIsListened = false;

        if (mInternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mInternalObserver);
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogError(TAG, "stopListen, Throwable: " + e.toString());
                }
            }

            mInternalObserver = null;
        }

        if (mExternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mExternalObserver);
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogError(TAG, "stopListen, Throwable: " + e.toString());
                }
            }

            mExternalObserver = null;
        }
    }

    /**
     * 获得文件路径
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 重做
     */
    public void redo() {
        // Retries the last URI. After a completed check mContentUri is null, so this does
        // something only when the previous attempt stopped early: no cursor, an empty cursor, a
        // missing copy path, a repeated file or an exception.
        onMediaContentChanged(mContentUri);
    }

    /**
     *
     * 媒体内容变更回调
     */
    public interface MediaContentChangedCallback {
        void onNotify(String filePath);
    }

    /**
     * 媒体内容监听
     */
    private static final class MediaContentObserver extends ContentObserver {
        /**
         * The table URI this observer was registered for. It is reported instead of the changed
         * item's URI, so every change in one table collapses onto the same queue key.
         */
        private Uri mContentUri;
        private ChangedCallback mChangedCallback;

        public MediaContentObserver(Uri contentUri, Handler handler, ChangedCallback onChanged) {
            super(handler);

            mContentUri = contentUri;
            mChangedCallback = onChanged;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (mChangedCallback != null) {
                mChangedCallback.onNotify(mContentUri);
            }
        }

        public interface ChangedCallback {
            void onNotify(Uri contentUri);
        }
    }

    /**
     * 媒体内容变更回调
     */
    private void onMediaContentChanged(String filePath) {
        // Status channel: it receives an empty string when a row was found, or diagnostic text
        // such as "cursor is null" or an exception message.
        if (mMediaContentChangedCallback != null) {
            mMediaContentChangedCallback.onNotify(filePath);
        }
    }

    /**
     *
     * 屏幕截图回调
     */
    public interface ScreenshotCallback {
        void onNotify(String filePath);
    }

    /**
     * 屏幕截图回调
     */
    private void onScreenshot(String filePath) {
        // Stored before the callback so getFilePath returns the same value the callback received.
        mFilePath = filePath;

        if (mScreenshotCallback != null) {
            mScreenshotCallback.onNotify(mFilePath);
        }
    }

    /**
     * 媒体内容变更
     */
    private void onMediaContentChanged(Uri contentUri) {
        // Stored before the early returns so redo can retry this URI.
        this.mContentUri = contentUri;

        if (!mIsListened) {
            return;
        }

        if (contentUri == null) {
            return;
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "onMediaContentChanged, contentUri: " + contentUri.toString());
        }

        Cursor cursor = null;

        try {
            // DATE_ADDED is in seconds, so the window is the last ten seconds inclusive. For
            // example, at 1,000,050 s the parameters are "1000040" and "1000050".
            long dateTaken = System.currentTimeMillis() / 1000;

            String where = String.format(
                    "%s >= ? and %s <= ?",
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_ADDED
            );
            String[] params = new String[]{(dateTaken - 10) + "", dateTaken + ""};

            String[] projections = null;
            if (Build.VERSION.SDK_INT >= 29) {
                projections = MEDIA_PROJECTIONS_API_Q;
            } else {
                projections = MEDIA_PROJECTIONS_API_16;
            }

            try {
                // If this query throws, the fallbacks each loosen it: drop the limit, then request
                // all columns, then request all columns without a limit, then sort ascending. In
                // the last case the first row is the oldest in the window.
                cursor = mContext.getContentResolver().query(contentUri, projections, where, params, "date_added DESC limit 1");
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC limit 1, Throwable: " + e.toString());
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, projections, where, params, "date_added DESC");
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC, Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null, where, params, "date_added DESC limit 1");
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC limit 1, Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null, where, params, "date_added DESC");
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC, Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null, where, params, "date_added");
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, , Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, cursor is null");
                }

                onMediaContentChanged("cursor is null");

                return;
            }

            if (!cursor.moveToFirst()) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, cursor can not moveToFirst");
                }

                onMediaContentChanged("cursor can not moveToFirst");

                return;
            }

            // An empty status is sent as soon as a row exists, before the duplicate and screenshot
            // checks run.
            onMediaContentChanged("");

            // getColumnIndex returns -1 for a missing column; the read below then throws, and the
            // catch block reports the exception text.
            int dataColumnIndex = 0;
            if (Build.VERSION.SDK_INT >= 29) {
                dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH);
            } else {
                dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            }

            int dateTakenColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            String data = cursor.getString(dataColumnIndex);
            long dt = cursor.getLong(dateTakenColumnIndex);

            // DATE_TAKEN is in milliseconds. When it is zero or missing, DATE_ADDED seconds are
            // converted instead, for example 1,000 s becomes 1,000,000 ms, so the ten-second check
            // still works.
            if (dt <= 0) {
                if (mDebug) {
                    Utile.LogDebug(TAG, "onMediaContentChanged, dateTaken < 0");
                }

                int dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                long dateAdded = cursor.getLong(dateAddedColumnIndex);
                dt = TimeUnit.SECONDS.toMillis(dateAdded);
            }

            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ a copy path is required before anything is checked. The value stays
                // mContentUri, so redo can retry after a path is set.
                if (mCopyFilePath == null || mCopyFilePath.isEmpty()) {
                    if (mDebug) {
                        Utile.LogError(TAG, "onMediaContentChanged, mCopyFilePath is null or empty");
                    }

                    return;
                }

                int displayNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                data = cursor.getString(displayNameColumnIndex);

                // A file already handled stops here without clearing mContentUri.
                if (checkCallback(data)) {
                    return;
                }
            } else {
                if (checkCallback(data)) {
                    return;
                }
            }

            handleMediaRowData(data, dt);
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "onMediaContentChanged, Throwable: " + e.toString());
            }

            onMediaContentChanged(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Receives the path or display name and a time in epoch milliseconds. On a match the callback
     * gets a fixed text, not the file path, and getFilePath then returns that text.
     */
    private void handleMediaRowData(String data, long dateTaken) {
        try {
            if (checkScreenShot(data, dateTaken)) {
                if (mDebug) {
                    Utile.LogDebug(TAG, "handleMediaRowData, data: " + data + ", dateTaken: " + dateTaken);
                }

                if (mScreenshotCallback != null) {
                    onScreenshot("please_use_unity_screenshot");
                }
            } else {
                if (mDebug) {
                    Utile.LogWarn(TAG, "handleMediaRowData, data: " + data + ", dateTaken: " + dateTaken + " may not be a sreenshot");
                }
            }
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "handleMediaRowData, Throwable: " + e.toString());
            }
        }

        // Cleared whether or not the row matched, so a later redo does nothing until a new
        // notification arrives.
        mContentUri = null;
    }

    /**
     * Returns true only when the image is no older than the start of listening, at most ten
     * seconds old, and its lowercased name contains a keyword. For example, "Screenshot_1.png"
     * dated 2 s ago after start matches "screenshot", while the same file dated 11 s ago fails.
     */
    private boolean checkScreenShot(String data, long dateTaken) {
        if (dateTaken < mStartListenTime) {
            return false;
        }

        if (System.currentTimeMillis() - dateTaken > TimeUnit.SECONDS.toMillis(10)) {
            return false;
        }

        if (data == null || data.isEmpty()) {
            return false;
        }

        data = data.toLowerCase();

        for (int i = 0; i < ScreenshotListener.mKeywords.size(); i++) {
            String keyword = ScreenshotListener.mKeywords.get(i);
            if (data.contains(keyword.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for an already-seen name; otherwise records it and returns false. When 20 names
     * are stored, the oldest 5 are dropped first, so the list never exceeds 20.
     */
    private boolean checkCallback(String filePath) {
        if (mHasCallbackPaths.contains(filePath)) {
            return true;
        }

        if (mHasCallbackPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                mHasCallbackPaths.remove(0);
            }
        }

        mHasCallbackPaths.add(filePath);

        return false;
    }
}
