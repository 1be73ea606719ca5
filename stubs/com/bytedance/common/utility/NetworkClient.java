/*
 * Stand-in for the AppLog SDK's network client under its full name (see k): a client written
 * against these methods serves as the default k.
 */
package com.bytedance.common.utility;

import android.util.Pair;

import java.util.List;
import java.util.Map;

public abstract class NetworkClient extends k {
    /** What a request was made for. */
    public static class RequestContext extends k.a {
    }

    public abstract String get(String url, Map<String, String> headers, RequestContext context);

    public abstract String post(String url, List<Pair<String, String>> params, Map<String, String> headers, RequestContext context);

    public abstract String post(String url, byte[] data, Map<String, String> headers, RequestContext context);

    @Override
    public final String get(String url, Map<String, String> headers, k.a context) {
        return get(url, headers, context instanceof RequestContext ? (RequestContext) context : null);
    }

    @Override
    public final String post(String url, List<Pair<String, String>> params, Map<String, String> headers, k.a context) {
        return post(url, params, headers, context instanceof RequestContext ? (RequestContext) context : null);
    }

    @Override
    public final String post(String url, byte[] data, Map<String, String> headers, k.a context) {
        return post(url, data, headers, context instanceof RequestContext ? (RequestContext) context : null);
    }
}
