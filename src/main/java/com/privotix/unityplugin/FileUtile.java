/*
 * Reads files packaged as app assets through an AssetManager that SetAssetManager must supply
 * first; until then every query returns 0, false or null. GetFileSize and ReadFile each open the
 * asset, take its size from available() and close the stream themselves. Failures are logged only
 * when Utile.isDebug() is true, and failures to open are not logged at all.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.InputStream;

public class FileUtile {
    private static final String TAG = "MobaGame-FileUtile";
    private static AssetManager mAssetManager = null;

    public static void SetAssetManager(AssetManager assetManager){
        mAssetManager = assetManager;
    }

    public static boolean IsFileExist(String filePath) {
        // A missing asset and an asset that reports zero bytes both give false.
        return GetFileSize(filePath) > 0;
    }

    public static int GetFileSize(String filePath){
        if(null==mAssetManager) return 0;
        int read = 0;
        InputStream is  = null;
        try{
            is = mAssetManager.open(filePath);
            if(null==is) return 0;
        } catch(Throwable throwable){
        }
        // is is still null here when open threw, so read stays 0 and the close is skipped.
        if(null!=is){
            try {
                read = is.available();
            } catch (Throwable tr) {
                if(Utile.isDebug()) Utile.LogError(TAG, "GetFileSize, available Throwable: " + tr.toString());
            }

            try {
                is.close();
            } catch (Throwable tr) {
                if(Utile.isDebug()) Utile.LogError(TAG, "GetFileSize, close Throwable: " + tr.toString());
            }
        }

        return read;
    }

    /**
     * Nothing is returned to the caller; a failure to list is logged in debug builds.
     */
    public static void ListAllFiles(String path){
        if(null==mAssetManager) return;

        try {
            mAssetManager.list(path);
        }catch(Throwable throwable){
            if(Utile.isDebug()) Utile.LogError(TAG, "ListAllFiles, Throwable: " + throwable.toString());
        }
    }

    /**
     * Returns null when no AssetManager is set, when the open fails or when available() reports 0;
     * otherwise it returns the bytes actually read.
     */
    public static byte[] ReadFile(String filePath){
        if(null==mAssetManager) return null;
        byte[] result = null;
        InputStream is  = null;
        try{
            is = mAssetManager.open(filePath);
            if(null==is) return null;
        } catch(Throwable throwable){
        }
        if(null!=is){
            int read = 0;
            try {
                read = is.available();
            } catch (Throwable tr) {
                if(Utile.isDebug()) Utile.LogError(TAG, "ReadFile, available Throwable: " + tr.toString());
            }

            if(read > 0) {
                try {
                    // The buffer is sized from available(), and reads repeat until it is full.
                    result = new byte[read];
                    int off = 0, n;
                    while (off < read && (n = is.read(result, off, read - off)) > 0) off += n;
                    // If the stream ends early, for example after 60 of 100 expected bytes, the
                    // array is trimmed to 60 so callers get no trailing zeros.
                    if (off < read) result = java.util.Arrays.copyOf(result, off);
                } catch (Throwable tr) {
                    if(Utile.isDebug()) Utile.LogError(TAG, "ReadFile, read Throwable: " + tr.toString());
                }
            }

            // Closing runs even when available() or the read failed.
            try {
                is.close();
            } catch (Throwable tr) {
                if(Utile.isDebug()) Utile.LogError(TAG, "ReadFile, close Throwable: " + tr.toString());
            }
        }

        return result;
    }

}
