/*
 * Adapts an IUnityConfigProvider to Unity's BasicUnityConfig, passing each key lookup to the
 * provider and returning null when no provider was given.
 */
package com.privotix.unityplugin.unity;

import com.unity3d.player.BasicUnityConfig;

public class FeatureConfig extends BasicUnityConfig {

    private IUnityConfigProvider provider;

    public FeatureConfig(IUnityConfigProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object getValue(String key) {
        if (provider == null) {
            return null;
        }
        return provider.getValue(key);
    }
}
