/*
 * Gives access to a Player and takes an Android Surface for it.
 */
package com.bytedance.gmvideoplayer.player.base.api;

import android.view.Surface;

public interface PlayerSurface {
    Player getBehaviour();
    void setSurface(Surface surface);
    void release();
}
