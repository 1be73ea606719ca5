/*
 * Default config that answers null for every key unless a subclass overrides getValue.
 */
package com.unity3d.player;

public abstract class BasicUnityConfig implements IUnityConfig {
    @Override // com.unity3d.player.IUnityConfig
    public Object getValue(String str) {
        return null;
    }
}
