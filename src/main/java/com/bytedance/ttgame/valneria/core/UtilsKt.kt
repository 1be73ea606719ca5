/*
 * JSON and number helpers: merge copies every key of another object into the receiver, overwriting
 * duplicates and returning the receiver unchanged for null, and twoDigit rounds half up to three
 * decimal places, so 1.23456 gives 1.235.
 */
@file:JvmName("UtilsKt")

package com.bytedance.ttgame.valneria.core

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

fun JSONObject.merge(target: JSONObject?): JSONObject {
    target?.let {
        target.keys()?.let {
            while (it.hasNext()) {
                val key = it.next()
                this.put(key, target.get(key))
            }
        }
    }
    return this
}

fun Double.twoDigit(): Double {
    return BigDecimal(this)
        .setScale(3, RoundingMode.HALF_UP)
        .toDouble()
}
