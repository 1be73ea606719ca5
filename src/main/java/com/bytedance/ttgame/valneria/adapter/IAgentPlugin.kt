/*
 * Plugin contract: init with a context, start, receive sampled value maps, stop, and report open
 * state and name.
 */
package com.bytedance.ttgame.valneria.adapter

import android.content.Context
import android.util.ArrayMap

interface IAgentPlugin {

    fun onInit(context: Context?)

    fun onStart()

    fun onSampleData(data: ArrayMap<String, Double>?)

    fun onStop()

    fun isOpen(): Boolean

    fun getDesc(): String
}
