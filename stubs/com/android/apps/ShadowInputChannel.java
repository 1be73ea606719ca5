/*
 * Stand-in for the window manager's input channels, as a Robolectric shadow of InputChannel
 * (registered in src/test/resources/robolectric.properties): the channel that a window is given
 * when it is added carries a token of its own, as the window manager gives each window's channel.
 * It is the window's host token (SurfaceView.getHostToken), by which a view hierarchy of another
 * process (a SurfaceControlViewHost) is embedded in the window. Otherwise a channel is the
 * platform's own.
 */
package com.android.apps;

import android.os.Binder;
import android.os.IBinder;
import android.view.InputChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InputChannel.class)
public class ShadowInputChannel {
    private final IBinder token = new Binder();

    @Implementation
    protected IBinder nativeGetToken(long channel) {
        return token;
    }
}
