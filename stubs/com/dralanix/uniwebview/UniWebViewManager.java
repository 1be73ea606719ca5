/*
 * Stand-in for the UniWebView plugin's UniWebViewManager (a commercial Unity plugin, not served):
 * the plugin's web view dialogs by the name Unity gave each, as the plugin's own entry (called from
 * C#, not in this project) names each dialog it makes.
 */
package com.dralanix.uniwebview;

import java.util.HashMap;

public class UniWebViewManager {
    private static final UniWebViewManager instance = new UniWebViewManager();
    private final HashMap<String, UniWebViewDialog> dialogs = new HashMap<>();

    public static UniWebViewManager getInstance() {
        return instance;
    }

    /** The dialog made under the name, or null. */
    public synchronized UniWebViewDialog getUniWebViewDialog(String name) {
        return dialogs.get(name);
    }

    public synchronized void setUniWebViewDialog(String name, UniWebViewDialog dialog) {
        dialogs.put(name, dialog);
    }
}
