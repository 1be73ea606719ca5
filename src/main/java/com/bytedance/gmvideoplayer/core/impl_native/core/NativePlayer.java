package com.bytedance.gmvideoplayer.core.impl_native.core;

import android.content.Context;
import android.view.View;

import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface;

/**
 * Pairs a player with the view it renders into. release frees both. Declared in Java, as the
 * player API is, so that implementations write getPlayer() and getView() and Kotlin callers may
 * read them as properties.
 */
public interface NativePlayer {
    void attach(Context context);
    void release();
    PlayerSurface getPlayer();
    View getView();
}
