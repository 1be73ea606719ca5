/*
 * Tests CPUArch, which maps the last folder of the application's nativeLibraryDir to a code and an
 * ABI folder name, and lets set override that result. The state is static, so setUp calls set(0)
 * before each test so that detection starts fresh.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J33: the CPU architecture from the native library folder, and its folder name. */
@RunWith(RobolectricTestRunner.class)
public class CPUArchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CPUArch.set(0);
    }

    @Test
    public void arm64LibraryFolderGivesArm64() {
        app.getApplicationInfo().nativeLibraryDir = "/data/app/pkg-1/lib/arm64";

        // The lib/arm64 folder gives code 3 and the name arm64-v8a.
        assertEquals(3, CPUArch.get(app));
        assertEquals("arm64-v8a", CPUArch.getFolderName(app));
    }

    @Test
    public void unknownFolderIsNotCachedAndFallsBackToArmFolder() {
        app.getApplicationInfo().nativeLibraryDir = "/data/app/pkg-1/lib/mips";
        // An unknown folder such as mips gives 0 and the name armeabi-v7a; 0 is not kept, so the
        // next call detects again.
        assertEquals(0, CPUArch.get(app));
        assertEquals("armeabi-v7a", CPUArch.getFolderName(app));

        app.getApplicationInfo().nativeLibraryDir = "/data/app/pkg-1/lib/x86_64";
        // Even with a null context, the x86_64 folder now gives 1 and the name x86.
        assertEquals(1, CPUArch.get(null));
        assertEquals("x86", CPUArch.getFolderName(app));
    }

    @Test
    public void setOverridesDetectionAndRejectsUnknownCodes() {
        app.getApplicationInfo().nativeLibraryDir = "/data/app/pkg-1/lib/arm64";
        CPUArch.set(2);
        assertEquals(2, CPUArch.get(app));

        // 7 is not a known code, so set returns false, and get then reports the detected 3 rather
        // than the 2 set before.
        assertFalse(CPUArch.set(7));
        assertEquals(3, CPUArch.get(app));
    }
}
