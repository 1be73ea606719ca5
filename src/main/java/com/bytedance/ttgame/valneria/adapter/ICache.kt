/*
 * Key-value storage for strings and longs, where each getter takes a default value.
 */
package com.bytedance.ttgame.valneria.adapter

interface ICache {
    fun putString(key: String, data: String)
    fun getString(key: String, default: String): String?

    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long): Long
}
