/*
 * IWebResponse built from the producing request's tag and a URL, adding nothing else.
 */
package com.privotix.common.network.http;

public final class HttpWebResponse extends IWebResponse {
    private static final String TAG = "HttpWebResponse";

    public HttpWebResponse(String tag, String url) {
        super(tag, url);
    }
}
