package com.bytedance.ttgame.library.module_manager.internal

/** A source of the modules' meta-data; an empty list means that it has none. */
interface MetaDataLoader {
    fun load(): List<MetaData>
}
