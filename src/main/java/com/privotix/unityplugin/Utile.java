/*
 * Provides static helpers for an Android plugin: debug-gated logging to logcat and to a
 * per-process text file, cache and files directory lookup, file copy, move and delete with
 * retries, private-file and SharedPreferences string storage, native library path lookup, and
 * capture of logcat output, ANR traces and stack traces. Debug logging flows from the Log* methods
 * through WriteToFile, which resolves its folder with GetCacheDir and so needs a current activity.
 * When a caller passes a null Context, most helpers fall back to getApplicationContext, which
 * reaches the Application through reflection. Almost every method catches Throwable and reports
 * failure through its return value (false, an empty string, null or an error message) rather than
 * throwing.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class Utile
{
    public static final String IL2CPP_SO_NAME = "liblogic";
    public static final String IL2CPP_SO_LENGTH = "_LIBLOGIC_LENGTH_";

    /**
     * Key of the intent string extra that carries a deep link; Deeplink reads it by reflection
     * when DeeplinkPlugin.Init was not called first.
     */
    public static final String DEEP_LINK_TAG = "__DEEP_LINK_TAG_";

    private static final String TAG = "MLSDK-Utile";

    /**
     * Gates the Log* methods and every isDebug-guarded report in this class; false by default, so
     * nothing reaches logcat or the log file through the Log* methods until setDebug(true) is
     * called.
     */
    private static boolean mIsDebug = false;

    /**
     * Serializes WriteToFile across threads, so the one-time creation of mLogFileName and each
     * append to the shared log file happen one thread at a time.
     */
    private static ReentrantLock mThreadLock = new ReentrantLock();

    /**
     * Name of the log file in the FileLog cache directory; empty until the first WriteToFile call
     * builds it from the current time, after which every line of this process goes to that same
     * file.
     */
    private static String mLogFileName = "";

    public static void setDebug(boolean p_IsDebug)
    {
        mIsDebug = p_IsDebug;
    }

    public static boolean isDebug()
    {
        return mIsDebug;
    }

    /**
     * Writes only when debug is on, first to logcat and then to the log file through WriteToFile;
     * the other Log* overloads follow the same pattern at their own level, and the one-argument
     * forms use this class's TAG.
     */
    public static void LogDebug(String tag, String message)
    {
        if (!isDebug())
            return;

        Log.d(tag, message);

        WriteToFile(tag, message);
    }

    public static void LogWarn(String tag, String message)
    {
        if (!isDebug())
            return;

        Log.w(tag, message);

        WriteToFile(tag, message);
    }

    public static void LogError(String tag, String message)
    {
        if (!isDebug())
            return;

        Log.e(tag, message);

        WriteToFile(tag, message);
    }

    public static void LogDebug(String message)
    {
        if (!isDebug())
            return;

        Log.d(TAG, message);

        WriteToFile(TAG, message);
    }

    public static void LogWarn(String message)
    {
        if (!isDebug())
            return;

        Log.w(TAG, message);

        WriteToFile(TAG, message);
    }

    public static void LogError(String message)
    {
        if (!isDebug())
            return;

        Log.e(TAG, message);

        WriteToFile(TAG, message);
    }

    /**
     * Appends one line to the log file under the FileLog cache directory. Returns without writing
     * when no current activity is known, because the directory is resolved from that activity.
     * Every failure is caught and sent to logcat only, so a log call never throws into its caller.
     */
    private static void WriteToFile(String tag, String message)
    {
        try
        {
            Activity activity = ActivityInstanceManager.GetCurrentActivity();
            if (activity == null)
                return;

            // Repeats the Log* gate, so no file is written while debug is off even when this
            // method is reached some other way.
            if (Utile.isDebug() == false)
                return;

            // Released in the finally block below, after both streams are closed, so name
            // initialization and the append form one step per thread.
            mThreadLock.lock();

            if ((mLogFileName == null) || mLogFileName.isEmpty())
            {
                // The name is fixed on the first call only, giving one file per process named
                // FileLog- followed by the start time and .txt; later calls reuse it.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mLogFileName = "FileLog-" + formatter.format(new Date()) + ".txt";
            }

            FileOutputStream outStream = null;
            BufferedWriter bufferedWriter = null;

            try
            {
                final File dir = new File(Utile.GetCacheDir(activity, "FileLog"));
                if (!dir.exists())
                    dir.mkdirs();

                File file = new File(dir, mLogFileName);

                // Append mode keeps the lines written by earlier calls in this process.
                outStream = new FileOutputStream(file, true);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(outStream));

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Each line is the time, then pid-tid, then tag and message, ending in CRLF; for
                // example hello logged from pid 1234, thread 1240 with the default tag gives
                // '<time> 1234-1240 MLSDK-Utile: hello'.
                bufferedWriter.write(formatter.format(new Date()) +" " + android.os.Process.myPid()+"-"+android.os.Process.myTid()+" " + tag + ": " + message + "\r\n");
                bufferedWriter.flush();


            }
            catch (Throwable e)
            {
                Log.e(tag, "WriteToFile, TAG: " + tag + ", write, Throwable: " + e.toString());
            }
            finally
            {
                try
                {
                    // The writer is closed before the stream it wraps; close failures are ignored
                    // so the unlock below is still reached.
                    if (bufferedWriter != null)
                        bufferedWriter.close();
                }
                catch (Throwable e)
                {
                }

                try
                {
                    if (outStream != null)
                        outStream.close();
                }
                catch (Throwable e)
                {
                }
                mThreadLock.unlock();
            }
        }
        catch (Throwable e)
        {
            Log.e(tag, "WriteToFile, TAG: " + tag + ", Throwable: " + e.toString());
        }
    }

    /**
     * Returns the absolute path of a named subdirectory of the app's cache directory, creating it
     * if needed. If the base directory cannot be obtained, for example a null external cache dir
     * or no context at all, the resulting exception is caught and the empty string is returned,
     * since path is still unassigned.
     */
    public static String GetCacheDir(Context context, final String databasePath)
    {
        if (context == null)
        {
            // Logs with Log.e rather than LogError because LogError's file write resolves its
            // folder through this method and would re-enter it.
            Log.e(TAG, "GetCacheDir, context is null");
            context = getApplicationContext();
        }

        String path = "";
        try
        {
            // External cache is used when external storage is mounted or is built in (not
            // removable); otherwise the internal cache is used.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
            {
                // Use cache on external storage
                path = context.getApplicationContext().getExternalCacheDir().getPath();
            }
            else
            {
                //Check for cache on internal storage
                path = context.getApplicationContext().getCacheDir().getPath();
            }

            // mkdirs reports failure by returning false rather than throwing, so the returned path
            // may name a directory that does not exist; files opened in it then fail in the
            // caller.
            File myDir = new File(path, databasePath);
            try
            {
                if (!myDir.exists())
                {
                    myDir.mkdirs();
                }
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Log.e(TAG, "GetCacheDir, mkdir Throwable: " + e.toString());
            }

            return myDir.getAbsolutePath();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Log.e(TAG, "GetCacheDir, Throwable: " + e.toString());
        }

        return path;
    }

    /**
     * Same storage selection, subdirectory creation and empty-string fallback as GetCacheDir, but
     * rooted at the app's files directory instead of the cache directory.
     */
    public static String GetFilesDir(Context context, final String databasePath)
    {
        String path = "";

        if (context == null)
        {
            Log.e(TAG, "GetFilesDir, context is null");
            context = getApplicationContext();
        }

        try
        {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
            {
                // Use files dir on external storage
                path = context.getApplicationContext().getExternalFilesDir("").getPath();
            }
            else
            {
                //Check for files dir on internal storage
                path = context.getApplicationContext().getFilesDir().getPath();
            }

            File myDir = new File(path, databasePath);
            try
            {
                if (!myDir.exists())
                {
                    myDir.mkdirs();
                }
            }
            catch (Throwable e)
            {
                // LogError is usable here because its file write goes through GetCacheDir, not
                // this method; it is itself debug-gated, so the isDebug check only saves building
                // the message.
                if (isDebug())
                    Utile.LogError(TAG, "GetFilesDir, mkdir Throwable: " + e.toString());
            }

            return myDir.getAbsolutePath();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "GetFilesDir, Throwable: " + e.toString());
        }

        return path;
    }

    /**
     * Copies the whole source into the target, truncating any existing target. Returns true only
     * if every chunk was written and flushed; a failed close afterwards is logged but does not
     * change the result. Streams are closed output first, then input.
     */
    public static boolean CopyFile(File fromFile, File toFile)
    {
        boolean _ret = false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try
        {
            inStream = new FileInputStream(fromFile);
            outStream = new FileOutputStream(toFile);

            // Reads 16384 bytes at a time; read returns -1 only at end of file, so a short read
            // just writes that many bytes.
            byte[] buffer = new byte[16384];
            int len;

            while ((len = inStream.read(buffer)) != -1)
                outStream.write(buffer, 0, len);

            outStream.flush();
            _ret = true;
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "CopyFile, Throwable: " + e.toString());
        }

        if (outStream != null)
        {
            try
            {
                outStream.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError(TAG, "CopyFile, close Throwable: " + e.toString());
            }
        }

        if (inStream != null)
        {
            try
            {
                inStream.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError(TAG, "CopyFile, close Throwable: " + e.toString());
            }
        }

        return _ret;
    }

    /**
     * Copies fromFile to toFile and returns an empty string on success or a message describing the
     * last failure. It first clears any existing target, then makes up to ten rounds, each trying
     * a memory-mapped copy and, if that falls short, a stream copy. The caller's buffer is reused
     * for stream copies so repeated calls, as from moveFile, share one allocation.
     */
    public static String copyFileWithBuffer(File fromFile, File toFile, byte[] buffer)
    {
        try
        {
            if (!fromFile.exists())
                return "copyFile, not exists from path: " + fromFile.getAbsolutePath();

            // Comparing absolute paths stops a copy onto itself, which the target removal below
            // would otherwise turn into deleting the source.
            if (toFile.getAbsolutePath().contentEquals(fromFile.getAbsolutePath()))
                return "copyFile, to path is equals from path: " + fromFile.getAbsolutePath();

            // Delete old file
            for (int k = 0; k < 10; k++)
            {
                // Up to ten attempts to remove the old target: rename it to the same path plus
                // .del and delete that, or delete it in place if the rename fails; for example
                // a.bin becomes a.bin.del. A failed delete moves to the next attempt, a successful
                // one loops once more, finds no target and breaks. After ten failures the copy
                // still goes ahead.
                try
                {
                    if (toFile.exists())
                    {
                        File delFile = new File(toFile.getAbsolutePath() + ".del");

                        if (toFile.renameTo(delFile))
                        {
                            if (!delFile.delete())
                            {
                                Log.e(TAG, "copyFile, delFile.delete, failed: " + delFile.getAbsolutePath());
                                continue;
                            }
                        }
                        else if (!toFile.delete())
                        {
                            Log.e(TAG, "copyFile, toFile.delete, failed: " + toFile.getAbsolutePath());
                            continue;
                        }
                    }
                    else
                        break;
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "copyFile, toFile.delete, Throwable: " + e.toString());
                }
            }

            try
            {
                // getParentFile is null for a bare relative name; the resulting exception is only
                // logged and the copy proceeds.
                File dirFile = toFile.getParentFile();
                if (!dirFile.exists())
                    dirFile.mkdirs();
            }
            catch (Throwable e)
            {
                Log.e(TAG, "copyFile, toFile.delete, Throwable: " + e.toString());
            }

            // map
            String _errorMsg = "";

            // Each round tries the mapped copy and then the stream copy; _errorMsg keeps only the
            // latest stream failure.
            for (int i = 0; i < 10; i++)
            {
                RandomAccessFile fromAccessFile = null;
                RandomAccessFile toAccessFile = null;
                FileChannel fromChannel = null;
                FileChannel toChannel = null;
                long writeLen = 0;

                try
                {
                    fromAccessFile = new RandomAccessFile(fromFile, "r");
                    fromChannel = fromAccessFile.getChannel();

                    toAccessFile = new RandomAccessFile(toFile, "rw");
                    toChannel = toAccessFile.getChannel();

                    // Maps the whole source read-only and hands it to one channel write; the
                    // returned count is checked against the source length below, so a partial
                    // write falls through to the stream copy instead of being continued.
                    MappedByteBuffer byteBuffer = fromChannel.map(FileChannel.MapMode.READ_ONLY, 0, fromChannel.size());
                    writeLen = toChannel.write(byteBuffer);
                }
                catch (Throwable e)
                {
                    // Map failures are logged only in the last round; a failure leaves writeLen at
                    // 0, which sends this round on to the stream copy.
                    if (i >= 9)
                        Log.e(TAG, "copyFile, map i: " + (i + 1) + ", Throwable: " + e.toString());
                }
                finally
                {
                    // Channels and files are closed target before source, each guarded, so one
                    // failing close does not skip the others.
                    if (toChannel != null)
                    {
                        try
                        {
                            toChannel.close();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "copyFile, toChannel.close, Throwable: " + e.toString());
                        }
                    }

                    if (toAccessFile != null)
                    {
                        try
                        {
                            toAccessFile.close();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "copyFile, toAccessFile.close, Throwable: " + e.toString());
                        }
                    }

                    if (fromChannel != null)
                    {
                        try
                        {
                            fromChannel.close();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "copyFile, fromChannel.close, Throwable: " + e.toString());
                        }
                    }

                    if (fromAccessFile != null)
                    {
                        try
                        {
                            fromAccessFile.close();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "copyFile, fromAccessFile.close, Throwable: " + e.toString());
                        }
                    }
                }

                // Success means a byte count equal to the source length; for example a 5000-byte
                // source returns here only if the single write reported 5000.
                if (writeLen == fromFile.length())
                    return "";

                // Stream
                FileInputStream inStream = null;
                FileOutputStream outStream = null;
                long writeStreamLen = 0;

                try
                {
                    inStream = new FileInputStream(fromFile);
                    // Opening the output stream truncates the target, discarding any partial
                    // mapped copy before the stream copy starts.
                    outStream = new FileOutputStream(toFile);

                    int len;

                    // The allocation happens once per call; the reassigned local keeps the new 16
                    // KiB buffer for later rounds of this call, but the caller's reference is
                    // unchanged.
                    if (buffer == null)
                        buffer = new byte[16384];

                    while ((len = inStream.read(buffer)) != -1)
                    {
                        outStream.write(buffer, 0, len);
                        // Counts bytes actually written, so an exception mid-copy leaves a short
                        // count that fails the length check below.
                        writeStreamLen += len;
                    }

                    outStream.flush();
                }
                catch (Throwable e)
                {
                    // Failure is reported through the write length check below
                }
                finally
                {
                    if (outStream != null)
                    {
                        try
                        {
                            outStream.close();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "copyFile, stream i: " + (i + 1) + ", outStream.close, Throwable: " + e.toString());
                        }
                    }

                    if (inStream != null)
                    {
                        try
                        {
                            inStream.close();
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG, "copyFile, stream i: " + (i + 1) + ", inputStream.close, Throwable: " + e.toString());
                        }
                    }
                }

                if (writeStreamLen == fromFile.length())
                    return "";

                // Overwritten each round, so after ten failed rounds the message reports round 10,
                // the bytes written, the source length and the target path.
                _errorMsg = "copyFile, stream i: " + (i + 1) + ", failed, write len: " + writeStreamLen + ", from len: " + fromFile.length() + ", to file: " + toFile.getAbsolutePath();
            }

            return _errorMsg;
        }
        catch (Throwable e)
        {
            return "copyFile, Throwable: " + e.toString();
        }
    }

    /**
     * Moves fromFile to toFile, returning an empty string on success or the last error message.
     * After clearing any old target and creating its parent, it escalates through three strategies
     * of ten attempts each: File.renameTo, Files.move with REPLACE_EXISTING, and finally
     * copyFileWithBuffer followed by deleting the source.
     */
    public static String moveFile(File fromFile, File toFile)
    {
        try
        {
            if (!fromFile.exists())
                return "moveFile, not exists from path: " + fromFile.getAbsolutePath();

            // The same self-target check, old-target removal and parent creation as
            // copyFileWithBuffer run here before any move attempt.
            if (toFile.getAbsolutePath().contentEquals(fromFile.getAbsolutePath()))
                return "moveFile, to path is equals from path: " + fromFile.getAbsolutePath();

            // Delete old file
            for (int k = 0; k < 10; k++)
            {
                try
                {
                    if (toFile.exists())
                    {
                        File delFile = new File(toFile.getAbsolutePath() + ".del");

                        if (toFile.renameTo(delFile))
                        {
                            if (!delFile.delete())
                            {
                                Log.e(TAG, "moveFile, delFile.delete, failed: " + delFile.getAbsolutePath());
                                continue;
                            }
                        }
                        else if (!toFile.delete())
                        {
                            Log.e(TAG, "moveFile, toFile.delete, failed: " + toFile.getAbsolutePath());
                            continue;
                        }
                    }
                    else
                        break;
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "moveFile, toFile.delete, Throwable: " + e.toString());
                }
            }

            try
            {
                File dirFile = toFile.getParentFile();
                if (!dirFile.exists())
                    dirFile.mkdirs();
            }
            catch (Throwable e)
            {
                Log.e(TAG, "moveFile, toFile.delete, Throwable: " + e.toString());
            }

            // Start move
            String _errorMsg = "";

            // 1, move system
            for (int i = 0; i < 10; i++)
            {
                try
                {
                    // renameTo returns false instead of throwing on most failures, so each failed
                    // attempt records a message and loops.
                    boolean ret = fromFile.renameTo(toFile);
                    if (ret)
                        return "";

                    _errorMsg = "moveFile, fromFile.renameTo, failed: " + fromFile.getAbsolutePath();
                }
                catch (Throwable e)
                {
                    _errorMsg = "moveFile, fromFile.renameTo, Throwable: " + e.toString();
                }
            }

            // 2, use java7
            for (int i = 0; i < 10; i++)
            {
                try
                {
                    // REPLACE_EXISTING lets this stage overwrite a target left behind by earlier
                    // steps, and success is confirmed by the target existing afterwards; any
                    // Throwable is caught and, after ten tries, the copy stage follows.
                    Files.move(Paths.get(fromFile.getAbsolutePath()), Paths.get(toFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);

                    if (toFile.exists())
                        return "";

                    _errorMsg = "moveFile, fromFile.move, failed: " + fromFile.getAbsolutePath();
                }
                catch (Throwable e)
                {
                    _errorMsg = "moveFile, fromFile.move, Throwable: " + e.toString();
                }
            }

            // 3, map, stream copy
            byte[] buffer = new byte[16384];
            // Each copyFileWithBuffer call runs its own ten rounds, so this stage can make up to
            // 100 rounds of copy attempts, all sharing one 16 KiB buffer.
            for (int i = 0; i < 10; i++)
            {
                try
                {
                    _errorMsg = copyFileWithBuffer(fromFile, toFile, buffer);
                    if ((_errorMsg == null) || _errorMsg.isEmpty())
                    {
                        // The source is removed only after a full-length copy; DeleteFile ignores
                        // a failed delete, so success is reported even if the source remains.
                        DeleteFile(fromFile);
                        return "";
                    }
                }
                catch (Throwable e)
                {
                    _errorMsg = "moveFile, fromFile.copy, Throwable: " + e.toString();
                }
            }

            return _errorMsg;
        }
        catch (Throwable e)
        {
            return "moveFile, Throwable: " + e.toString();
        }
    }

    /**
     * Deletes the file if it exists. File.delete signals failure by returning false, which is
     * ignored; only thrown exceptions, such as from a null file, are logged.
     */
    public static void DeleteFile(File file)
    {
        try
        {
            if (file.exists())
                file.delete();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogWarn(TAG, "DeleteFile, Throwable: " + e.toString());
        }
    }

    /**
     * Deletes one file if it exists; the outcome is logged under the caller's tag and never thrown.
     */
    public static void tryDeleteFile(String tag, String filePath)
    {
        try
        {
            File file = new File(filePath);
            if (file.exists() && !file.delete())
                Log.w(TAG, "tryDeleteFile, tag: " + tag + ", delete failed: " + filePath);
            else if (isDebug())
                Utile.LogDebug(TAG, "tryDeleteFile, tag: " + tag + ", path: " + filePath);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "tryDeleteFile, tag: " + tag + ", path: " + filePath + ", Throwable: " + e.toString());
        }
    }

    /**
     * Deletes a directory with everything below it; the outcome is logged under the caller's tag
     * and never thrown.
     */
    public static void tryDeleteDirectory(String tag, String dirPath)
    {
        try
        {
            File dir = new File(dirPath);
            if (!dir.exists())
                return;

            if (!deleteRecursively(dir))
                Log.w(TAG, "tryDeleteDirectory, tag: " + tag + ", delete failed: " + dirPath);
            else if (isDebug())
                Utile.LogDebug(TAG, "tryDeleteDirectory, tag: " + tag + ", path: " + dirPath);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "tryDeleteDirectory, tag: " + tag + ", path: " + dirPath + ", Throwable: " + e.toString());
        }
    }

    private static boolean deleteRecursively(File file)
    {
        boolean ok = true;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
                ok &= deleteRecursively(child);
        }
        return file.delete() && ok;
    }

    public interface WalkDirectoryCallback
    {
        void forEach(String filePath);
    }

    /**
     * Calls back with the path of every file (not folder) below dirPath, sub-folders included. The
     * list of a folder is taken before its files are handed out, so the callback may delete them.
     */
    public static void walkDirectory(String dirPath, WalkDirectoryCallback callback)
    {
        File[] children = new File(dirPath).listFiles();
        if (children == null)
            return;

        for (File child : children)
        {
            if (child.isDirectory())
                walkDirectory(child.getAbsolutePath(), callback);
            else
                callback.forEach(child.getAbsolutePath());
        }
    }

    /**
     * While the APK is being replaced by an update, a starting activity can get no resources;
     * such a process cannot run the app, so with kill set it is ended.
     */
    public static void checkAppReplacingState(Activity activity, boolean kill)
    {
        try
        {
            if (activity != null && activity.getResources() == null)
            {
                Log.w(TAG, "checkAppReplacingState, app is being replaced, kill: " + kill);
                if (kill)
                    android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "checkAppReplacingState, Throwable: " + e.toString());
        }
    }

    /**
     * Obtains the running Application through reflection on ActivityThread's currentActivityThread
     * and getApplication, so no Context is needed; returns null if any step fails.
     */
    public static Application getApplication()
    {
        Application _ret = null;

        try
        {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            _ret = (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getApplication, Throwable: " + e.toString());
        }

        return _ret;
    }

    /**
     * A null Application makes the call throw, which is caught, so this returns null rather than
     * throwing; callers that fall back to it hit that null inside their own try blocks.
     */
    public static Context getApplicationContext()
    {
        try
        {
            return getApplication().getApplicationContext();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getApplicationContext, Throwable: " + e.toString());
        }

        return null;
    }

    /**
     * Read string from text file.
     *
     * @param context Current Context
     * @param name    Input text file name
     * @return Text content
     */
    public static String readFromFile(Context context, final String name)
    {
        // A null context is replaced by the reflective application context; if that is also null,
        // the call below throws inside the try and the method returns the empty string.
        if (context == null)
        {
            Log.e(TAG, "readFromFile, context is null");
            context = getApplicationContext();
        }

        String _ret = "";
        FileInputStream inputStream = null;

        try
        {
            // open a file on phone internal storage and read some info from it.
            inputStream = context.getApplicationContext().openFileInput(name);
            // The buffer is sized from available() and reads repeat until it is full, and the bytes
            // are decoded with the platform default charset; a missing file throws and yields the
            // empty string.
            byte[] buffer = new byte[inputStream.available()];
            int off = 0, n;
            while (off < buffer.length && (n = inputStream.read(buffer, off, buffer.length - off)) > 0) off += n;
            _ret = new String(buffer, 0, off);
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogWarn(TAG, "readFromFile, read Throwable: " + e.toString());
        }

        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError(TAG, "readFromFile, close Throwable: " + e.toString());
            }
        }

        return _ret;
    }

    /**
     * Write string to text file.
     *
     * @param context Current Context
     * @param name    Output text file name
     * @param content Text content
     * @return If write success, return true
     */
    public static boolean writeToFile(Context context, final String name, final String content)
    {
        if (context == null)
        {
            Log.e(TAG, "writeToFile, context is null");
            context = getApplicationContext();
        }

        boolean _ret = false;
        FileOutputStream outputStream = null;

        try
        {
            // open a file on phone internal storage and write content to it.
            outputStream = context.getApplicationContext().openFileOutput(name, Context.MODE_PRIVATE);
            // MODE_PRIVATE replaces any existing content of the app-private file; the string is
            // encoded with the platform default charset, and a null content throws so the method
            // returns false.
            outputStream.write(content.getBytes());
            outputStream.flush();
            _ret = true;
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "writeToFile, write Throwable: " + e.toString());
        }

        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError(TAG, "writeToFile, close Throwable: " + e.toString());
            }
        }


        return _ret;
    }

    public static void RemoveSharedPrefrences(Context context, String key)
    {
        // Commits by default, so the removal is written before returning.
        RemoveSharedPrefrences(context, key, true);
    }

    /**
     * All the SharedPreferences helpers share the one file __SharedPreference__ under the
     * application context. With commit true the change is written synchronously; if commit reports
     * failure, apply queues the same edits asynchronously and a debug warning is logged. With
     * commit false only apply is used.
     */
    public static void RemoveSharedPrefrences(Context context, String key, boolean commit)
    {
        try
        {
            Context appContext;
            if (context == null)
                appContext = getApplicationContext();
            else
                appContext = context.getApplicationContext();

            SharedPreferences pref = appContext.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.remove(key);

            if (commit)
            {
                if (!editor.commit())
                {
                    editor.apply();
                    if (isDebug())
                        Utile.LogWarn(TAG, "RemoveSharedPrefrences, context: " + context + ", key: " + key + ", commit failed");
                }
            }
            else
                editor.apply();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "RemoveSharedPrefrences, context: " + context + ", key: " + key + ", Throwable: " + e.toString());
        }
    }

    public static void SetSharedPreferences(Context context, String key, String value)
    {
        SetSharedPreferences(context, key, value, true);
    }

    /**
     * Same commit-then-apply fallback as RemoveSharedPrefrences, storing value as a string under
     * key in the shared __SharedPreference__ file.
     */
    public static void SetSharedPreferences(Context context, String key, String value, boolean commit)
    {
        try
        {
            Context appContext;
            if (context == null)
                appContext = getApplicationContext();
            else
                appContext = context.getApplicationContext();

            SharedPreferences pref = appContext.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString(key, value);

            if (commit)
            {
                if (!editor.commit())
                {
                    editor.apply();
                    if (isDebug())
                        Utile.LogWarn(TAG, "SetSharedPreferences, context: " + context + ", key: " + key + ", value: " + value + ", commit failed");
                }
            }
            else
                editor.apply();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "SetSharedPreferences, context: " + context + ", key: " + key + ", value: " + value + ", Throwable: " + e.toString());
        }
    }

    public static String GetSharedPreferences(Context context, String key)
    {
        // Through this overload a missing key reads as the string 0.
        return GetSharedPreferences(context, key, "0");
    }

    public static String GetSharedPreferences(Context context, String key, String defaultValue)
    {
        // A null default becomes the empty string, so the fallback is never null. If reading
        // fails, for example because key holds a non-string value and getString throws
        // ClassCastException, this fallback is returned.
        String _ret = (defaultValue == null) ? "" : defaultValue;

        try
        {
            Context appContext;
            if (context == null)
                appContext = getApplicationContext();
            else
                appContext = context.getApplicationContext();

            SharedPreferences pref = appContext.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);

            _ret = pref.getString(key, _ret);
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "GetSharedPreferences, context: " + context + ", key: " + ", Throwable: " + e.toString());
        }

        return _ret;
    }

    /**
     * Commits an editor holding no edits; when commit reports failure it falls back to apply and
     * logs a debug warning.
     */
    public static void SaveSharedPreferences(Context context)
    {
        try
        {
            Context appContext;
            if (context == null)
                appContext = getApplicationContext();
            else
                appContext = context.getApplicationContext();

            SharedPreferences pref = appContext.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            if (!editor.commit())
            {
                editor.apply();
                if (isDebug())
                    Utile.LogWarn(TAG, "SaveSharedPreferences, context: " + context + ", commit failed, try apply");
            }
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError(TAG, "SaveSharedPreferences, context: " + context + ", Throwable: " + e.toString());
        }
    }

    /**
     * Resolves a native library name to a File through FindLibrary. Returns null for a null or
     * empty name or when no path is found; a thrown error is logged and passed to
     * SDKReportClientBridge.SendError. For a non-empty name the outcome is logged whatever the
     * debug flag.
     */
    public static File GetLibFile(Context context, final String fileName)
    {
        if ((fileName == null) || fileName.isEmpty())
        {
            Log.e(TAG, "GetLibFile, fileName is null or empty");
            return null;
        }

        File _ret = null;

        try
        {
            // FindLibrary returns the empty string, never null, when nothing is found.
            String libPath = FindLibrary(fileName);

            if ((libPath != null) && !libPath.isEmpty())
                _ret = new File(libPath);
        }
        catch (Throwable e)
        {
            String _errMsg = "GetLibFile, Throwable: " + e.toString();
            Log.e(TAG, _errMsg);

            SDKReportClientBridge.SendError(TAG + ", " + _errMsg);
        }

        if (_ret != null)
            Log.d(TAG, "GetLibFile, fileName: " + fileName + ", libPath: " + _ret.getAbsolutePath());
        else
            Log.w(TAG, "GetLibFile, fileName: " + fileName + ", can not be found");

        return _ret;
    }

    /**
     * Asks the class loader that loaded this class for the library's full path by calling its
     * findLibrary method through reflection. Returns the empty string when the loader has no such
     * library or any step throws.
     */
    public static String FindLibrary(String libName)
    {
        String path = "";

        try
        {
            ClassLoader classLoader = Utile.class.getClassLoader();
            Method method = classLoader.getClass().getMethod("findLibrary", String.class);
            method.setAccessible(true);

            path = (String) method.invoke(classLoader, libName);

            // Above API level 29, a path outside the installed APK's directory triggers one
            // CLTools.install call on the same loader, through reflection, followed by a second
            // lookup. For example with sourceDir /data/app/pkg-1/base.apk, curApkDir is
            // /data/app/pkg-1, and a path under it is kept as is.
            if (Build.VERSION.SDK_INT > 29)
            {
                try
                {
                    String curApkPath = getApplication().getApplicationInfo().sourceDir;
                    String curApkDir = new File(curApkPath).getParent();
                    // A null first result makes contains throw; the inner catch logs it and the
                    // null is turned into the empty string below.
                    if (!path.contains(curApkDir))
                    {
                        Class<?> CLTools = Class.forName("com.weltara.sdk.googleplaycore.CLTools");
                        CLTools.getMethod("install", ClassLoader.class).invoke(null, classLoader);
                        path = (String) method.invoke(classLoader, libName);
                    }
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "FindLibrary, R+, Throwable: " + e.toString());
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "FindLibrary, Throwable: " + e.toString());
        }

        if (path == null)
            path = "";

        return path;
    }

    /**
     * Save string to text file.
     *
     * @param context  Current Context
     * @param content  Text content
     * @param fileName Output text file name
     */
    public static void saveToCacheFile(Context context, String content, final String fileName)
    {
        // Writes content to fileName in the MLSDK cache subdirectory, replacing any existing file,
        // encoded with the platform default charset. Failures, including a null content or name,
        // are only logged in debug mode.
        FileOutputStream outStream = null;

        try
        {
            final File dir = new File(Utile.GetCacheDir(context, "MLSDK"));
            try
            {
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogWarn(TAG, "saveToCacheFile, mkdir Throwable: " + e.toString());
            }

            File file = new File(dir, fileName);

            outStream = new FileOutputStream(file);
            outStream.write(content.getBytes());
            outStream.flush();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogWarn(TAG, "saveToCacheFile, write Throwable: " + e.toString());
        }

        if (outStream != null)
        {
            try
            {
                outStream.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogWarn(TAG, "saveToCacheFile, close Throwable: " + e.toString());
            }
        }
    }

    /**
     * Read string from text file.
     *
     * @param context         Current Context
     * @param fileName        Input text file name
     * @param removeCacheFile Remove cache file after read
     * @return Text content
     */
    public static String readFromCacheFile(Context context, final String fileName, final boolean removeCacheFile)
    {
        // Looks in the MLSDK cache subdirectory first and falls back to ML-Logcats; returns the
        // empty string if neither has the file or reading fails.
        String _ret = "";
        FileInputStream fileInputStream = null;

        try
        {
            File cacheFile = new File(Utile.GetCacheDir(context, "MLSDK"), fileName);
            // Fall back to the logcat cache dir
            if (!cacheFile.exists())
                cacheFile = new File(Utile.GetCacheDir(context, "ML-Logcats"), fileName);

            if (cacheFile.exists())
            {
                StringBuilder builder = new StringBuilder();

                fileInputStream = new FileInputStream(cacheFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));

                String line;

                // readLine strips line endings and each line is re-terminated with a newline, so
                // CRLF files come back with LF endings and a non-empty result always ends in a
                // newline.
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                    builder.append("\n");
                }

                _ret = builder.toString();

                try
                {
                    // Closing the reader also closes fileInputStream, so the later close of that
                    // stream acts on an already closed stream.
                    reader.close();
                }
                catch (Throwable e)
                {
                    if (isDebug())
                        Utile.LogWarn(TAG, "readFromCacheFile, close BufferedReader Throwable: " + e.toString());
                }

                try
                {
                    // The file is deleted only after its content has been read and only when
                    // removeCacheFile is true; a failed delete is just logged.
                    if (removeCacheFile && !cacheFile.delete())
                    {
                        if (isDebug())
                            Utile.LogWarn(TAG, "readFromCacheFile, can't delete");
                    }
                }
                catch (Throwable e)
                {
                    if (isDebug())
                        Utile.LogWarn(TAG, "readFromCacheFile, delete Throwable: " + e.toString());
                }
            }
            else
            {
                if (isDebug())
                    Utile.LogDebug(TAG, "readFromCacheFile, can not find file at path: " + cacheFile.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogWarn(TAG, "readFromCacheFile, read Throwable: " + e.toString());
        }

        if (fileInputStream != null)
        {
            try
            {
                fileInputStream.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogWarn(TAG, "readFromCacheFile, close FileInputStream Throwable: " + e.toString());
            }
        }

        return _ret;
    }

    /**
     * Reads the ANR traces file by running cat in a child process and collecting its standard
     * output, skipping blank lines. Standard error is not read, so an unreadable file yields an
     * empty string. If the process cannot be started, the exception text is returned in place of a
     * trace.
     */
    public static String getANRTrace()
    {
        String _ret;
        Process process = null;

        try
        {
            process = Runtime.getRuntime().exec("cat /data/anr/traces.txt");

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder trace = new StringBuilder();

            try
            {
                String line = "";
                while ((line = in.readLine()) != null)
                {
                    if (line != null && !line.isEmpty())
                    {
                        trace.append(line);
                        trace.append("\n");
                    }
                }
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError("getANRTrace, readLine Throwable: " + e.toString());
            }

            _ret = trace.toString();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError("getANRTrace, Throwable: " + e.toString());
            _ret = e.toString();
        }

        if (process != null)
        {
            try
            {
                // Destroying the process after reading ends it even if it is still running.
                process.destroy();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError("getANRTrace, destroy process Throwable: " + e.toString());
            }
        }

        // In debug mode the whole trace, or the error text, is also sent to logcat and the log
        // file.
        if (isDebug())
            Utile.LogWarn("getANRTrace, trace: " + _ret);

        return _ret;
    }

    /**
     * Renders the throwable's full stack trace, including its causes, into a string through a
     * PrintWriter over a StringWriter; a null throwable gives the empty string.
     */
    public static String getStackTrace(Throwable throwable)
    {
        String _ret = "";
        StringWriter writer = null;
        PrintWriter printWriter = null;

        try
        {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);

            _ret = writer.toString();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError("getStackTrace, Throwable: " + e.toString());
        }

        if (printWriter != null)
        {
            try
            {
                printWriter.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError("getStackTrace, close PrintWriter Throwable: " + e.toString());
            }
        }

        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError("getStackTrace, close Writer Throwable: " + e.toString());
            }
        }

        return _ret;
    }

    /**
     * Dumps the current logcat buffer with logcat -d, which prints and exits, and returns the kept
     * lines joined by newlines. When saveToFile is true, the same lines are also written to a file
     * in the MLSDK cache subdirectory, where readFromCacheFile looks first. If starting logcat
     * fails, the exception text is returned instead.
     */
    public static String getLogcat(boolean saveToFile, String fileName)
    {
        Process logcatProc = null;
        String _ret;
        BufferedReader mReader = null;
        InputStreamReader mInputStreamReader = null;
        FileOutputStream logcatOutStream = null;

        try
        {
            logcatProc = Runtime.getRuntime().exec("logcat -d");

            mInputStreamReader = new InputStreamReader(logcatProc.getInputStream());
            mReader = new BufferedReader(mInputStreamReader);
            StringBuilder log = new StringBuilder();

            String line;

            if (saveToFile)
            {
                // A missing name becomes Logcat- plus the current time in milliseconds plus .txt,
                // so dumps made in different milliseconds get distinct files.
                if ((fileName == null) || fileName.isEmpty())
                    fileName = "Logcat-" + System.currentTimeMillis() + ".txt";

                try
                {
                    // Passes a null context, so GetCacheDir falls back to the reflective
                    // application context.
                    final File dir = new File(Utile.GetCacheDir(null, "MLSDK"));
                    if (!dir.exists())
                        dir.mkdirs();

                    File logcatFile = new File(dir, fileName);

                    // Truncates any file of the same name. If opening fails, logcatOutStream stays
                    // null and the dump is still returned without a file copy.
                    logcatOutStream = new FileOutputStream(logcatFile);
                }
                catch (Throwable e)
                {
                    if (isDebug())
                        Utile.LogError("getLogcat, saveToFile Throwable: " + e.toString());
                }
            }

            try
            {
                while ((line = mReader.readLine()) != null)
                {
                    if (line == null || line.isEmpty())
                        continue;


                    // Drops empty lines, lines mentioning Unable to find libmoba, and lines with
                    // UnityEngineDebug.cpp or .cpp Line: from both the returned text and the file.
                    if (line.contains("Unable to find libmoba"))
                    {
                        continue;
                    } else if (line.contains("UnityEngineDebug.cpp") || line.contains(".cpp Line:")) {
                        continue;
                    }

                    log.append(line);
                    log.append("\n");

                    if (saveToFile && logcatOutStream != null)
                    {
                        try
                        {
                            // Each kept line is written and flushed on its own, so the file holds
                            // every line read before any later failure.
                            logcatOutStream.write((line + "\n").getBytes());
                            logcatOutStream.flush();
                        }
                        catch (Throwable e)
                        {
                            if (isDebug())
                                Utile.LogError("getLogcat, saveToFile write Throwable: " + e.toString());
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Utile.LogError("getLogcat, readLine Throwable: " + e.toString());
            }

            _ret = log.toString();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Utile.LogError("getLogcat, Throwable: " + e.toString());
            _ret = e.toString();
        }

        // Cleanup runs in order file, reader, underlying stream reader, then the process; each
        // close is guarded so one failure does not skip the rest.
        if (logcatOutStream != null)
        {
            try
            {
                logcatOutStream.close();
            } catch (Throwable e) {
                if (isDebug())
                    Utile.LogError("getLogcat, close FileOutputStream Throwable: " + e.toString());
            }
        }

        if (mReader != null)
        {
            try
            {
                mReader.close();
            } catch (Throwable e) {
                if (isDebug())
                    Utile.LogError("getLogcat, close BufferedReader Throwable: " + e.toString());
            }
        }

        if (mInputStreamReader != null)
        {
            try
            {
                mInputStreamReader.close();
            } catch (Throwable e) {
                if (isDebug())
                    Utile.LogError("getLogcat, close InputStreamReader Throwable: " + e.toString());
            }
        }

        if (logcatProc != null)
        {
            try
            {
                logcatProc.destroy();
            } catch (Throwable e) {
                if (isDebug())
                    Utile.LogError("getLogcat, destroy process Throwable: " + e.toString());
            }
        }

        return _ret;
    }
}
