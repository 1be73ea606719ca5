/*
 * Logging sink with debug, error, warning and verbose levels, each taking one string.
 */
package com.bytedance.ttgame.valneria.adapter

interface ILogger {
    fun d(content: String)

    fun e(content: String)

    fun w(content: String)

    fun v(content: String)
}
