package com.bytedance.ttgame.library.module_manager

import org.json.JSONObject

/** A library of the game SDK, as its meta-data value (a JSON object) describes it. */
class Library(val info: JSONObject) {
    companion object {
        fun parse(value: String) = Library(JSONObject(value))
    }
}
