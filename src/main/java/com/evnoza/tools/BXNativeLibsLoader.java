/*
 * Holds the shared state for loading native libraries: a context, a default loader and an optional
 * replacement loader. Subclasses such as BXByteBenchLibsLoader read mLibraryLoader and fall back
 * to sDefaultLibraryLoader when it is null. The default loader goes through the names in order via
 * BXSafelyLibsLoader, using the stored context.
 */
package com.evnoza.tools;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class BXNativeLibsLoader {

    private static final String TAG = "BXNativeLibsLoader";

    /**
     * The default loader reads this at load time, so setContext has to come before loading to take
     * effect.
     */
    private static Context sContext;
    public static synchronized void setContext(Context context) {
        sContext = context;
    }

    public static class DefaultLibraryLoader implements ILibraryLoader {

        @Override
        public boolean onLoadNativeLibs(List<String> listLibNames) {
            Log.e(TAG, "Load library start...");
            long startTime = System.currentTimeMillis();

            for (String strLibName : listLibNames) {
                long loadStartTime = System.currentTimeMillis();
                // Returns false at the first library that fails, and the names after it are not
                // attempted.
                if (BXSafelyLibsLoader.loadLibrary(strLibName, sContext) == false) {
                    Log.e(TAG, "loadLibrary " + strLibName + " failed");
                    return false;
                }
                long loadEndTime = System.currentTimeMillis();
                Log.e(TAG, "Load " + strLibName + " cost " + (loadEndTime - startTime) + "ms");

                Log.w(TAG, "Finish loadLibrary " + strLibName + " cost time:" + (System.currentTimeMillis() - loadStartTime));

                // Because startTime moves to each load's end, the "cost" figure counts from when
                // the previous library finished, while the Log.w figure covers only this library.
                startTime = loadEndTime;
            }
            return true;
        }
    }

    public static class LibraryReferenceNode {
        public String  strLibName;
        public volatile boolean isLoaded = false;
        public LibraryReferenceNode(String libName) {
            strLibName = libName;
            isLoaded = false;
        }
    }

    public interface ILibraryLoader {
        boolean onLoadNativeLibs(List<String> listLibNames);
    }

    protected static ILibraryLoader sDefaultLibraryLoader = new DefaultLibraryLoader();
    /**
     * Null means sDefaultLibraryLoader is used; set it through setLibraryLoad, and pass null to go
     * back to the default.
     */
    protected static ILibraryLoader mLibraryLoader = null;

    public static void setLibraryLoad(ILibraryLoader libraryLoader) {
        mLibraryLoader = libraryLoader;
    }
}
