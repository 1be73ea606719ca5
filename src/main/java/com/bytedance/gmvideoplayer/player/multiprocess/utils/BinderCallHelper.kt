/*
 * Wraps calls on binder interfaces that may be null: a null service yields the default, and any
 * Throwable from the action is reported, then also yields it.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.utils

import android.os.IInterface

object BinderCallHelper {

    /**
     * Catches every Throwable, so errors raised inside action fall back to defVal as well.
     */
    fun <T : IInterface, R> callOrDefault(service: T?, defVal: R, action: (T) -> R): R {
        service?.run {
            return try {
                action.invoke(this)
            } catch (throwable: Throwable) {
                BinderDeathReporter.reportBinderDeath(throwable)
                defVal
            }
        }
        return defVal
    }

    fun <T : IInterface> callSafely(service: T?, action: (T) -> Unit) {
        callOrDefault(service, Unit, action)
    }
}
