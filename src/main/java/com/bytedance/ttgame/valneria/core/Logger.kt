/*
 * Static logging facade that forwards to a replaceable ILogger, a LogcatLogger until set is
 * called. Each level joins its vararg strings with ", ", the joinToString default, into one
 * message, so Logger.e(TAG, "x") with TAG "ThermalPlugin" logs "ThermalPlugin, x".
 */
package com.bytedance.ttgame.valneria.core

import com.bytedance.ttgame.valneria.adapter.ILogger
import valneria.app.LogcatLogger

object Logger {

    private var logger: ILogger = LogcatLogger()

    fun set(impl: ILogger) {
        logger = impl
    }

    fun d(vararg contents: String) {
        logger.d(contents.joinToString())
    }

    fun e(vararg contents: String) {
        logger.e(contents.joinToString())
    }

    fun w(vararg contents: String) {
        logger.w(contents.joinToString())
    }

    fun v(vararg contents: String) {
        logger.v(contents.joinToString())
    }
}
