/*
 * Resolves and caches two filesystem locations: a writable persistent data directory and an assets
 * subdirectory beneath it. A Context must be registered through setContext before the lookups that
 * need it. GetPersistentDataPath takes the first usable of three places: a path saved in
 * SharedPreferences, the external files directory, or the internal files directory. It caches the
 * result in a static and saves it back to preferences. GetAssetsDataRelativePath reads a manifest
 * meta-data override once, and GetPersistentAssetsDataPath joins the two paths and creates the
 * directory.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class DeviceEnvironment {

    private static final String TAG = "MLSDK-DeviceEnvironment";

    /**
     * Held weakly so this static does not keep the Context alive; once that Context is collected,
     * get() yields null and the lookups below cannot use it.
     */
    private static WeakReference<Context> sContextWeakRef = null;
    /**
     * The leading and trailing slashes let it be joined directly after the persistent path; a
     * manifest value "dragon2019" is stored as "/dragon2019/assets/".
     */
    private static String mAssetsDataRelativePath = "/dragon2017/assets/";  //读取assets相关资源使用
    /**
     * Empty means not resolved yet; GetPersistentDataPath returns any non-empty value at once,
     * without checking it again.
     */
    private static String mPersistentDataPath = "";  // 可读可写的目录
    /**
     * Set after the first GetAssetsDataRelativePath call whether or not the meta-data read
     * succeeded, so the manifest is read at most once and a SetAssetsDataRelativePath made after
     * that call is kept.
     */
    private static boolean hasReadFromXml = false;

    ////////// public //////////////////////////////////////////////////////////

    public static void setContext(Context context) {
        if (context == null)
            return;
        sContextWeakRef = new WeakReference<Context>(context);
    }

    /**
     * Null or empty input is rejected and the current value is kept; the value is stored as given,
     * so the caller must supply its own slashes.
     */
    public static void SetAssetsDataRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            Log.e(TAG, "SetAssetsDataRelativePath, relative path is null or empty");
            return;
        }
        mAssetsDataRelativePath = relativePath;
        Log.d(TAG, "SetAssetsDataRelativePath: " + mAssetsDataRelativePath);
    }

    public static String GetAssetsDataRelativePath() {
        if (!hasReadFromXml) {
            try {
                Context context = null;
                if (sContextWeakRef != null) {
                    context = sContextWeakRef.get();
                }
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                String relativePath = bundle.getString("_mlsdk_asset_relative_path");
                if (relativePath != null && !relativePath.isEmpty()) {
                    // A name other than the two expected ones is only logged; it is still used to
                    // build the path.
                    if (!relativePath.equals("dragon2017") && !relativePath.equals("dragon2019")) {
                        Log.e(TAG, "GetAssetsDataRelativePath, current value is neither dragon2017 nor dragon2019: " + relativePath);
                    }
                    mAssetsDataRelativePath = "/" + relativePath + "/assets/";
                }
            } catch (Throwable e) {
                // Any failure in the manifest lookup ends up here; the default or previously set
                // value stays in place.
                Log.e(TAG, "GetAssetsDataRelativePath, NameNotFoundException: " + e.toString());
            }
            hasReadFromXml = true;
        }
        return mAssetsDataRelativePath;
    }

    /**
     * Joins the persistent path with the assets relative path, creating the directories if absent:
     * "/data/x" and "/dragon2017/assets/" give "/data/x/dragon2017/assets". File drops that
     * trailing slash, so one is appended again before returning. Returns empty only when no
     * persistent path can be found.
     */
    public static String GetPersistentAssetsDataPath() {
        String persistentDataPath = GetPersistentDataPath();
        if (persistentDataPath == null || persistentDataPath.isEmpty()) {
            Log.e(TAG, "GetPersistentAssetsDataPath, persistent data path is null or empty");
            return "";
        }

        String pathString = "";
        try {
            File file = new File(persistentDataPath, GetAssetsDataRelativePath());
            pathString = file.getAbsolutePath();
            if (!file.exists()) {
                Log.d(TAG, "GetPersistentAssetsDataPath, mkdirs: " + pathString);
                file.mkdirs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + e.toString());
        }

        // 判断是否已经末尾追加了'/'
        if (!pathString.endsWith("/"))
            pathString += "/";

        return pathString;
    }

    /**
     * A path found in the external or internal directory is also written to preferences, so later
     * launches can reuse it, provided the preferences could be opened.
     */
    public static String GetPersistentDataPath() {
        if (mPersistentDataPath != null && !mPersistentDataPath.isEmpty())
            return mPersistentDataPath;

        Context context = null;
        if (sContextWeakRef != null) {
            context = sContextWeakRef.get();
        }

        SharedPreferences settings = null;
        try {
            // Mode 0 is private to the app; if this line fails, settings stays null and the later
            // saves are skipped.
            settings = context.getSharedPreferences("DeviceSettings", 0);
            String persistPath = settings.getString("__x__PersistPath_x__KEY__", "");

            // The saved path is checked for writability again, since storage can change between
            // launches; the check writes and deletes a probe file.
            if (!persistPath.isEmpty() && IsPathWriteable(persistPath)) {
                mPersistentDataPath = persistPath;
                Log.d(TAG, "GetPersistentDataPath, cached path: " + mPersistentDataPath);
                return mPersistentDataPath;
            } else {
                Log.w(TAG, "GetPersistentDataPath, empty or not writeable cached path: " + persistPath);
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 1: " + e.toString());
        }

        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught and the internal directory is tried next.
            File filesDir = context.getExternalFilesDir("");
            String absolutePath = filesDir.getAbsolutePath();
            if (!absolutePath.isEmpty() && IsPathWriteable(absolutePath)) {
                mPersistentDataPath = absolutePath;
                Log.d(TAG, "GetPersistentDataPath, external file path: " + mPersistentDataPath);
                SavePersistentDataPathToSharedPreferences(settings, "__x__PersistPath_x__KEY__", mPersistentDataPath);
                return mPersistentDataPath;
            } else {
                Log.w(TAG, "GetPersistentDataPath, empty or not writeable external file path: " + absolutePath);
            }

        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 2: " + e.toString());
        }

        try {
            File filesDir = context.getFilesDir();
            String absolutePath = filesDir.getAbsolutePath();
            // The internal files directory is accepted without a write probe.
            if (!absolutePath.isEmpty()) {
                mPersistentDataPath = absolutePath;
                Log.d(TAG, "GetPersistentDataPath, file path: " + mPersistentDataPath);
                SavePersistentDataPathToSharedPreferences(settings, "__x__PersistPath_x__KEY__", mPersistentDataPath);
                return mPersistentDataPath;
            } else {
                Log.w(TAG, "GetPersistentDataPath, empty file path: " + mPersistentDataPath);
            }

        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + e.toString());
        }

        // Reached only when all three sources failed; the empty result is not cached, so the next
        // call tries them all again.
        Log.e(TAG, "GetPersistentDataPath, can not get persistent data path");
        return "";
    }

    public static native int NativeGetCPUArchitecture();

    public static native int NativeGetIL2CPPVersion();

    //设置持久化数据保存地址
    public static void SetPersistentDataPath(String path) {
        // Stores the value as given and replaces any cached path; it is not saved to preferences,
        // so it lasts only for this process.
        Log.d(TAG, "SetPersistentDataPath, path: " + path);
        mPersistentDataPath = path;
        try {
            File file = new File(mPersistentDataPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "SetPersistentDataPath, Throwable: " + e.toString());
        }
    }

    /**
     * Tests a directory by creating and then deleting a probe file with a fixed name inside it,
     * removing any leftover probe file first. Returns true only if none of these steps throws.
     */
    public static boolean IsPathWriteable(String path) {
        if (path == null || path.isEmpty())
            return false;

        try {
            String tempStr = "____x_y_z____";
            File file = new File(path, tempStr);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            file.delete();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "IsPathWriteable, Throwable: " + e.toString());
            return false;
        }
    }

    ////////// private //////////////////////////////////////////////////////////

    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences settings, String key, String value) {
        // Nothing is written when the preferences could not be opened or when the key or value is
        // empty.
        if (settings == null || key == null || value == null ||
                key.isEmpty() || value.isEmpty()) {
            return;
        }

        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            // commit writes synchronously and reports whether it succeeded; if it returns false,
            // the same change is queued again through apply.
            if (!editor.commit()) {
                editor.apply();
            }
        } catch (Throwable e) {
            Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + e.toString());
        }
    }
}
