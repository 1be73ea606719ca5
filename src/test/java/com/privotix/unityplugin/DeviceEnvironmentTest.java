/*
 * Tests DeviceEnvironment's static path choices under Robolectric. Each test starts from cleared
 * statics and then checks where the persistent data path, the persistent assets path or the assets
 * folder came from. The persistent base is a saved preference when that folder is writeable, and
 * otherwise the external files directory. The chosen base is written back to the DeviceSettings
 * preferences.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** J23: the persistent and assets paths, and the rules they are chosen by. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics keep the last answer for the whole process. An empty path makes the next
        // call work it out again, and a false hasReadFromXml lets the metadata test change the
        // assets folder.
        setStatic("mPersistentDataPath", "");
        setStatic("mAssetsDataRelativePath", "/dragon2017/assets/");
        setStatic("hasReadFromXml", false);
        DeviceEnvironment.setContext(app);
    }

    @Test
    public void persistentAssetsPathIsExternalFilesPlusAssetsFolderAndIsSaved() {
        String external = app.getExternalFilesDir("").getAbsolutePath();

        // With nothing saved, the base is the external files dir and the default folder is
        // appended. For an external dir "/x", the result is "/x/dragon2017/assets/", and that
        // folder is created.
        String path = DeviceEnvironment.GetPersistentAssetsDataPath();

        assertEquals(external + "/dragon2017/assets/", path);
        assertTrue(new File(path).isDirectory());
        assertEquals(external, app.getSharedPreferences("DeviceSettings", 0).getString("__x__PersistPath_x__KEY__", ""));
    }

    @Test
    public void savedWriteablePathWinsAndUnwriteableOneIsSkipped() throws Exception {
        File saved = new File(app.getFilesDir(), "saved");
        saved.mkdirs();
        app.getSharedPreferences("DeviceSettings", 0).edit().putString("__x__PersistPath_x__KEY__", saved.getPath()).commit();
        assertEquals(saved.getPath(), DeviceEnvironment.GetPersistentDataPath());

        // Clearing the cached path forces a new choice. "/proc/nowhere" cannot be written, so the
        // saved value is passed over in favour of the external files dir.
        setStatic("mPersistentDataPath", "");
        app.getSharedPreferences("DeviceSettings", 0).edit().putString("__x__PersistPath_x__KEY__", "/proc/nowhere").commit();
        assertEquals(app.getExternalFilesDir("").getAbsolutePath(), DeviceEnvironment.GetPersistentDataPath());
    }

    @Test
    public void manifestMetaDataNamesTheAssetsFolder() {
        Bundle metaData = new Bundle();
        metaData.putString("_mlsdk_asset_relative_path", "dragon2019");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // The metadata value is wrapped as "/" + name + "/assets/", the same shape as the default.
        assertEquals("/dragon2019/assets/", DeviceEnvironment.GetAssetsDataRelativePath());
    }

    @Test
    public void isPathWriteableIsFalseForMissingOrEmptyPath() {
        // An empty string and a folder that was never created both count as not writeable.
        assertFalse(DeviceEnvironment.IsPathWriteable(""));
        assertFalse(DeviceEnvironment.IsPathWriteable(new File(app.getFilesDir(), "no/such/dir").getPath()));
    }

    /**
     * A null receiver is what Field.set takes for a static field.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = DeviceEnvironment.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
