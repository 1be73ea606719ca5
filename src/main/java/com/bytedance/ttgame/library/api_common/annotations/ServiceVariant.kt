package com.bytedance.ttgame.library.api_common.annotations

/**
 * Names the variant of a service implementation; ModuleManager.getService(clazz, variant) picks
 * the implementation whose variant matches. An implementation without it is "default".
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceVariant(val variant: String)
