/*
 * Loads the single native library "bytebench" through the loader held by the parent class.
 * loadLibs uses the custom loader if one was installed, else the default one, and records the
 * outcome in a static flag that isLibsLoaded reports.
 */
package com.evnoza.tools;

import java.util.ArrayList;
import java.util.List;

public class BXByteBenchLibsLoader extends BXNativeLibsLoader {
    private static final String TAG = "ByteBenchLIbsLoader";
    private static volatile boolean isLibsLoaded = false;

    protected static ArrayList<LibraryReferenceNode> sLibraryReferenceList = new ArrayList<>();

    public static void loadLibs() {

        // already loaded
        if (isLibsLoaded) {
            return;
        }

        List<String> listLibs = new ArrayList<String>();
        listLibs.add("bytebench");

        // The flag is set only after the loader reports success, so a failed attempt leaves it
        // false and a later call tries again.
        if (mLibraryLoader == null) {
            if (!sDefaultLibraryLoader.onLoadNativeLibs(listLibs)) {
                isLibsLoaded = false;
                return;
            }
        } else {
            if (!mLibraryLoader.onLoadNativeLibs(listLibs)) {
                isLibsLoaded = false;
                return;
            }
        }

        isLibsLoaded = true;
    }

    public static boolean isLibsLoaded() {
        return isLibsLoaded;
    }
}
