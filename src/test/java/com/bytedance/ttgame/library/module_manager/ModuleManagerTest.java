/*
 * Puts three modules' service maps into the application's meta-data and starts the content
 * provider, so that ModuleManager.INSTANCE reads them. Each value is JSON that maps an interface
 * name to an implementation class name. The "os" module names the Proxy__ class, "oslite" names a
 * class marked with a variant, and "tt" names a class that does not exist. The tests then look up
 * services by interface, by name and by variant, and check component names.
 */
package com.bytedance.ttgame.library.module_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.bytedance.ttgame.library.api_common.annotations.ServiceVariant;
import com.bytedance.ttgame.module.gamevideoplayer.api.osplayer.IOSPlayerService;
import com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer.ITTPlayerService;
import com.privotix.unityplugin.UnityInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Module services: a service that a module's meta-data registers is found by its interface,
 * through its Proxy__ class, in the variant asked for. The registry keeps the context and the
 * meta-data it read first for the whole process, as on a device, so this class runs in a sandbox
 * of its own (the extra instrumented package) and registers its modules before the first lookup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.ttgame.library.module_manager")
public class ModuleManagerTest {
    /**
     * Every meta-data key is this prefix plus a suffix. The test expects "moduletest", from inside
     * the prefix, to count as a component.
     */
    private static final String MODULE = "__gsdk_manifest_component__moduletest__impl__";

    @Before
    public void registerAndStart() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow's mutable package info is edited in place, so the meta-data the registry
        // reads already holds these keys.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString(MODULE + "os", services(IOSPlayerService.class, Proxy__OSPlayerService.class.getName()));
        meta.putString(MODULE + "oslite", services(IOSPlayerService.class, LiteOSPlayerService.class.getName()));
        // No class has this name, so the lookup by ITTPlayerService is expected to return null.
        meta.putString(MODULE + "tt", services(ITTPlayerService.class, "com.bytedance.ttgame.module.absent.Proxy__TTPlayerService"));
        // The app's first provider hands the application to the registry.
        Robolectric.setupContentProvider(UnityInitProvider.class);
    }

    @Test
    public void serviceIsFoundByItsInterfaceThroughItsProxy() throws Exception {
        IOSPlayerService service = ModuleManager.INSTANCE.getService(IOSPlayerService.class);

        // getService returns the OSPlayerService inside the proxy, not the Proxy__ object itself.
        assertEquals(OSPlayerService.class, service.getClass());
        // getPublicService returns the proxy. Its getProxy is the same instance that getService
        // returned.
        assertSame(service, ((Proxy__OSPlayerService) ModuleManager.INSTANCE.getPublicService(IOSPlayerService.class)).getProxy());
        // The lookup by interface name returns that same instance.
        assertSame(service, ModuleManager.INSTANCE.getService(IOSPlayerService.class.getName()));
    }

    @Test
    public void variantPicksTheImplementationMarkedWithIt() {
        // "lite" selects the class annotated with that variant, and "hd" matches no class, so it
        // gives null.
        assertEquals(LiteOSPlayerService.class, ModuleManager.INSTANCE.getService(IOSPlayerService.class, "lite").getClass());
        assertNull(ModuleManager.INSTANCE.getService(IOSPlayerService.class, "hd"));
    }

    @Test
    public void serviceWhoseClassIsNotInTheBuildIsNotFound() {
        assertNull(ModuleManager.INSTANCE.getService(ITTPlayerService.class));
    }

    @Test
    public void onlyAComponentThatTheMetaDataNamesIsThere() {
        assertTrue(ModuleManager.INSTANCE.hasComponent("moduletest"));
        assertFalse(ModuleManager.INSTANCE.hasComponent("nosuchcomponent"));
    }

    /**
     * For example, services(IOSPlayerService.class, "X") gives {"services":{"<interface
     * name>":"X"}}. Names are inserted without escaping.
     */
    private static String services(Class<?> api, String impl) {
        return "{\"services\":{\"" + api.getName() + "\":\"" + impl + "\"}}";
    }

    public static class OSPlayerService implements IOSPlayerService {
        @Override
        public Class<?> getPlayerClass() {
            return MediaPlayer.class;
        }
    }

    public static class Proxy__OSPlayerService implements IOSPlayerService {
        /**
         * One wrapped instance is created with the proxy, and getProxy always returns it.
         */
        private final OSPlayerService proxy = new OSPlayerService();

        public IOSPlayerService getProxy() {
            return proxy;
        }

        @Override
        public Class<?> getPlayerClass() {
            return proxy.getPlayerClass();
        }
    }

    @ServiceVariant(variant = "lite")
    public static class LiteOSPlayerService extends OSPlayerService {
    }
}
