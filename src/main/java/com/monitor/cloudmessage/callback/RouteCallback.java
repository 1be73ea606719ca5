/*
 * Handler given a URL to route, which also supplies a ConsumerResult.
 */
package com.monitor.cloudmessage.callback;

public interface RouteCallback extends ConsumerResultProvider {
    void handleRouteUrl(String url);
}
