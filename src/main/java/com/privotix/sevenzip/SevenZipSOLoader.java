/*
 * Names the native library "7zip" loaded by SevenZipInterface, and returns the path that
 * Utile.FindLibrary gives for it.
 */
package com.privotix.sevenzip;

import com.privotix.unityplugin.Utile;

public class SevenZipSOLoader {
    private static final String TAG = "SevenZipSOLoader";

    public static final String LibName = "7zip";

    public static String getSOFullPath() {
        return Utile.FindLibrary(LibName);
    }
}
