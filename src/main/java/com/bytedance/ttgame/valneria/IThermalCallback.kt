/*
 * Callback with a single method that receives an integer event code.
 */
package com.bytedance.ttgame.valneria

interface IThermalCallback {
    fun onEvent(event: Int)
}
