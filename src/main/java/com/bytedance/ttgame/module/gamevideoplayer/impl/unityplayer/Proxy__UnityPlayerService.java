/*
 * Forwards IUnityPlayerService calls to one UnityPlayerService created with this wrapper,
 * reporting each call to that service's moduleApiMonitor before and after the result is computed.
 * Each result is held in a local so the exit report runs before returning. getProxy hands out the
 * same inner instance, whose direct calls skip these reports.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer;

import com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService;

public class Proxy__UnityPlayerService implements IUnityPlayerService {

    private UnityPlayerService proxy = new UnityPlayerService();

    public IUnityPlayerService getProxy() {
        return proxy;
    }


    @Override
    public int getPlayerVersion(String tkpPath) {
        // tkpPath goes straight through to the inner service unchecked; only the declared
        // parameter type name "java.lang.String" is reported, never the path's value.
        proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:unityplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService", "getPlayerVersion", new String[]{"java.lang.String"}, "int");
        int playerVersion = proxy.getPlayerVersion(tkpPath);
        proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:unityplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService", "getPlayerVersion", new String[]{"java.lang.String"}, "int");
        return playerVersion;
    }

    @Override
    public boolean isUnityPlayerMultiprocessEnable() {
        // An empty parameter type array marks a method with no arguments; an exception from the
        // inner call skips onProxyApiExit.
        proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:unityplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService", "isUnityPlayerMultiprocessEnable", new String[]{}, "boolean");
        boolean multiprocessEnable = proxy.isUnityPlayerMultiprocessEnable();
        proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:unityplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer.IUnityPlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer.UnityPlayerService", "isUnityPlayerMultiprocessEnable", new String[]{}, "boolean");
        return multiprocessEnable;
    }

}
