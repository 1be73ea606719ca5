/*
 * Passes a file permission mode to the platform FileUtils.setPermissions, named by string, and
 * closes a Closeable quietly, skipping null and swallowing IOException.
 */
package com.evnoza.tools;

import java.io.Closeable;
import java.io.IOException;

public class BXFileUtils {
    public static void setPermissions(String file, int mode) {
        BXJavaCalls.callStaticMethod("android.os.FileUtils", "setPermissions", file, mode, -1, -1);
    }

    public static void close(Closeable obj) {
        if (obj == null) {
            return;
        }

        try {
            obj.close();
        } catch (IOException e) {}
    }
}
