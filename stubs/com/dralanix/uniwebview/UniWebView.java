/*
 * Stand-in for the UniWebView plugin's UniWebView class (a commercial Unity plugin, not served):
 * the plugin-wide setting whether pages may start media without a user gesture, which the
 * UniWebViewDialog stand-in applies to its web views.
 */
package com.dralanix.uniwebview;

public class UniWebView {
    static volatile boolean allowAutoPlay;

    public static void setAllowAutoPlay(boolean flag) {
        allowAutoPlay = flag;
    }
}
