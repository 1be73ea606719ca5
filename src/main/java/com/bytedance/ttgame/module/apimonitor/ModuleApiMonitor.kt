package com.bytedance.ttgame.module.apimonitor

import android.util.Log

/**
 * Logs each call of a module's service, as the service (onApiEnter/onApiExit) and its Proxy__
 * class (onProxyApiEnter/onProxyApiExit) report it: module, interface, implementation, method,
 * parameter types and return type.
 */
class ModuleApiMonitor {

    fun onApiEnter(module: String, api: String, impl: String, method: String, paramTypes: Array<String>, returnType: String) {
        log("enter", module, api, method, paramTypes, returnType)
    }

    fun onApiExit(module: String, api: String, impl: String, method: String, paramTypes: Array<String>, returnType: String) {
        log("exit", module, api, method, paramTypes, returnType)
    }

    fun onProxyApiEnter(module: String, api: String, impl: String, method: String, paramTypes: Array<String>, returnType: String) {
        log("proxy enter", module, api, method, paramTypes, returnType)
    }

    fun onProxyApiExit(module: String, api: String, impl: String, method: String, paramTypes: Array<String>, returnType: String) {
        log("proxy exit", module, api, method, paramTypes, returnType)
    }

    private fun log(what: String, module: String, type: String, method: String, paramTypes: Array<String>, returnType: String) {
        Log.v(TAG, "$what $module $type.$method(${paramTypes.joinToString(", ")}): $returnType")
    }

    private companion object {
        const val TAG = "ModuleApiMonitor"
    }
}
