package com.bytedance.gmvideoplayer.player.multiprocess.utils

import android.os.Process

/**
 * Ends the player process (the caller's own), so that its players and decoders go with it; the
 * main process learns of it through its binder death links.
 */
object ProcessCleaner {

    fun cleanup() {
        Process.killProcess(Process.myPid())
    }
}
