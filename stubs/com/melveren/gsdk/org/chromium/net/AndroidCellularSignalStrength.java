/*
 * Stand-in for Chromium's network library as the game network engine relocates it (no registry
 * serves it): the cellular signal listener that feeds the engine's native side, which this
 * engine has not (see GameSdkContextJni); nothing to start.
 */
package com.melveren.gsdk.org.chromium.net;

public class AndroidCellularSignalStrength {
    public static void init() {
    }
}
