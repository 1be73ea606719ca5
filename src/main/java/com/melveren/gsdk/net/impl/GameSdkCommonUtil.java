/*
 * Provides two process-wide helpers: one finds or creates a "gsdk" folder under the app's files
 * directory, and the other returns a single shared cached thread pool.
 */
package com.melveren.gsdk.net.impl;

import com.melveren.gsdk.org.chromium.base.ContextUtils;
import com.melveren.gsdk.org.chromium.base.annotations.JNINamespace;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@JNINamespace("cronet")
public class GameSdkCommonUtil {
    private static final String TAG = "GameSdkCommonUtil";

    /**
     * Created when the class loads and never reassigned, so every call to getCachedThreadPool
     * returns this same pool.
     */
    private static ExecutorService sCachedThreadPool = Executors.newCachedThreadPool();

    public static String createGameSdkFileDir() {
        String storageRootDir = "";
        try {
            File storageRootDirFile = ContextUtils.getApplicationContext().getFilesDir();
            if (null != storageRootDirFile) {
                storageRootDirFile = new File(storageRootDirFile.getAbsolutePath(), "gsdk");
                // exists() is checked first because mkdirs() returns false for a folder that
                // already exists. Any failure, including the exception thrown just below, leaves
                // the result as the empty string.
                if (storageRootDirFile.exists() || storageRootDirFile.mkdirs()) {
                    storageRootDir = storageRootDirFile.getAbsolutePath();
                } else {
                    throw new Exception("create root storage path fail");
                }
            }
        } catch (Throwable e) {
        }

        return storageRootDir;
    }

    public static ExecutorService getCachedThreadPool() {
        return sCachedThreadPool;
    }
}
