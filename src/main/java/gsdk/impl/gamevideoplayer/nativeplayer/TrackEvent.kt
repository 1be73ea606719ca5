/*
 * Accumulates parameters for one named event; putParam returns the same instance so calls can be
 * chained.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

/**
 * 事件参数累加器
 */
data class TrackEvent(val eventName: String) {
    val params: MutableMap<String, Any?> = mutableMapOf()

    fun putParam(key: String, value: Any?): TrackEvent = apply { params[key] = value }
}
