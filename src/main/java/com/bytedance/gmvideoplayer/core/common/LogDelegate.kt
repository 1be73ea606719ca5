/*
 * Replacement logging sink; once installed in PlayerLog, every level goes here instead of
 * android.util.Log, and its Int result is returned unchanged.
 */
package com.bytedance.gmvideoplayer.core.common

interface LogDelegate {

    fun v(tag: String, msg: String?): Int

    fun d(tag: String, msg: String?): Int

    fun i(tag: String, msg: String?): Int

    fun w(tag: String, msg: String?): Int

    fun e(tag: String, msg: String?): Int

    fun e(tag: String, msg: String?, throwable: Throwable?): Int
}
