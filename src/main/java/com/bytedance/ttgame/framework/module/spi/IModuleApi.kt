package com.bytedance.ttgame.framework.module.spi

/**
 * A service interface that a module offers to the others. ModuleManager looks its implementations
 * up by this type, as the meta-data of the modules registers them.
 */
interface IModuleApi
