/*
 * Defines the three heat levels, NORMAL, MODERATE and LIMIT, as Int constants checked only at
 * source level.
 */
package com.bytedance.ttgame.valneria

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class ThermalEvent {
    companion object {
        const val NORMAL = 0
        const val MODERATE = 1
        const val LIMIT = 2
    }
}
