package com.evnoza.tools;

import android.content.Context;

import java.io.File;

/**
 * Loads a native library without letting a failure escape: from the app's native library
 * directory when the file is there, else by name from the system's library path.
 */
public class BXSafelyLibsLoader {
    private static final String TAG = "BXSafelyLibsLoader";

    /**
     * Returns whether the library is loaded; a failure is logged.
     */
    public static boolean loadLibrary(String libName, Context context) {
        try {
            if (context != null && context.getApplicationInfo().nativeLibraryDir != null) {
                File file = new File(context.getApplicationInfo().nativeLibraryDir, "lib" + libName + ".so");
                if (file.isFile()) {
                    System.load(file.getAbsolutePath());
                    return true;
                }
            }
            System.loadLibrary(libName);
            return true;
        } catch (Throwable t) {
            BXLogUtils.e(TAG, "loadLibrary " + libName + ": " + t);
            return false;
        }
    }
}
