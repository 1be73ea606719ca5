/*
 * Contract for key-based config lookups, read through SDKReporter's static getters.
 */
package com.unity3d.player;

public interface IUnityConfig {
    Object getValue(String str);
}
