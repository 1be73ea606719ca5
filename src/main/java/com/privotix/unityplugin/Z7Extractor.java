/*
 * Wraps a native extractor behind Java entry points that check their arguments, prepare the output
 * directory and then hand the work to native methods. Failures come back two ways: as an error
 * code from Z7ErrorCode in the return value, and through IExtractCallback.onError when a callback
 * is given. startExtractAsset runs the asset extraction on a background thread and turns each
 * callback into a Handler message. In that message, arg1 holds an EXTRACT_MSG_* kind, arg2 holds a
 * number and obj holds a string. getVersion keeps the native version string in a static field.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class Z7Extractor {

  private static final String TAG = "MobaGame-Z7";

  public static final int EXTRACT_MSG_START = 0;
  public static final int EXTRACT_MSG_GET_FILENUM = 1;
  public static final int EXTRACT_MSG_PROGRESS = 2;
  public static final int EXTRACT_MSG_ERROR = 3;
  public static final int EXTRACT_MSG_SUCCEED = 4;

  private static String mVersion = "";

  /**
   * The native version string is fetched lazily and cached. If the native call throws, the error
   * is logged and the still-empty value is returned, so the next call tries again.
   */
  public static String getVersion() {
    if (mVersion == null || mVersion.isEmpty()) {
      try {
        mVersion = GetLzmaVersion();
      } catch (Throwable e) {
        Log.e(TAG, "getVersion, Throwable: " + e.toString());
      }
    }
    return mVersion;
  }

  /**
   * 0x1000000 is 16,777,216 bytes. The overloads without a size pass this value through to the
   * native call as inBufSize.
   */
  public static final long DEFAULT_IN_BUF_SIZE = 0x1000000; // 16M

  public static void startExtractAsset(
      final AssetManager assetManager,
      final String fileName,
      final String outputDir,
      final Handler handler) {
    startExtractAsset(assetManager, fileName, outputDir, handler, DEFAULT_IN_BUF_SIZE);
  }

  /**
   * Each call starts a new, untracked thread. The callback runs on that worker thread, and the
   * Handler moves each event onto its own looper. The message fields are filled as follows: arg1
   * holds the EXTRACT_MSG_* kind, arg2 holds the file count, byte count or error code, and obj
   * holds the file path or error text.
   */
  public static void startExtractAsset(
      final AssetManager assetManager,
      final String fileName,
      final String outputDir,
      final Handler handler,
      final long inBufSize) {
    try {
      Thread thread =
          new Thread() {
            @Override
            public void run() {
              try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
              } catch (Throwable e) {
                // Keep the default priority.
              }
              int ret = extractAsset(
                  assetManager,
                  fileName,
                  outputDir,
                  new IExtractCallback() {
                    @Override
                    public void onStart() {
                      Message message = Message.obtain();
                      message.arg1 = EXTRACT_MSG_START;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void onGetFileNum(int fileNum) {
                      Message message = Message.obtain();
                      message.arg1 = EXTRACT_MSG_GET_FILENUM;
                      message.arg2 = fileNum;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void onProgress(String filePath, long doneBytes) {
                      Message message = Message.obtain();
                      message.arg1 = EXTRACT_MSG_PROGRESS;
                      message.arg2 = (int) doneBytes;
                      // A null path is sent as an empty string, so receivers can cast obj to
                      // String without a null check.
                      message.obj = (filePath == null ? "" : filePath);
                      handler.sendMessage(message);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                      Message message = Message.obtain();
                      message.arg1 = EXTRACT_MSG_ERROR;
                      message.arg2 = errorCode;
                      message.obj = (errorMsg == null ? "" : errorMsg);
                      handler.sendMessage(message);
                    }

                    @Override
                    public void onSucceed() {
                      Message message = Message.obtain();
                      message.arg1 = EXTRACT_MSG_SUCCEED;
                      handler.sendMessage(message);
                    }
                  },
                  inBufSize);
              // When extractAsset catches a Throwable, it returns this code without invoking the
              // callback. This message is how the handler learns of that failure.
              if (ret == Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE) {
                Message message = Message.obtain();
                message.arg1 = EXTRACT_MSG_ERROR;
                message.arg2 = ret;
                message.obj = "extractAsset, Throwable";
                handler.sendMessage(message);
              }
            }
          };
      thread.setName("MobaGame-Z7-StartExtractAsset");
      thread.start();
    } catch (Throwable e) {
      Log.e(TAG, "StartExtractAsset, Throwable: " + e.toString());
    }
  }

  public static int extractAsset(
      AssetManager assetManager, String fileName, String outputDir, IExtractCallback callback) {
    return extractAsset(assetManager, fileName, outputDir, callback, DEFAULT_IN_BUF_SIZE);
  }

  /**
   * The checks run in this order: assetManager, then fileName, then outputDir. The first one that
   * fails calls onError, if a callback exists, and returns its own code. A null callback is
   * allowed and is passed to the native call unchanged.
   */
  public static int extractAsset(
      AssetManager assetManager,
      String fileName,
      String outputDir,
      IExtractCallback callback,
      long inBufSize) {
    try {
      if (assetManager == null) {
        if (callback != null) {
          callback.onError(Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE_ASSETMANAGER, "extractAsset, assetManager is null");
        }
        return Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE_ASSETMANAGER;
      }
      if (TextUtils.isEmpty(fileName)) {
        if (callback != null) {
          callback.onError(Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE_FILE_NAME, "extractAsset, fileName is null or empty");
        }
        return Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE_FILE_NAME;
      }
      if (TextUtils.isEmpty(outputDir)) {
        if (callback != null) {
          callback.onError(Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE_OUTPUTDIR, "extractAsset, outputDir is null or empty");
        }
        return Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE_OUTPUTDIR;
      }
      try {
        File folder = new File(outputDir);
        // A plain file sitting at the output path is deleted so that mkdirs below can create the
        // directory there. Problems while preparing the directory are logged and reported but do
        // not stop the call; the native extraction still runs.
        if (folder.exists() && !folder.isDirectory()) {
          folder.delete();
          String msg = "MobaGame-Z7, extractAsset, prepareOutputDir, is not directory: " + outputDir;
          Log.e(TAG, msg);
          SDKReportClientBridge.SendError(msg);
        }
        if (!folder.exists()) {
          if (!folder.mkdirs()) {
            String msg = "MobaGame-Z7, extractAsset, prepareOutputDir, mkdirs failed: " + outputDir;
            Log.e(TAG, msg);
            SDKReportClientBridge.SendError(msg);
          }
        }
      } catch (Throwable e) {
        String msg =
            "MobaGame-Z7, extractAsset, prepareOutputDir, dir: " + outputDir + ", Throwable: " + e.toString();
        Log.e(TAG, msg);
        SDKReportClientBridge.SendError(msg);
      }
      return ExtractAsset(assetManager, fileName, outputDir, callback, inBufSize);
    } catch (Throwable e) {
      String msg = "MobaGame-Z7, extractAsset, Throwable: " + e.toString();
      Log.e(TAG, msg);
      SDKReportClientBridge.SendError(msg);
      return Z7ErrorCode.EXTRACT_ASSET_ERROR_CODE;
    }
  }

  public static int extractFile(String filePath, String outputDir, IExtractCallback callback) {
    return extractFile(filePath, outputDir, callback, DEFAULT_IN_BUF_SIZE);
  }

  /**
   * This follows the same steps as extractAsset for a file on disk. Validation order is an empty
   * path, then a missing source file, then an empty outputDir, each with its own code. A native
   * failure that throws returns the generic file error code.
   */
  public static int extractFile(
      String filePath, String outputDir, IExtractCallback callback, long inBufSize) {
    try {
      if (TextUtils.isEmpty(filePath)) {
        if (callback != null) {
          callback.onError(Z7ErrorCode.EXTRACT_FILE_ERROR_CODE_FILE_PATH, "extractFile, filePath is null or empty");
        }
        return Z7ErrorCode.EXTRACT_FILE_ERROR_CODE_FILE_PATH;
      }
      File srcFile = new File(filePath);
      if (!srcFile.exists()) {
        if (callback != null) {
          callback.onError(Z7ErrorCode.EXTRACT_FILE_ERROR_CODE_FILE_NOT_EXISTS, "extractFile, filePath not exists: " + filePath);
        }
        return Z7ErrorCode.EXTRACT_FILE_ERROR_CODE_FILE_NOT_EXISTS;
      }
      if (TextUtils.isEmpty(outputDir)) {
        if (callback != null) {
          callback.onError(Z7ErrorCode.EXTRACT_FILE_ERROR_CODE_OUTPUTDIR, "extractFile, outputDir is null or empty");
        }
        return Z7ErrorCode.EXTRACT_FILE_ERROR_CODE_OUTPUTDIR;
      }
      try {
        File folder = new File(outputDir);
        if (folder.exists() && !folder.isDirectory()) {
          folder.delete();
          String msg = "MobaGame-Z7, extractFile, prepareOutputDir, is not directory: " + outputDir;
          Log.e(TAG, msg);
          SDKReportClientBridge.SendError(msg);
        }
        if (!folder.exists()) {
          if (!folder.mkdirs()) {
            String msg = "MobaGame-Z7, extractFile, prepareOutputDir, mkdirs failed: " + outputDir;
            Log.e(TAG, msg);
            SDKReportClientBridge.SendError(msg);
          }
        }
      } catch (Throwable e) {
        String msg =
            "MobaGame-Z7, extractFile, prepareOutputDir, dir: " + outputDir + ", Throwable: " + e.toString();
        Log.e(TAG, msg);
        SDKReportClientBridge.SendError(msg);
      }
      return ExtractFile(filePath, outputDir, callback, inBufSize);
    } catch (Throwable e) {
      String msg = "MobaGame-Z7, extractFile, Throwable: " + e.toString();
      Log.e(TAG, msg);
      SDKReportClientBridge.SendError(msg);
      return Z7ErrorCode.EXTRACT_FILE_ERROR_CODE;
    }
  }

  /**
   * Each method matches one EXTRACT_MSG_* constant in startExtractAsset, which forwards it as a
   * Handler message. onGetFileNum passes the count and onProgress passes the current file and
   * bytes done.
   */
  public static interface IExtractCallback {
    public void onStart();

    public void onGetFileNum(int fileNum);

    public void onProgress(String nowFile, long doneBytes);

    public void onError(int errorCode, String errorMsg);

    public void onSucceed();
  }

  private static native int ExtractAsset(
      AssetManager assetManager,
      String fileName,
      String outputDir,
      IExtractCallback callback,
      long inBufSize);

  private static native int ExtractFile(
      String filePath, String outputDir, IExtractCallback callback, long inBufSize);

  private static native String GetLzmaVersion();

}
