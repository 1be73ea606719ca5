/*
 * Static logging front end that sends each message to an installed LogDelegate or, when none is
 * set, to android.util.Log. The level-named methods (v, debug, info, warn, error) prefix the tag
 * through formatTag, while the ...TAG variants pass it through untouched. Debug output is gated by
 * GlobalConfig's flag, so setDebugEnabled and isDebugEnabled share that state with the monitor
 * code.
 */
package com.bytedance.gmvideoplayer.core.common

import android.util.Log

object PlayerLog {

    const val TAG = "GMVideoPlayer"

    @JvmStatic
    val isDebugEnabled: Boolean
        get() = GlobalConfig.instance.isDebugEnabled

    @JvmStatic
    fun setDebugEnabled(enabled: Boolean) {
        GlobalConfig.instance.isDebugEnabled = enabled
    }

    /**
     * Null until setLogDelegate runs; each method copies it into a local once, so a single call
     * uses one value throughout.
     */
    private var logDelegate: LogDelegate? = null

    @JvmStatic
    fun setLogDelegate(log: LogDelegate) {
        logDelegate = log
    }

    @JvmStatic
    fun formatTag(tag: String?): String {
        // Wraps the caller's tag, so "Player" becomes "GMVideoPlayer[Player]" and a null tag gives
        // "GMVideoPlayer[null]".
        return String.format("%s[%s]", TAG, tag)
    }

    @JvmStatic
    fun v(tag: String, msg: String?): Int {
        val log = logDelegate
        val fixTag = formatTag(tag)
        // The Elvis falls back to android.util.Log only when no delegate is set; only on that path
        // is a null message turned into an empty string, while the delegate receives it as is.
        return log?.v(fixTag, msg) ?: Log.v(fixTag, msg?:"")
    }

    @JvmStatic
    fun vTAG(tag: String, msg: String?): Int {
        val log = logDelegate
        return log?.v(tag, msg) ?: Log.v(tag, msg?:"")
    }

    @JvmStatic
    fun debug(tag: String, msg: String?): Int {
        // With debug off nothing is written and 0 is returned; dTAG follows the same rule.
        return if (isDebugEnabled) {
            val log = logDelegate
            val fixTag = formatTag(tag)
            log?.d(fixTag, msg) ?: Log.d(fixTag, msg?:"")
        } else 0
    }

    @JvmStatic
    fun dTAG(tag: String, msg: String?): Int {
        return if (isDebugEnabled) {
            val log = logDelegate
            log?.d(tag, msg) ?: Log.d(tag, msg?:"")
        } else 0
    }

    @JvmStatic
    fun info(tag: String, msg: String?): Int {
        val log = logDelegate
        val fixTag = formatTag(tag)
        return log?.i(fixTag, msg) ?: Log.i(fixTag, msg?:"")
    }

    @JvmStatic
    fun iTAG(tag: String, msg: String?): Int {
        val log = logDelegate
        return log?.i(tag, msg) ?: Log.i(tag, msg?:"")
    }

    @JvmStatic
    fun warn(tag: String, msg: String?): Int {
        val log = logDelegate
        val fixTag = formatTag(tag)
        return log?.w(fixTag, msg) ?: Log.w(fixTag, msg?:"")
    }

    @JvmStatic
    fun wTAG(tag: String, msg: String?): Int {
        val log = logDelegate
        return log?.w(tag, msg) ?: Log.w(tag, msg?:"")
    }

    @JvmStatic
    fun error(tag: String, msg: String?): Int {
        val log = logDelegate
        val fixTag = formatTag(tag)
        return log?.e(fixTag, msg) ?: Log.e(fixTag, msg?:"")
    }

    @JvmStatic
    fun eTAG(tag: String, msg: String?): Int {
        val log = logDelegate
        return log?.e(tag, msg) ?: Log.e(tag, msg?:"")
    }

    @JvmStatic
    fun errorWithThrowable(tag: String?, msg: String?, e1: Throwable?): Int {
        val log = logDelegate
        val fixTag = formatTag(tag)
        return log?.e(fixTag, msg, e1) ?:Log.e(fixTag, msg?:"", e1)
    }

    @JvmStatic
    fun eTemp(tag: String?, msg: String?, e1: Throwable?): Int {
        val log = logDelegate
        val fixTag = formatTag(tag)
        // Behaves exactly like errorWithThrowable.
        return log?.e(fixTag, msg, e1) ?:Log.e(fixTag, msg?:"", e1)
    }

    @JvmStatic
    fun getStackTraceText(e1: Throwable?): String {
        // A null throwable gives an empty string; otherwise the trace text is capped at 2048
        // characters, keeping only the first 2048 of a longer trace.
        e1 ?: return ""
        val stack = StringBuilder(Log.getStackTraceString(e1))
        if(stack.length < 2048)
            return stack.toString()
        return stack.substring(0, 2048)
    }
}
