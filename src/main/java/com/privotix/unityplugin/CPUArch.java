/*
 * Works out the device CPU architecture as an int code (0 unknown, 1 x86, 2 arm, 3 arm64) and maps
 * it to a native-library folder name. The static initializer checks through reflection on the
 * class loader's findLibrary whether libunitycommon exists. If it does, the initializer loads the
 * library and takes the code from nativeGetCPUArchitecture. set lets callers replace the cached
 * value. get falls back to reading the application's nativeLibraryDir while the value is UNKNOWN,
 * using the current Application found through ActivityThread reflection if no Context is passed.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Method;

public class CPUArch {
    private static final String TAG = "MobaGame-CPUArch";
    
    /**
     * Constants are declared in value order, so each ordinal equals its value; set relies on this
     * when it compares ordinal() with an int code.
     */
    private enum eCPUArchitecture {
        UNKNOWN(0),
        x86(1),
        arm(2),
        arm64(3);
        
        private final int value;
        
        eCPUArchitecture(int value) {
            this.value = value;
        }
        
        /**
         * Any unmatched code gives UNKNOWN, e.g. 7.
         */
        public static eCPUArchitecture fromInt(int value) {
            for (eCPUArchitecture verboseEnum : values()) {
                if (verboseEnum.value == value) {
                    return verboseEnum;
                }
            }
            return UNKNOWN;
        }
    }
    
    private static eCPUArchitecture mCPUArchitecture = eCPUArchitecture.UNKNOWN;
    
    private static native int nativeGetCPUArchitecture();
    
    static {
        try {
            // 先通过 findLibrary 确认 libunitycommon.so 存在, 再加载
            ClassLoader loader = CPUArch.class.getClassLoader();
            // The library is loaded only if the loader reports a path for it, so when it is absent
            // the value stays UNKNOWN. Any reflection failure, such as a loader with no public
            // findLibrary, is caught and also leaves UNKNOWN.
            Method findLibraryMethod = loader.getClass().getMethod("findLibrary", String.class);
            findLibraryMethod.setAccessible(true);
            String nativeLib = (String) findLibraryMethod.invoke(loader, "unitycommon");
            if (nativeLib != null && !nativeLib.isEmpty()) {
                System.loadLibrary("unitycommon");
                int rc = nativeGetCPUArchitecture();
                // Any other native code leaves the value UNKNOWN, so get later falls back to the
                // directory check.
                if (rc == 1) {
                    mCPUArchitecture = eCPUArchitecture.x86;
                } else if (rc == 2) {
                    mCPUArchitecture = eCPUArchitecture.arm;
                } else if (rc == 3) {
                    mCPUArchitecture = eCPUArchitecture.arm64;
                }
                Log.d(TAG, "static, CPUArchitecture: " + rc + "(" + mCPUArchitecture + ")");
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "static, Throwable: " + throwable.toString());
        }
    }

    /**
     * set replaces the cached value whenever the code differs, even if a known architecture was
     * already detected. It returns whether the result is known: set(5) stores UNKNOWN and returns
     * false.
     */
    public static boolean set(int iCPUArchitecture) {
        if (mCPUArchitecture.ordinal() != iCPUArchitecture) {
            Log.w(TAG, "set, iCPUArchitecture: " + iCPUArchitecture + ", override to: " + mCPUArchitecture.ordinal() + "(" + mCPUArchitecture + ")");
            mCPUArchitecture = eCPUArchitecture.fromInt(iCPUArchitecture);
        } else {
            Log.d(TAG, "set, iCPUArchitecture: " + iCPUArchitecture + ", duplicate to: " + mCPUArchitecture.ordinal() + "(" + mCPUArchitecture + ")");
        }
        return mCPUArchitecture != eCPUArchitecture.UNKNOWN;
    }

    /**
     * While the value is UNKNOWN, detection reruns on every call. A failed detection returns 0 and
     * caches nothing.
     */
    public static int get(Context context) {
        if (mCPUArchitecture == eCPUArchitecture.UNKNOWN) {
            int rc = 0;
            try {
                if (context == null) {
                    Log.w(TAG, "get, context is null");
                    context = getApplicationContext();
                }
                // If the ActivityThread fallback also yields null, this throws, the error is
                // caught, and 0 is returned.
                ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
                if (appInfo != null) {
                    String dir = appInfo.nativeLibraryDir;
                    String toLowerCase = dir.toLowerCase();
                    // "/lib/arm64" is tested before "/lib/arm" because the latter is a prefix of
                    // it. A path containing "/lib/x86_64" also matches "/lib/x86" and maps to 1.
                    if (toLowerCase.contains("/lib/x86")) {
                        // CPUArchitecture = 1
                        mCPUArchitecture = eCPUArchitecture.x86;
                        rc = 1;
                    } else if (toLowerCase.contains("/lib/arm64")) {
                        // CPUArchitecture = 3
                        mCPUArchitecture = eCPUArchitecture.arm64;
                        rc = 3;
                    } else if (toLowerCase.contains("/lib/arm")) {
                        // CPUArchitecture = 2
                        mCPUArchitecture = eCPUArchitecture.arm;
                        rc = 2;
                    } else {
                        Log.w(TAG, "get, nativeLibraryDir: " + dir);
                    }
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "get, nativeLibraryDir, Throwable: " + throwable.toString());
            }
            Log.d(TAG, "get, CPUArchitecture: " + rc + "(" + mCPUArchitecture + ")");
            return rc;
        }
        if (mCPUArchitecture == eCPUArchitecture.x86) {
            return 1;
        }
        if (mCPUArchitecture == eCPUArchitecture.arm) {
            return 2;
        }
        if (mCPUArchitecture == eCPUArchitecture.arm64) {
            return 3;
        }
        return 0;
    }

    public static String getFolderName(Context context) {
        int iCPUArchitecture = get(context);
        // Any code other than 1 or 3, including 0 for unknown, maps to armeabi-v7a.
        if (iCPUArchitecture == 1) {
            return "x86";
        } else if (iCPUArchitecture == 2) {
            return "armeabi-v7a";
        } else if (iCPUArchitecture != 3) {
            return "armeabi-v7a";
        } else {
            return "arm64-v8a";
        }
    }
    
    /**
     * Reflection on android.app.ActivityThread gets the running Application without a Context. It
     * returns null on any failure.
     */
    private static Application getApplication() {
        Application application = null;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);
            Method getApplication = clazz.getMethod("getApplication");
            application = (Application) getApplication.invoke(activityThread);
        } catch (Throwable throwable) {
            Log.e(TAG, "getApplication, Throwable: " + throwable.toString());
        }
        return application;
    }
    
    private static Context getApplicationContext() {
        Context context = null;
        try {
            // A null Application throws here, the exception is caught, and null is returned.
            context = getApplication().getApplicationContext();
        } catch (Throwable throwable) {
            Log.e(TAG, "getApplicationContext, Throwable: " + throwable.toString());
        }
        return context;
    }
}
