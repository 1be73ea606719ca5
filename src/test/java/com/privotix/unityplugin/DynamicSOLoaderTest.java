/*
 * Tests how DynamicSOLoader copies a library file from the persistent assets folder, or from the
 * APK assets, into the app's library folder and checks it. Each test makes a new singleton pointed
 * at a "persist" folder under files. writeLogic puts liblogic.bytes there, together with a
 * BinaryPatchMD5.xml that names it with an md5, an optional xxhash and a realversion. copyOrMove
 * compares that realversion with the version it is given, and failures come back as CopySOResult
 * error codes.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * DynamicSOLoader: copying a library file out of the persistent assets (or the APK's assets) into
 * the app's library folder, and verifying it by the MD5 or XXHash of BinaryPatchMD5.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicSOLoaderTest {
    /**
     * The content of the persistent liblogic. Its MD5 also serves as a wrong hash for libsample.
     */
    private static final byte[] LOGIC = "logic library bytes".getBytes(StandardCharsets.UTF_8);

    private Activity activity;
    private File persist;
    private DynamicSOLoader loader;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        persist = new File(activity.getFilesDir(), "persist");
        // The loader is a process-wide singleton that caches its folders: each test takes a new one.
        Field instance = DynamicSOLoader.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        loader = DynamicSOLoader.getInstance();
        loader.setActivity(activity);
        loader.setPersistentAssetsDataPath(persist.getAbsolutePath() + "/");
        // The CPU architecture is process-wide too; the packaged placeholder library is the armeabi-v7a one.
        CPUArch.set(2);
    }

    @Test
    public void copyTakesTheAssetAndVerifiesItsMD5() throws Exception {
        byte[] asset;
        // The expected bytes come straight from the packaged asset for the current architecture.
        try (InputStream in = activity.getAssets().open(comlibs("libsample"))) {
            asset = in.readAllBytes();
        }

        assertTrue(loader.copyDynamicLibrary("libsample"));
        File applib = new File(loader.getApplibFilePath("libsample"));
        // The ".bytes" asset is stored under the name "libsample.so".
        assertEquals("libsample.so", applib.getName());
        assertArrayEquals(asset, Files.readAllBytes(applib.toPath()));

        // An explicit MD5 is checked even while the loader's own MD5 switch is off (its default).
        assertEquals(DynamicSOLoader.VerifyResult.kSucceeded, loader.verifyDynamicLibraryMD5("libsample", md5(asset)));
        // A hash of other content fails the check.
        assertEquals(DynamicSOLoader.VerifyResult.kFailed, loader.verifyDynamicLibraryMD5("libsample", md5(LOGIC)));
    }

    @Test
    public void logicIsCopiedAndVerifiedByBinaryPatchMD5() throws Exception {
        // An empty xxhash leaves that attribute out of the XML entry.
        writeLogic(md5(LOGIC), "");
        // This switch makes copyOrMove check the copy against the md5 in the XML.
        loader.setUseMD5(true);

        // "1.0.0.12.34" matches the XML's realversion, so the entry applies.
        CopySOResult result = loader.copyOrMove(true, "1.0.0.12.34");

        assertEquals(result.toString(), CopySOResult.eErrorCode.kOK, result.getErrorCode());
        assertArrayEquals(LOGIC, Files.readAllBytes(new File(loader.getApplibFilePath("liblogic")).toPath()));
        // The source file stays in place after the copy.
        assertTrue(new File(persist, comlibs("liblogic")).exists());
        // The copied length is stored as a string under _LIBLOGIC_LENGTH_.
        assertEquals("" + LOGIC.length, Utile.GetSharedPreferences(activity, "_LIBLOGIC_LENGTH_", ""));
    }

    @Test
    public void md5MismatchIsALogicMD5Error() throws Exception {
        // The XML's md5 is of other bytes, so the check after the copy fails.
        writeLogic(md5("other".getBytes(StandardCharsets.UTF_8)), "");
        loader.setUseMD5(true);

        assertEquals(CopySOResult.eErrorCode.kError_Logic_MD5, loader.copyOrMove(true, "1.0.0.12.34").getErrorCode());
    }

    @Test
    public void withXXHashOnAMismatchIsALogicXXHashError() throws Exception {
        // The MD5 matches but the sixteen-zero XXHash does not. The preference turns the XXHash
        // check on, and that check reports its own error.
        writeLogic(md5(LOGIC), "0000000000000000");
        Utile.SetSharedPreferences(activity, "__SDKXXHash_true__", "1", true);
        loader.setUseMD5(true);

        assertEquals(CopySOResult.eErrorCode.kError_Logic_XXHash, loader.copyOrMove(true, "1.0.0.12.34").getErrorCode());
    }

    @Test
    public void anotherRealVersionOrAMissingFileStopsTheCopy() throws Exception {
        writeLogic(md5(LOGIC), "");

        // A version that differs from realversion in its last digit makes the XML unusable for
        // this call.
        assertEquals(CopySOResult.eErrorCode.kError_BinaryPatchMD5, loader.copyOrMove(true, "1.0.0.12.35").getErrorCode());

        new File(persist, comlibs("liblogic")).delete();
        // With the source deleted, the copy itself fails before any hash is checked.
        assertEquals(CopySOResult.eErrorCode.kError_Logic_Copy, loader.copyOrMove(true, "1.0.0.12.34").getErrorCode());
    }

    private String comlibs(String name) {
        // The asset path relative to the assets root, using the folder name of the current
        // architecture.
        return "comlibs/" + CPUArch.getFolderName(activity) + "/" + name + ".bytes";
    }

    /** The persistent liblogic.bytes and the BinaryPatchMD5.xml entry that describes it. */
    private void writeLogic(String md5, String xxhash) throws Exception {
        // The same relative path, placed under the persistent folder.
        File logic = new File(persist, comlibs("liblogic"));
        logic.getParentFile().mkdirs();
        Files.write(logic.toPath(), LOGIC);
        // The XML sits under Document/android in the persistent folder.
        File xml = new File(persist, "Document/android/BinaryPatchMD5.xml");
        xml.getParentFile().mkdirs();
        // One item for the file, with an xxhash attribute only when a value is given.
        String item = "<item name=\"" + comlibs("liblogic") + "\" md5=\"" + md5 + "\"" + (xxhash.isEmpty() ? "" : " xxhash=\"" + xxhash + "\"") + "/>";
        Files.write(xml.toPath(), ("<root realversion=\"1.0.0.12.34\">" + item + "</root>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case hex, two digits per byte, 32 characters in all.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
