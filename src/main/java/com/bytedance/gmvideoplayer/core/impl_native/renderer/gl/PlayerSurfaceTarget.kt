package com.bytedance.gmvideoplayer.core.impl_native.renderer.gl

import com.bytedance.gmvideoplayer.core.impl_native.renderer.SurfaceViewTarget

/**
 * The target for players other than the TT player (EXOPlayer's video output). A renderer is not
 * rebuilt here: the player draws into a SurfaceView's surface, as with SurfaceViewTarget.
 */
class PlayerSurfaceTarget : SurfaceViewTarget()
