/*
 * Hands out the process-wide IGamePlugin. The plugin is created on the first get and the same
 * instance is returned afterwards; this build's plugin is OverseaPlugin.
 */
package com.privotix.unityplugin;

public final class GamePluginLoader {

    private static volatile IGamePlugin mPlugin = null;

    private GamePluginLoader() {
    }

    public static IGamePlugin get() {
        if (mPlugin == null) {
            synchronized (GamePluginLoader.class) {
                if (mPlugin == null) {
                    mPlugin = new OverseaPlugin();
                }
            }
        }
        return mPlugin;
    }
}
