/*
 * Stand-in for the AppLog SDK's network client (com.bytedance.common.utility, a vendor SDK that
 * no registry serves), under its short name: the client that the host sets as the default, which
 * the AppLog and crash stand-ins send through. NetworkClient is the same client under its full
 * name.
 */
package com.bytedance.common.utility;

import android.util.Pair;

import java.util.List;
import java.util.Map;

public abstract class k {
    private static volatile k defaultClient;

    /** What a request was made for; the stand-ins send none. */
    public static class a {
    }

    public static void setDefault(k client) {
        defaultClient = client;
    }

    public static k getDefault() {
        return defaultClient;
    }

    public abstract String get(String url, Map<String, String> headers, a context);

    public abstract String post(String url, List<Pair<String, String>> params, Map<String, String> headers, a context);

    public abstract String post(String url, byte[] data, Map<String, String> headers, a context);
}
