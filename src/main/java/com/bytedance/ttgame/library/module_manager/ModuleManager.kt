/*
 * Turns key/value meta-data into Library and Component descriptions and hands out service
 * instances from a single shared object. Setting appContext registers two loaders. The
 * metaDataList getter fills one shared map from the first loader that yields entries, and every
 * lookup scans that map for keys prefixed "__gsdk_manifest_library__" or
 * "__gsdk_manifest_component__", caching parsed results in concurrent maps. Service lookup asks
 * InstanceProvider for candidates, keeps the one whose ServiceVariant annotation matches the
 * requested variant, and can unwrap "Proxy__" instances through their getProxy method. Calls made
 * before appContext is set log an error and return null or an empty list.
 */
package com.bytedance.ttgame.library.module_manager

import android.content.Context

import com.bytedance.ttgame.framework.module.spi.IModuleApi
import com.bytedance.ttgame.library.api_common.annotations.ServiceVariant
import com.bytedance.ttgame.library.module_manager.internal.AndroidManifestMetaDataLoader
import com.bytedance.ttgame.library.module_manager.internal.AssetSingleFileMetaDataLoader
import com.bytedance.ttgame.library.module_manager.internal.InstanceProvider
import com.bytedance.ttgame.library.module_manager.internal.Logger
import com.bytedance.ttgame.library.module_manager.internal.MetaData
import com.bytedance.ttgame.library.module_manager.internal.MetaDataLoader

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object ModuleManager {
    /**
     * Filled lazily by getComponent and keyed by component name; entries are never removed, so a
     * name is parsed at most once.
     */
    private val components = ConcurrentHashMap<String, Component>()
    private val libraries = ConcurrentHashMap<String, Library>()

    /**
     * Order matters: the asset loader is added before the manifest loader, so asset data wins
     * whenever it is non-empty.
     */
    private val metaDataLoaders = mutableListOf<MetaDataLoader>()
    private val metaDataMap = mutableMapOf<String, MetaData>()

    private val metaDataList: Map<String, MetaData>
        get() {
            synchronized(metaDataMap) {
            // Loading runs only while the map is empty, so if every loader returns nothing, the
            // next access tries all loaders again. The same mutable map is returned and read
            // outside the lock.
            if (metaDataMap.isEmpty()) {
                metaDataLoaders.forEach { loader ->
                    // 只使用第一个能提供数据的 loader
                    if (metaDataMap.isEmpty()) {
                        loader.load().forEach {
                            // If one loader returns the same key twice, the later entry overwrites
                            // the earlier.
                            metaDataMap[it.key] = it
                        }
                    }
                }
            }
            }
            return metaDataMap
        }

    var appContext: Context? = null
        set(value) {
            // Only the first non-null assignment takes effect. Later assignments, and null, are
            // ignored, so loaders are registered once. The stored value is the application
            // context, not the one passed in.
            if (field == null && value != null) {
                field = value.applicationContext

                metaDataLoaders.add(AssetSingleFileMetaDataLoader(value.applicationContext))
                metaDataLoaders.add(AndroidManifestMetaDataLoader(value.applicationContext))
            }
        }

    var isDebug = false
        set(value) {
            field = value
            // The flag is also read by the service lookups to decide on stack traces and verbose
            // logging.
            if (value) {
                Logger.setLevel(Logger.LEVEL.VERBOSE)
            } else {
                Logger.setLevel(Logger.LEVEL.IMPORTANT)
            }
        }

    // 获取 library
    @Throws(IOException::class)
    fun getLibrary(libraryName: String): Library? {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 library $libraryName")
            return null
        }

        // Check, lock, recheck: Library.parse runs at most once per found name. A missing key
        // stores nothing, so every call for an unknown name takes the lock, queries again and
        // returns null.
        if (!libraries.containsKey(libraryName)) {
            synchronized(libraries) {
                if (!libraries.containsKey(libraryName)) {
                    val key = "__gsdk_manifest_library__" + libraryName
                    // For example, libraryName "com_xxx" reads the key
                    // "__gsdk_manifest_library__com_xxx".
                    val data = metaDataList[key]
                    if (data != null) {
                        libraries[libraryName] =
                            Library.parse(data.value)
                    }
                }
            }
        }

        return libraries[libraryName]
    }

    @Throws(IOException::class)
    fun hasLibrary(libraryName: String): Boolean {
        return getLibrary(libraryName) != null
    }

    @Throws(IOException::class)
    fun getAllLibraries(): List<Library> {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 libraries.")
            return emptyList()
        }
        val result = mutableListOf<Library>()

        // Each kept key was just read from metaDataList, so getLibrary finds data for it and the
        // !! holds. Result order follows the map's key order.
        metaDataList.keys.filter {
            it.startsWith("__gsdk_manifest_library__")
        }.forEach {
            // __gsdk_manifest_library__com_xxx
            // 去掉前缀后获取 library name
            result.add(getLibrary(it.removePrefix("__gsdk_manifest_library__"))!!)
        }

        return result
    }

    fun getComponent(componentName: String): Component? {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 component $componentName")
            return null
        }

        if (!components.containsKey(componentName)) {
            synchronized(components) {
                // A component is cached even when no key matches, with empty module maps;
                // hasComponent asks the meta-data itself.
                if (!components.containsKey(componentName)) {
                    val apiModules = mutableMapOf<String, ApiModule>()
                    val implModules = mutableMapOf<String, ImplModule>()
                    val bridgeModules = mutableMapOf<String, BridgeModule>()
                    val demoModules = mutableMapOf<String, DemoModule>()
                    // The prefix ends with "__", so asking for "com_a" does not pick up keys of
                    // "com_ab".
                    metaDataList.keys.filter {
                        val componentPrefix =
                            "__gsdk_manifest_component__" + componentName + "__"
                        it.startsWith(componentPrefix)
                    }.forEach {
                        // For "__gsdk_manifest_component__com_xxx__bridge__com_yyy", this yields
                        // ["com_xxx", "bridge", "com_yyy"]. name[1] selects the module kind and
                        // name[2] is the map key; kinds other than the four below are skipped.
                        val name = it.removePrefix("__gsdk_manifest_component__").split("__")

                        // 获取模块类型
                        when (name[1]) {
                            "api" -> {
                                apiModules[name[2]] = ApiModule.parse(metaDataList[it]!!.value)
                            }
                            "bridge" -> {
                                bridgeModules[name[2]] = BridgeModule.parse(metaDataList[it]!!.value)
                            }
                            "demo" -> {
                                demoModules[name[2]] = DemoModule.parse(metaDataList[it]!!.value)
                            }
                            "impl" -> {
                                implModules[name[2]] = ImplModule.parse(metaDataList[it]!!.value)
                            }
                        }
                    }

                    components[componentName] =
                        Component(
                            componentName,
                            apiModules,
                            implModules,
                            bridgeModules,
                            demoModules
                        )
                }
            }
        }

        return components[componentName]
    }

    fun hasComponent(componentName: String): Boolean {
        // getComponent returns a non-null value for any name once a context exists, so actual
        // existence is decided by scanning for a key with the component's prefix.
        return getComponent(componentName) != null && metaDataList.keys.any {
            it.startsWith("__gsdk_manifest_component__" + componentName + "__")
        }
    }

    fun getAllComponents(): List<Component> {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 components.")
            return emptyList()
        }
        val result = mutableListOf<Component>()

        metaDataList.keys.filter {
            it.startsWith("__gsdk_manifest_component__")
        }.map {
            // __gsdk_manifest_component__com_xxx_gsdk_xxx__bridge__com_xxx
            // 获取 component name，拆分后获取

            // removePrefix 后，剩 com_xxx_gsdk_xxx__bridge__com_xxx
            it.removePrefix("__gsdk_manifest_component__")
                .split("__")[0]
        }.toSet().forEach {
            // toSet collapses the many keys of one component into one name. The !! holds because
            // the context was checked above.
            result.add(getComponent(it)!!)
        }

        return result
    }

    /**
     * Flattens the four module maps of every component; empty when no context is set.
     */
    fun getAllModules(): List<Module> {
        val result = mutableListOf<Module>()

        getAllComponents().forEach {
            result.addAll(it.apis.values)
            result.addAll(it.impls.values)
            result.addAll(it.bridges.values)
            result.addAll(it.demos.values)
        }

        return result
    }

    /**
     * Resolves to the three-argument overload with forceLoad false.
     */
    fun <T : IModuleApi> getService(clazz: Class<T>, variant: String): T? {
        return getService(clazz, false, variant)
    }

    @JvmOverloads
    @Throws(ClassNotFoundException::class)
    fun getService(className: String, forceLoad: Boolean = false, variant: String = "default"): IModuleApi? {
        // Only Error is caught, such as class-loading or initializer errors.
        // ClassNotFoundException is an Exception, so it propagates as declared by @Throws.
        try {
            @Suppress("UNCHECKED_CAST")
            val clz = Class.forName(className) as Class<IModuleApi>
            return getService(clz, forceLoad, variant)
        } catch (e: Error) {
            Logger.logError("API 定义类: $className 找不到，error: ${e.message}")
            if (isDebug) {
                e.printStackTrace()
            }
            return null
        }
    }

    @JvmOverloads
    fun <T : IModuleApi> getService(clazz: Class<T>, forceLoad: Boolean = false, variant: String = "default"): T? {
        // forceLoad is passed through unchanged to InstanceProvider.
        val instance = findVariantService(clazz, forceLoad, variant)
        if (instance == null) {
            if (isDebug) {
                Logger.logVerbose("Get internal service: ${clazz.name} -> null")
            }
            return null
        }

        var obj = instance
        // The instance can be a proxy one; unwrap it to the real service.
        if (instance.javaClass.simpleName.startsWith("Proxy__")) {
            // The variant check already unwrapped the instance once; here it is unwrapped again to
            // return the real service.
            obj = getProxy(instance)
        }

        if (isDebug) {
            Logger.logVerbose("Get internal service: ${clazz.name} -> ${obj.javaClass.name}@${obj.hashCode()}")
        }

        return obj
    }

    @JvmOverloads
    fun <T : IModuleApi> getPublicService(clazz: Class<T>, variant: String = "default"): T? {
        // Unlike getService, forceLoad is always false and a proxy is returned as found, not
        // unwrapped.
        val result = findVariantService(clazz, false, variant)

        if (isDebug) {
            val objDesc = if (result != null) {
                "${result.javaClass.name}@${result.hashCode()}"
            } else {
                "null"
            }
            Logger.logVerbose("Get public service: ${clazz.name} -> $objDesc")
        }
        return result
    }

    private fun <T : IModuleApi> findVariantService(clz: Class<T>, forceLoad: Boolean, variant: String): T? {
        val list = findServiceList(clz, forceLoad)
        // The first match in InstanceProvider's list order wins; later services with the same
        // variant are never returned.
        for (it in list) {
            if (variant == getServiceVariant(it)) {
                return it
            }
        }

        if (isDebug) {
            Logger.logVerbose("Service ${clz.name} 的 variant $variant 没找到！")
        }

        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : IModuleApi> findServiceList(clz: Class<T>, forceLoad: Boolean = false): List<T> {
        // The cast is unchecked, so element types rest on what InstanceProvider returns for clz.
        return InstanceProvider.getService(clz, forceLoad) as List<T>
    }

    /**
     * getDeclaredMethod sees only methods declared on the proxy class itself, and any reflection
     * failure propagates to the caller.
     */
    private fun <T : IModuleApi> getProxy(proxyService: T): T {
        return getProxyByReflect(proxyService)
    }

    // Calls the proxy's getProxy method to obtain the wrapped service instance
    @Suppress("UNCHECKED_CAST")
    private fun <T : IModuleApi> getProxyByReflect(proxyService: T): T =
        proxyService.javaClass.getDeclaredMethod("getProxy").invoke(proxyService) as T

    private fun <T : IModuleApi> getServiceVariant(service: T): String {
        var srv = service
        if (service.javaClass.simpleName.startsWith("Proxy__")) {
            srv = getProxy(service)
        }

        // The annotation is read from the unwrapped class, so it must sit on the real
        // implementation. Without it the service counts as "default" and matches only default
        // requests.
        val annotation = srv.javaClass.getAnnotation(ServiceVariant::class.java)
        if (annotation != null) {
            return annotation.variant
        }

        return "default"
    }
}
