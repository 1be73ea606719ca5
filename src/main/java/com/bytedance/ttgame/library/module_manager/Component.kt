package com.bytedance.ttgame.library.module_manager

/** A component of the game SDK and its modules by kind, each map keyed by module name. */
class Component(
    val name: String,
    val apis: Map<String, ApiModule>,
    val impls: Map<String, ImplModule>,
    val bridges: Map<String, BridgeModule>,
    val demos: Map<String, DemoModule>
)
