/*
 * Forwards every ICache read and write to a replaceable backend, SharedPrefsCache by default;
 * setImpl swaps it, and each call goes to whichever backend is set at that moment.
 */
package valneria.app

import com.bytedance.ttgame.valneria.adapter.ICache

internal object CacheProxy: ICache {
    private var impl: ICache = SharedPrefsCache()

    fun setImpl(impl: ICache) {
        this.impl = impl
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return impl.getLong(key, defaultValue)
    }

    override fun getString(key: String, defaultValue: String): String? {
        return impl.getString(key, defaultValue)
    }

    override fun putLong(key: String, value: Long) {
        impl.putLong(key, value)
    }

    override fun putString(key: String, data: String) {
        impl.putString(key, data)
    }
}
