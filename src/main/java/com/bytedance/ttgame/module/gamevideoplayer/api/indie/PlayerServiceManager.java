/*
 * Resolves a video player service interface to one lazily created implementation. getService
 * matches the requested interface's canonical name against three fixed names and hands the paired
 * implementation class name to getImpl. getImpl instantiates that class by reflection once and
 * caches it in managerMap; any other interface yields null.
 */
package com.bytedance.ttgame.module.gamevideoplayer.api.indie;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PlayerServiceManager {

   public static final String TAG = "PlayerServiceManager";
   private static final Map managerMap = new HashMap<>();

   public static <T> T getService(Class<T> cls) {
      return "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService".equals(cls.getCanonicalName()) ? (T)getImpl("com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativePlayerService") : ("com.bytedance.ttgame.module.gamevideoplayer.api.preload.IPlayerPreloadService".equals(cls.getCanonicalName()) ? (T)getImpl("com.bytedance.ttgame.module.gamevideoplayer.impl.preload.PlayerPreloadService") : ("com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService".equals(cls.getCanonicalName()) ? (T)getImpl("com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService") : null));
   }

   /**
    * Synchronized so concurrent callers share one instance. A failed load is logged and not
    * cached, so it is retried on every later call.
    */
   private static synchronized Object getImpl(String s) {
      Map map = managerMap;
      if(map.containsKey(s))
         return map.get(s);
      try {
         Object instance = Class.forName(s).newInstance();
         map.put(s, instance);
         return instance;
      }catch (Throwable t) {
         Log.w("PlayerServiceManager", "getImpl: " + s + " not found!");
         return null;
      }
   }
}
