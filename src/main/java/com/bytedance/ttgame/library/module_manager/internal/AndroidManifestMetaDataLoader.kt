/*
 * Lists the application's manifest meta-data as MetaData pairs, each value turned to text with
 * toString, so numbers and booleans arrive as strings.
 */
package com.bytedance.ttgame.library.module_manager.internal

import android.content.Context
import android.content.pm.PackageManager

/** Reads the <meta-data> entries of the manifest's <application>. */
class AndroidManifestMetaDataLoader(private val context: Context) : MetaDataLoader {

    override fun load(): List<MetaData> {
        val bundle = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: return emptyList()
        // A key whose value is null is dropped.
        return bundle.keySet().mapNotNull { key ->
            @Suppress("DEPRECATION")
            bundle.get(key)?.let { MetaData(key, it.toString()) }
        }
    }
}
