/*
 * Stand-in for the plug-in framework's hidden-API unlock (a vendor SDK that no registry serves):
 * on Android it lets the crash SDK reach the platform's hidden members; the platform classes here
 * hold them open already, so there is nothing to unlock.
 */
package com.bytedance.mira.plugin.hook.flipped;

public final class b {
    public static void a() {
    }
}
