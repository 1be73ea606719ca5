/*
 * Handler for plugin messages carrying name, version, URL, parameters and an enabled flag, plus a
 * result.
 */
package com.monitor.cloudmessage.callback;

public interface PluginCallback extends ConsumerResultProvider {
    void handlePluginMessage(String pluginName, int version, String url, String params, boolean enabled);
}
