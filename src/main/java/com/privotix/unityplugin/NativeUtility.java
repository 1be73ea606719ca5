/*
 * Loads the native library "moba" when the class is first used and exposes two native entry
 * points: one hands an AssetManager to native code, the other calls a native function pointer with
 * two long arguments. A load failure is only logged, so later calls to these methods would throw
 * UnsatisfiedLinkError.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.util.Log;

public class NativeUtility {
    static {
        try {
            System.loadLibrary("moba");
        } catch (Throwable ie) {
            Log.e("NativeUtility", "static, loadLibrary, Throwable: " + ie.toString());
        }
    }

    //透传AssetManager给插件.so
    public static native void invokeFunctionSetAssetManager(
        AssetManager assetManager
    );

    //通过函数指针调用, 带两个long参数
    public static native void invokeFunctionPointerLongLong(
            long funcPointer,
            long param0,
            long param1
    );
}
