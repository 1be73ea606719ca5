/*
 * Checks AppInfo's version and launch data. AppInfo keeps these in static fields that outlive a
 * test in one process, so setUp resets them by reflection and calls Init again. The expected
 * strings come from the test app's packaged version files. Launch counts are kept in a file cache
 * as well as in memory, and a new unity.build-id in the metadata restarts the per-install count.
 * Files under the external dragon2017/assets folder take precedence over the packaged ones.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/** J24: app and build metadata from the packaged version files, and the launch bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that each test's Init reads the files again instead of keeping earlier
        // values.
        for (String name : new String[] {"mExternalRealVersion", "mAssetsFolderRelativePath", "mAPKUUId", "mLastAPKUUId"}) {
            setStatic(name, "");
        }
        setStatic("mLaunchCount", 0L);
        setStatic("mIsDebugMode", false);
        AppInfo.Init(app, true);
    }

    @Test
    public void initReadsVersionFilesFromAssets() {
        assertEquals("1.0.0", AppInfo.getVersion());
        assertEquals("100", AppInfo.getClientVersion());
        assertEquals("127.0.0.1", AppInfo.getLoginIP());
        assertEquals(9002, AppInfo.getLoginPort());
        assertEquals(9003, AppInfo.getReportPortUS());
        assertEquals("http://127.0.0.1:9004", AppInfo.getGetVersionUrl());
        assertEquals("nil", AppInfo.getChannel());
        assertEquals("1.0.0.0.0", AppInfo.getRealVersion());
    }

    @Test
    public void launchCountGrowsAcrossInitActivityAndReload() throws Exception {
        AppInfo.InitActivity(activity, true);
        long first = AppInfo.getLaunchCount();
        // The in-memory count is zeroed, yet the next launch gives first + 1, so the count must
        // come from the file cache.
        setStatic("mLaunchCount", 0L);

        AppInfo.InitActivity(activity, true);
        assertEquals(first + 1, AppInfo.getLaunchCount());

        AppInfo.reload(activity, true);
        assertEquals(first + 2, AppInfo.getLaunchCount());
        // The cache holds the same count as text, under __LaunchCount__.
        assertEquals(String.valueOf(first + 2), AppInfo.readFileCache(app, "__LaunchCount__"));
    }

    @Test
    public void newBuildIdRestartsInstallLaunchCount() {
        setBuildId("build-a");
        AppInfo.InitActivity(activity, true);
        AppInfo.InitActivity(activity, true);
        // Two launches on build-a give 2; the first launch on build-b starts again at 1.
        assertEquals(2, AppInfo.getInstallLaunchCount());

        setBuildId("build-b");
        AppInfo.InitActivity(activity, true);
        assertEquals(1, AppInfo.getInstallLaunchCount());
    }

    @Test
    public void forceDebugFileTurnsDebugOn() throws Exception {
        assertFalse(AppInfo.isDebugMode());
        // Only the file's presence matters; it is left empty.
        File flag = new File(app.getExternalFilesDir("").getAbsolutePath() + "/dragon2017/assets/ForceDebug.dat");
        flag.getParentFile().mkdirs();
        flag.createNewFile();

        AppInfo.InitActivity(activity, true);

        assertTrue(AppInfo.isDebugMode());
    }

    @Test
    public void clientGameVersionTakesLastTwoPartsFromExternalRealVersion() throws Exception {
        File external = new File(app.getExternalFilesDir("").getAbsolutePath() + "/dragon2017/assets/version/android/realversion.xml");
        external.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(external)) {
            out.write("<root realversion=\"1.8.0.77.88\" />".getBytes(StandardCharsets.UTF_8));
        }

        // The external realversion 1.8.0.77.88 supplies its last two parts, 77.88. The first three
        // come from the packaged 1.0.0.0.0, giving 1.0.0.77.88.
        assertEquals("1.0.0.77.88", AppInfo.getClientGameVersion());
    }

    @Test
    public void missingExternalRealVersionFallsBackToPackagedOne() {
        // The given folder holds no version file, so the packaged real version is returned.
        assertEquals("1.0.0.0.0", AppInfo.getExternalRealVersion(app.getFilesDir().getAbsolutePath()));
        // A key that was never cached reads as an empty string, not null.
        assertEquals("", AppInfo.readFileCache(app, "no_such_key"));
    }

    private void setBuildId(String id) {
        Bundle metaData = new Bundle();
        metaData.putString("unity.build-id", id);
        // Writes into Robolectric's stored package info, so the app's metadata lookups see the new
        // build id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Static fields only, so null is passed as the target.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = AppInfo.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
