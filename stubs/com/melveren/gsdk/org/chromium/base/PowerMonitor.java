/*
 * Stand-in for Chromium's base library as the game network engine relocates it (no registry serves
 * it): the power monitor, which tells the engine's native side of battery changes; the engine here
 * has no native side to tell, so there is nothing to create.
 */
package com.melveren.gsdk.org.chromium.base;

public class PowerMonitor {
    public static void create() {
    }
}
