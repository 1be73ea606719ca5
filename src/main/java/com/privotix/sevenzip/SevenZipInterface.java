/*
 * Loads the 7zip native library once, when the class initializes, and declares the JNI entry
 * points that extract an APK asset or a file on disk into a directory. Each extract call reports
 * through an ISevenZipNativeCallback and takes an input buffer size. getVersion lazily fetches the
 * LZMA version string and caches it.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.util.Log;

/**
 * 本地方法接口类
 */
public class SevenZipInterface {
    private static final String TAG = "SevenZipInterface";

    /**
     * 16384*1024 = 16777216 bytes; SevenZipManager substitutes this when a caller passes a buffer
     * size of zero or less.
     */
    public static final long DEFAULT_IN_BUF_SIZE = 16384*1024;// 16M

    static {
        try {
            // A load failure is only logged, so the class still initializes; later native calls
            // then throw, which getVersion catches.
            System.loadLibrary(SevenZipSOLoader.LibName);
        } catch (Throwable e) {
            Log.e(TAG, "static, 7zip loadLibrary, Throwable: " + e.toString());
        }
    }
    private static String mVersion = "";

    public static String getVersion() {
        // An empty value counts as not yet fetched, so a native call that failed or returned empty
        // is tried again on the next call.
        if(mVersion == null || mVersion.isEmpty()) {
            synchronized (SevenZipInterface.class) {
                if(mVersion == null || mVersion.isEmpty()) {
                    try {
                        mVersion = nativeGetLzmaVersion();
                    } catch (Throwable e) {
                        Log.e(TAG, "getVersion, Throwable: " + e.toString());
                    }
                }
            }
        }

        return mVersion;
    }

    // native方法, 获取lzma版本
    private static native String nativeGetLzmaVersion();
    // native方法, 解压APK Asset文件
    public static native int nativeExtractAsset(final AssetManager assetManager,
                                                final String filePath,
                                                final String outputDir,
                                                final ISevenZipNativeCallback callback,
                                                final long bufSize);
    // native方法, 解压指定文件到指定目录
    public static native int nativeExtractFile(final String filePath,
                                               final String outputDir,
                                               final ISevenZipNativeCallback callback,
                                               final long bufSize);
}
