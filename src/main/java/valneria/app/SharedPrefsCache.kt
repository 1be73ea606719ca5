/*
 * Stores longs and strings in the private preferences file "valneRia_config".
 */
package valneria.app

import android.content.Context
import android.content.SharedPreferences
import com.bytedance.ttgame.valneria.adapter.ICache
import com.bytedance.ttgame.valneria.core.ContextProvider

class SharedPrefsCache : ICache {

    companion object {
        const val CONFIG_NAME = "valneRia_config"
    }

    /**
     * Resolved again on every access; it throws NullPointerException when ContextProvider has no
     * context.
     */
    private val prefs: SharedPreferences
        get() = ContextProvider.get()?.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE)!!

    override fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    override fun getString(key: String, default: String): String? {
        return prefs.getString(key, default)
    }

    override fun putLong(key: String, value: Long) {
        // apply() queues the disk write and returns at once.
        prefs.edit().putLong(key, value).apply()
    }

    override fun putString(key: String, data: String) {
        prefs.edit().putString(key, data).apply()
    }
}
