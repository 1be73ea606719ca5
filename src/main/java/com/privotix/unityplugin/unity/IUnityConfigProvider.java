/*
 * Contract for looking up a configuration value by its string key.
 */
package com.privotix.unityplugin.unity;

public interface IUnityConfigProvider {
    Object getValue(String key);
}
