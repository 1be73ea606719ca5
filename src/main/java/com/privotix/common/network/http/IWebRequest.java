/*
 * Package-private request contract: setters configure one request, begin starts it and reports
 * through IAsyncCallback, end releases it and cancel asks it to stop.
 */
package com.privotix.common.network.http;

interface IWebRequest {
    void setLoggable(boolean loggable);

    void setBufferSize(int bytes);

    void setMethod(String method);

    void setUseCaches(boolean use);

    void setInstanceFollowRedirects(boolean follow);

    void setContentType(String contentType);

    void setContentLengthLong(long contentLength);

    void addHeader(String key, String value);

    void setConnectTimeoutMS(int timeoutMS);

    void setReadTimeoutMS(int timeoutMS);

    void setWriteTimeoutMS(int timeoutMS);

    void begin(IAsyncCallback callback);

    void end();

    void cancel();
}
