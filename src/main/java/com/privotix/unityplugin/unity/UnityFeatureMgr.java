/*
 * Keeps a single manager that installs a config provider into Unity and drives
 * PersistentUnitySurfaceMasker. init builds the singleton, checks for Unity's BasicUnityConfig
 * class and, if found, writes a FeatureConfig wrapping the provider into SDKReporter's static
 * s_config field, then calls the masker's start. onUnityPlayerCreate passes the player on to the
 * masker, and onDestroy drops the singleton. The provider answers keys from AdvancedSwitch first,
 * then a cache, then UnityPlayerPrefs, removing prefs entries once read so later lookups come from
 * the cache.
 */
package com.privotix.unityplugin.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.AdvancedSwitch;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class UnityFeatureMgr {
    private static final String TAG = "UnityFeatureMgr";

    private Activity mActivity;
    private static UnityFeatureMgr sMgr;
    private boolean mIsIUnityConfigExist = false;
    private Map<String, Object> mConfMaps = new HashMap<>();

    private UnityFeatureMgr() {
    }

    /**
     * A second call is ignored until onDestroy clears sMgr, so the first activity stays bound.
     */
    public static void init(Activity activity) {
        if (sMgr != null) {
            return;
        }
        sMgr = new UnityFeatureMgr();
        sMgr.create(activity);
    }

    /**
     * Calls made before init or after onDestroy do nothing.
     */
    public static void onUnityPlayerCreate(UnityPlayer unityPlayer) {
        if (sMgr == null) {
            return;
        }
        sMgr.unityPlayerCreate(unityPlayer);
    }

    public static void onDestroy() {
        if (sMgr == null) {
            return;
        }
        sMgr.destroy();
        sMgr = null;
    }

    public static boolean isIUnityConfigExist() {
        return sMgr == null ? false : sMgr.mIsIUnityConfigExist;
    }

    /**
     * Goes to the provider directly, so lookups work even without BasicUnityConfig; returns null
     * before init.
     */
    public static Object getUnityConfig(String key) {
        return sMgr == null ? null : sMgr.unityConfigProvider.getValue(key);
    }


    public void create(Activity activity) {
        mActivity = activity;

        try {
            // sMgr is assigned before create runs, so the static getters used by start already
            // reach this instance; setConfig comes first because start reads mIsIUnityConfigExist.
            setConfig();
            PersistentUnitySurfaceMasker.start(activity);
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "create, Exception:" + e);
            }
        }
    }

    public void unityPlayerCreate(UnityPlayer unityPlayer) {
        try {
            PersistentUnitySurfaceMasker.onUnityCreate(mActivity, unityPlayer);
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "unityPlayerCreate, Exception:" + e);
            }
        }
    }

    private void setConfig() {
        try {
            // Loading succeeds only when the Unity runtime contains this class; otherwise the flag
            // stays false and no provider is installed.
            Class.forName("com.unity3d.player.BasicUnityConfig");
            mIsIUnityConfigExist = true;
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "setConfig, Exception:" + e.toString());
            }
        }
        if (!mIsIUnityConfigExist) {
            return;
        }
        try {
            Field conf = Class.forName("com.unity3d.player.SDKReporter")
                    .getDeclaredField("s_config");
            conf.setAccessible(true);
            Object iUnityConfig = Class.forName("com.privotix.unityplugin.unity.FeatureConfig")
                            .getDeclaredConstructor(IUnityConfigProvider.class).newInstance(unityConfigProvider);
            // The null target works because s_config is a static field.
            conf.set(null, iUnityConfig);

            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "setConfig, successfully");
            }
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "setConfig, Exception:" + e.toString());
            }
        }
    }

    private final IUnityConfigProvider unityConfigProvider = new IUnityConfigProvider() {
        @Override
        public Object getValue(String key) {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            // Both keys return the id stored under 1 in AdvancedSwitch and then remove entry 1
            // with true, unlike the false used for other keys.
            if ("checkInputMgr".equals(key) || "unity_checkInputMgr".equals(key)) {
                int id = AdvancedSwitch.get(Integer.valueOf(1));
                AdvancedSwitch.remove(1, true);
                return id;
            }

            // A string key yields a pair, id at index 0 and value at index 1; the entry is removed
            // by id and only the value is returned, e.g. {7, 1} returns 1 and removes entry 7.
            Integer[] values = AdvancedSwitch.get(key);
            if (values != null) {
                int id = values[0];
                int value = values[1];
                AdvancedSwitch.remove(id, false);
                return value;
            }
            // The cache must be checked before prefs, because prefs entries are deleted after
            // their first read.
            if (mConfMaps.containsKey(key)) {
                return mConfMaps.get(key);
            }

            Object obj = null;
            try {
                if (ConfConst.KEY_Disable_Persistent_Surface.equals(key)) {
                    // 测试渠道下默认开启
                    int defaultValue = "and_taptap_test".equals(AppInfo.getChannel()) ? 1 : 0;
                    // Read as an Integer, which is what start's instanceof check needs to turn the
                    // switch on.
                    obj = UnityPlayerPrefs.getInt(mActivity, ConfConst.KEY_Disable_Persistent_Surface, defaultValue);
                    UnityPlayerPrefs.remove(mActivity, ConfConst.KEY_Disable_Persistent_Surface);
                    mConfMaps.put(ConfConst.KEY_Disable_Persistent_Surface, obj);
                } else if (UnityPlayerPrefs.contains(mActivity, key)) {
                    // Other keys are read as strings, so their values arrive as a String rather
                    // than an Integer.
                    obj = UnityPlayerPrefs.getString(mActivity, key, "");
                    // 用了就删除
                    UnityPlayerPrefs.remove(mActivity, key);
                    mConfMaps.put(key, obj);
                }
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, String.format("conf provider, %s=%s", key, obj));
                }
            } catch (Throwable e) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, String.format("conf provider, %s, Exception:%s", key, e));
                }
            }

            // Null when the key is found nowhere or reading failed; misses are not cached, so
            // later calls try the prefs again.
            return obj;
        }
    };

    /**
     * Does nothing; onDestroy relies only on clearing sMgr.
     */
    public void destroy() {

    }
}
