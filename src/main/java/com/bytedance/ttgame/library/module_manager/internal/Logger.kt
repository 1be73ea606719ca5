package com.bytedance.ttgame.library.module_manager.internal

import android.util.Log

/** The module manager's log: errors always, verbose lines only at level VERBOSE (debug mode). */
object Logger {
    enum class LEVEL { VERBOSE, IMPORTANT }

    private const val TAG = "ModuleManager"

    @Volatile
    private var level = LEVEL.IMPORTANT

    fun setLevel(level: LEVEL) {
        this.level = level
    }

    fun logError(message: String) {
        Log.e(TAG, message)
    }

    fun logVerbose(message: String) {
        if (level == LEVEL.VERBOSE) {
            Log.v(TAG, message)
        }
    }
}
