package com.bytedance.ttgame.library.module_manager

import org.json.JSONObject

/**
 * A module of a component, parsed from its meta-data value: a JSON object whose "services" map
 * the name of each interface that the module serves to the class that serves it, e.g.
 * {"services":{"pkg.api.IFooService":"pkg.impl.Proxy__FooService"}}.
 */
abstract class Module(val services: Map<String, String>) {
    companion object {
        internal fun services(value: String): Map<String, String> {
            val services = JSONObject(value).optJSONObject("services") ?: return emptyMap()
            return services.keys().asSequence().associateWith { services.getString(it) }
        }
    }
}

class ApiModule(services: Map<String, String>) : Module(services) {
    companion object {
        fun parse(value: String) = ApiModule(services(value))
    }
}

class ImplModule(services: Map<String, String>) : Module(services) {
    companion object {
        fun parse(value: String) = ImplModule(services(value))
    }
}

class BridgeModule(services: Map<String, String>) : Module(services) {
    companion object {
        fun parse(value: String) = BridgeModule(services(value))
    }
}

class DemoModule(services: Map<String, String>) : Module(services) {
    companion object {
        fun parse(value: String) = DemoModule(services(value))
    }
}
