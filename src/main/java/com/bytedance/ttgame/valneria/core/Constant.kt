/*
 * Shared constants, currently only the common log tag.
 */
package com.bytedance.ttgame.valneria.core

object Constant {
    const val TAG = "ValneRia"
}
