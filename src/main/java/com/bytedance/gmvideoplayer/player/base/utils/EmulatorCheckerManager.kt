/*
 * Caches one emulator verdict, taken either from a checker held by soft reference or set directly,
 * and exposes it as a nullable Boolean or as -1, 0 or 1.
 */
package com.bytedance.gmvideoplayer.player.base.utils

import android.util.Log
import java.lang.ref.SoftReference

object EmulatorCheckerManager {
    private const val TAG = "EmulatorCheckerManager"
    /**
     * The checker may be reclaimed under memory pressure, after which isEmulator returns null
     * while nothing is cached.
     */
    private var checkerRef: SoftReference<EmulatorChecker>? = null

    private var cachedResult: Boolean? = null

    var isChanged: Boolean = false

    /**
     * The form its callers use, as of a singleton.
     */
    @JvmStatic
    val instance: EmulatorCheckerManager
        get() = this

    fun setChecker(checker: EmulatorChecker) {
        checkerRef = SoftReference<EmulatorChecker>(checker)
    }

    fun isEmulator(): Boolean? {
        // Once a result is cached, the checker is not consulted again, so a later setChecker has
        // no effect.
        if (cachedResult != null) return cachedResult

        val checker = checkerRef?.get()
        if (checker != null) {
            cachedResult = checker.checkEmulator()
        }

        return cachedResult
    }

    val emulatorState: Int
        get() {
            // Null (no checker and nothing cached) maps to -1, true maps to 1 and false maps to 0.
            val isEmulator = isEmulator() ?: return -1
            return if (isEmulator) 1 else 0
        }

    fun setIsEmulator(isEmulator: Boolean) {
        if (this.cachedResult != isEmulator) {
            // This is also set on the first call, because null differs from any Boolean, and
            // nothing here clears it.
            this.isChanged = true
        }

        this.cachedResult = isEmulator
        if (isEmulator) {
            Log.i(TAG, "setIsEmulator = true")
        }
    }
}
