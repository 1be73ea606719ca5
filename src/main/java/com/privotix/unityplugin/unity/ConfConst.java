/*
 * Holds the config key that switches off Unity's persistent surface.
 */
package com.privotix.unityplugin.unity;

public class ConfConst {

    public static final String KEY_Disable_Persistent_Surface = "Disable_Persistent_Surface";
}
