package com.bytedance.ttgame.library.module_manager.internal

import android.content.Context
import org.json.JSONObject
import java.io.FileNotFoundException

/**
 * Reads the same entries as the manifest's meta-data from one asset file, a JSON object of key to
 * value (a value that is itself JSON may stand as an object). Without the file there are none.
 */
class AssetSingleFileMetaDataLoader(private val context: Context) : MetaDataLoader {

    override fun load(): List<MetaData> {
        val text = try {
            context.assets.open(FILE_NAME).bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            return emptyList()
        }
        val json = JSONObject(text)
        return json.keys().asSequence().map { MetaData(it, json.get(it).toString()) }.toList()
    }

    companion object {
        const val FILE_NAME = "gsdk_manifest_meta_data.json"
    }
}
