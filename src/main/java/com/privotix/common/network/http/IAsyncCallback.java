/*
 * Lets a request pull its upload body, pick a response-body sink by status code, and deliver the
 * result.
 */
package com.privotix.common.network.http;

import java.io.InputStream;
import java.io.OutputStream;

public interface IAsyncCallback {
    InputStream getInputStream();

    OutputStream getOutputStream(int code);

    void onResult(IWebResponse response);
}
