/*
 * Forwards INativePlayerService calls to one NativePlayerService created with this wrapper,
 * reporting each call to that service's moduleApiMonitor just before and just after forwarding.
 * getProxy returns the same inner instance, so calls made on it directly bypass this wrapper's
 * enter and exit reports.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

import android.app.Activity;

import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer;
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService;

public class Proxy__NativePlayerService implements INativePlayerService {

    private NativePlayerService proxy = new NativePlayerService();

    public INativePlayerService getProxy() {
        return proxy;
    }


    @Override
    public IFloatingPlayer createFloatingPlayer(int type, Activity activity, int width, int height, int x, int y) {
        // The exit report below repeats these exact identifiers: module name, interface,
        // implementing class, method, parameter type names and return type. If
        // createFloatingPlayer throws, onProxyApiExit is never reached.
        proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:nativeplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativePlayerService", "createFloatingPlayer", new String[]{"int", "android.app.Activity", "int", "int", "int", "int"}, "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer");
        IFloatingPlayer iFloatingPlayer = proxy.createFloatingPlayer(type, activity, width, height, x, y);
        proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:nativeplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativePlayerService", "createFloatingPlayer", new String[]{"int", "android.app.Activity", "int", "int", "int", "int"}, "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer");
        return iFloatingPlayer;
    }

}
