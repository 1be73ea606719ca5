/*
 * Checks FileUtile's asset queries against the packaged asset itself. The first test reads the
 * asset's bytes straight from the application's AssetManager, hands that manager to FileUtile, and
 * expects existence, size and contents to match. The second expects a missing name to give false
 * and null, and a cleared manager to give size 0 and null. SetAssetManager has to come before the
 * queries, because the queries take only a path.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** J46: questions about the packaged assets. */
@RunWith(RobolectricTestRunner.class)
public class FileUtileTest {
    /**
     * Path relative to the assets root, in the form AssetManager.open takes.
     */
    private static final String ASSET = "version/android/version.xml";

    @Test
    public void sizeAndBytesOfAnAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] expected;
        // The reference bytes come from AssetManager directly, so the comparison does not rely on
        // FileUtile's own reading.
        try (InputStream in = app.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            expected = out.toByteArray();
        }
        FileUtile.SetAssetManager(app.getAssets());

        assertTrue(FileUtile.IsFileExist(ASSET));
        assertEquals(expected.length, FileUtile.GetFileSize(ASSET));
        assertArrayEquals(expected, FileUtile.ReadFile(ASSET));
    }

    @Test
    public void missingAssetOrNoAssetManagerGivesNothing() {
        FileUtile.SetAssetManager(RuntimeEnvironment.getApplication().getAssets());
        assertFalse(FileUtile.IsFileExist("Resources8-1.dat"));
        assertNull(FileUtile.ReadFile("Resources8-1.dat"));

        // With the manager cleared, even the existing asset reports size 0 and null bytes.
        FileUtile.SetAssetManager(null);
        assertEquals(0, FileUtile.GetFileSize(ASSET));
        assertNull(FileUtile.ReadFile(ASSET));
    }
}
