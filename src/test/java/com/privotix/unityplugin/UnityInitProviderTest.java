package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Process start: Android creates the manifest's providers before any activity, and their onCreate
 * is what makes AppInfo read version/android/version.xml (the game-process and the main-process
 * provider alike). The native-login switch request posts to AppInfo.getGetVersionUrl().
 */
@RunWith(RobolectricTestRunner.class)
public class UnityInitProviderTest {

    @Test
    public void unityInitProviderReadsVersionXml() throws Exception {
        assertProviderReadsVersionXml(UnityInitProvider.class);
    }

    @Test
    public void appInitProviderReadsVersionXml() throws Exception {
        assertProviderReadsVersionXml(AppInitProvider.class);
    }

    private static void assertProviderReadsVersionXml(Class<? extends ContentProvider> provider) throws Exception {
        for (String name : new String[] {"mStreamVersion", "mGetVersionUrl", "mLoginIP"}) {
            Field f = AppInfo.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "");
        }

        Robolectric.setupContentProvider(provider);

        assertEquals("1.0.0", AppInfo.getVersion());
        assertEquals("127.0.0.1", AppInfo.getLoginIP());
        assertEquals("http://127.0.0.1:9004", AppInfo.getGetVersionUrl());
    }
}
