/*
 * Exposes the player glue registry as a module service. Hosts hand in an injection container and a
 * parameters provider, and read them back along with a default game info. Values are stored in
 * GlueRegistry, which is reached statically, so every PlayerGlueService instance sees what another
 * one stored. setInjectContainer also loads the container's settings into SettingsManager.
 * setParamsProvider also installs an adapter around the provider in GlobalConfig. Calling a getter
 * before its setter returns whatever the registry holds, which the nullable return types allow to
 * be null.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.glue

import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.ttgame.module.apimonitor.ModuleApiMonitor
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer

import gsdk.impl.gamevideoplayer.glue.ParamsAdapter
import gsdk.impl.gamevideoplayer.glue.GlueRegistry

/**
 * Every method wraps its GlueRegistry call between onApiEnter and onApiExit. Both receive the
 * module id, interface, class, method name, parameter type names and return type name, and the two
 * calls must stay identical.
 */
class PlayerGlueService : IPlayerGlueService {

    @JvmField
    val moduleApiMonitor = ModuleApiMonitor()

    /**
     * The nullable result means callers must handle a registry that holds no container yet.
     */
    override fun getInjectContainer(): IPlayerInjectContainer? {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "getInjectContainer",
            arrayOf(), "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer")
        // This is the last container written to the shared registry, for example by
        // setInjectContainer on any instance.
        val retValue = GlueRegistry.playerInjectContainer
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "getInjectContainer",
            arrayOf(), "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer")
        return retValue
    }

    override fun setInjectContainer(container: IPlayerInjectContainer) {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "setInjectContainer",
            arrayOf("com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer"), "void")
        // The registry entry is replaced on every call, while the settings loaded below keep the
        // first ones; a second container therefore changes what getInjectContainer returns but not
        // the loaded settings.
        GlueRegistry.playerInjectContainer = container
        // The host's settings reach the players of this process, and through them the player
        // process, as settingsJson; the first settings loaded stay.
        SettingsManager.loadSettings(container.settings)
        // There is no finally block, so onApiExit is reported only when both steps return
        // normally; an exception from loadSettings leaves the enter report without its exit.
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "setInjectContainer",
            arrayOf("com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer"), "void")
    }

    /**
     * As with the container, null is possible until a provider has been stored in the registry.
     */
    override fun getParamsProvider(): IParamsProvider? {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "getParamsProvider",
            arrayOf(), "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider")
        val retValue = GlueRegistry.paramsProvider
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "getParamsProvider",
            arrayOf(), "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider")
        return retValue
    }

    /**
     * Registers the provider in two places, and both must stay in step: the registry for
     * getParamsProvider, and GlobalConfig for the player library.
     */
    override fun setParamsProvider(provider: IParamsProvider) {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "setParamsProvider",
            arrayOf("com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider"), "void")
        // The raw provider is saved, so getParamsProvider returns the same object the caller
        // passed, not the adapter.
        GlueRegistry.paramsProvider = provider
        // GlobalConfig receives a ParamsAdapter wrapping the provider rather than the provider
        // itself, and each call builds a new adapter and installs it.
        GlobalConfig.instance.setCommonParamsProvider(
            ParamsAdapter(provider)
        )
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "setParamsProvider",
            arrayOf("com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider"), "void")
    }

    /**
     * Unlike the other getters, this one returns a non-null value and has no matching setter in
     * this class; callers can chain IGameInfo setters on the returned object.
     */
    override fun getGameInfo(): IGameInfo {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "getGameInfo",
            arrayOf(), "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo")
        val retValue = GlueRegistry.defaultGameInfo
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:glue",
            "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService",
            "getGameInfo",
            arrayOf(), "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo")
        return retValue
    }
}
