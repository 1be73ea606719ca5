/*
 * PreSetupLogic step that copies or moves the libmoba native library and loads it if the file is
 * present. It then hands the activity's AssetManager to native code by reflection and sends
 * message 3 so the handler runs _finish.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.report.unity2017_launch_log;

import java.io.File;
import java.lang.reflect.Method;

class MobaGameUnityActivity$PreSetupLogic$2
        implements Runnable {
    final MobaGameUnityActivity.PreSetupLogic preSetupLogic;

    MobaGameUnityActivity$PreSetupLogic$2(MobaGameUnityActivity.PreSetupLogic preSetupLogic) {
        this.preSetupLogic = preSetupLogic;
    }

    public void run() {
        try {
            // actRef may have been cleared; in that case the step returns without sending message
            // 3.
            MobaGameUnityActivity act = (MobaGameUnityActivity) preSetupLogic.actRef.get();
            if (act == null) {
                Log.e("PreSetupLogic", "_setupMobaCpp, r, act is null");
                return;
            }
            String libMoba = "libmoba";

            boolean re = DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary(libMoba, false);
            if (AppInfo.isDebugMode()) {
                Log.d("PreSetupLogic", "_setupMobaCpp, copy " + libMoba + (re ? " success. " : " failed."));
            }

            String path = DynamicSOLoader.getInstance().getApplibFilePath(libMoba);
            // A load is tried only when a path is known and the file exists; otherwise the code
            // goes straight to message 3, whatever the copy result was.
            if ((!TextUtils.isEmpty(path)) && (new File(path).exists())) {
                re = DynamicSOLoader.getInstance().loadDynamicLibrary(libMoba);
                if (AppInfo.isDebugMode()) {
                    Log.d("PreSetupLogic", "_setupMobaCpp, load " + libMoba + (!re ? " failed." : " success. "));
                }
                if (re) {
                    try {
                        // NativeUtility is reached by reflection, and any failure there is logged
                        // and does not stop message 3.
                        Class<?> cls = Class.forName("com.privotix.unityplugin.NativeUtility");
                        Method method = cls.getDeclaredMethod("invokeFunctionSetAssetManager", new Class[]{AssetManager.class});
                        method.invoke(null, new Object[]{act.getAssets()});
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.e("PreSetupLogic", "_setupMobaCpp, NativeUtility.invokeFunctionSetAssetManager, Exception:" + e);
                        }
                    }
                } else {
                unity2017_launch_log.report("PreSetupLogic", "dl_moba, load failed");
                }
            }
            // Reached only when nothing above threw, because the outer catch only logs.
            preSetupLogic.mH.sendEmptyMessage(3);
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.e("PreSetupLogic", "_setupMobaCpp, Exception:" + e);
            }
        }
    }
}
