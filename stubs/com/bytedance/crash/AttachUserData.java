/*
 * Stand-in for the crash SDK's user-data provider: asked for its map when a crash of its type is
 * reported; see Npth.
 */
package com.bytedance.crash;

import java.util.Map;

public interface AttachUserData {
    Map<? extends String, ? extends String> getUserData(CrashType crashType);
}
