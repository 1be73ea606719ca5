/*
 * Stand-in for the receiving end of NativeDemandPlayer's native callbacks, Unity's native video
 * plugin (vp_bridge, absent here): a Robolectric shadow, registered in robolectric.properties for
 * the tests and the start, that prints each callback on one line, "vp_bridge <callback> <native
 * player> [state subState msg]", as the UnitySendMessage stand-in prints what would reach C#.
 */
package com.bytedance.gmvideoplayer.core.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeDemandPlayer.class, isInAndroidSdk = false)
public class ShadowNativeDemandPlayer {

    @Implementation
    protected void nativeInitCallback(long player) {
        System.out.println("vp_bridge nativeInitCallback " + player);
    }

    @Implementation
    protected void nativePlayerStateChanged(long player, int state, int subState, String msg) {
        System.out.println("vp_bridge nativePlayerStateChanged " + player + " " + state + " " + subState + " " + msg);
    }
}
