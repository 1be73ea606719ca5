/*
 * Stand-in for the receiving end of ScrollChangedProxy's native method (the account service's
 * native library, absent here): a Robolectric shadow, registered in robolectric.properties for the
 * tests and the start, that prints each scroll offset handed to native code as one line
 * "nativeScrollChanged <handle> <scrollY>", as the Unity stand-in prints its messages.
 */
package com.privotix.base;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ScrollChangedProxy.class, isInAndroidSdk = false)
public class ShadowScrollChangedProxy {
    @Implementation
    protected static void nativeScrollChanged(long nativeWrapper, int newScrollY) {
        System.out.println("nativeScrollChanged " + nativeWrapper + " " + newScrollY);
    }
}
