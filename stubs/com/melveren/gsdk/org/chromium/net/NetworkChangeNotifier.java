/*
 * Stand-in for Chromium's network library as the game network engine relocates it (no registry
 * serves it): the connectivity watcher that feeds the engine's native side, which this engine has
 * not (see GameSdkContextJni); the diagnosis resolves and probes at each request instead.
 */
package com.melveren.gsdk.org.chromium.net;

public class NetworkChangeNotifier {
    public static void init() {
    }

    public static void registerToReceiveNotificationsAlways() {
    }
}
