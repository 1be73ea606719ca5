/*
 * Turns off Unity's persistent surface when the Disable_Persistent_Surface config is a positive
 * Integer. start reads that value and records whether Unity's BasicUnityConfig class was found,
 * and must run before onUnityCreate, which acts only when the switch is on and that class is
 * absent. It then invokes the surface object's no-argument method a through reflection and clears
 * the player's field, or unregisters the object's lifecycle callbacks if that call fails. Errors
 * are logged only in debug mode.
 */
package com.privotix.unityplugin.unity;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PersistentUnitySurfaceMasker {
    private static final String TAG = "UnityPixelCopyMasker";
    private static boolean sDisablePersistentSurface;
    private static boolean sHandleByUnity;

    public static void start(Activity activity) {
        try {
            Object obj = UnityFeatureMgr.getUnityConfig(ConfConst.KEY_Disable_Persistent_Surface);
            if (obj instanceof Integer) {
                // A null or non-Integer value leaves the flag as it was; zero or a negative number
                // turns it off.
                sDisablePersistentSurface = (Integer) obj > 0;
            }

            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "start, conf:" + sDisablePersistentSurface);
            }
            if (!sDisablePersistentSurface) {
                return;
            }

            // True when UnityFeatureMgr found BasicUnityConfig, in which case onUnityCreate skips
            // the reflective work.
            sHandleByUnity = UnityFeatureMgr.isIUnityConfigExist();
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "start, handle by unity:" + sHandleByUnity);
            }
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "start, Exception:" + e);
            }
        }
    }

    public static void onUnityCreate(Activity activity, UnityPlayer unityPlayer) {
        if (!sDisablePersistentSurface) {
            return;
        }
        if (sHandleByUnity) {
            return;
        }

        try {
            Field m_PersistentUnitySurface = unityPlayer.getClass().getDeclaredField("m_PersistentUnitySurface");
            m_PersistentUnitySurface.setAccessible(true);
            Object persistentUnitySurface = m_PersistentUnitySurface.get(unityPlayer);

            // 反射调用销毁方法，失败则注销其生命周期回调
            try {
                Method m_destory = persistentUnitySurface.getClass().getDeclaredMethod("a");
                m_destory.invoke(persistentUnitySurface);
                // The field is cleared only after the invoke returns without throwing.
                m_PersistentUnitySurface.set(unityPlayer, null);
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, ", start, Method destroy not found");
                }
                // The cast needs the surface object to implement ActivityLifecycleCallbacks;
                // otherwise the outer catch logs the ClassCastException.
                activity.getApplication()
                        .unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) persistentUnitySurface);
            }

            if (AppInfo.isDebugMode()) {
                Log.d(TAG, ", start, disable PixelCopy");
            }
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "start, Exception:" + e.toString());
            }
        }
    }
}
