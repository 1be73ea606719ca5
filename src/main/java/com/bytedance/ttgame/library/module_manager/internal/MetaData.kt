package com.bytedance.ttgame.library.module_manager.internal

/** One meta-data entry: a key such as __gsdk_manifest_component__<component>__impl__<module> and its value. */
data class MetaData(val key: String, val value: String)
