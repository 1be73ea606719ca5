package com.privotix.common.network.http;

/**
 * Result of one request, handed to IAsyncCallback.onResult. The tag names the request that made
 * it and the url is the requested address (or, for a request that never started, a short reason).
 * The code is the HTTP status, or -1 when the transport failed; the message is the HTTP reason
 * phrase or the error text.
 */
public abstract class IWebResponse {
    private final String mTag;
    private final String mUrl;
    private int mCode = 0;
    private String mMessage = "";

    protected IWebResponse(String tag, String url) {
        mTag = (tag == null) ? "" : tag;
        mUrl = (url == null) ? "" : url;
    }

    public String getTag() {
        return mTag;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public void setMessage(String message) {
        mMessage = (message == null) ? "" : message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "[tag: " + mTag + ", url: " + mUrl + ", code: " + mCode + ", message: " + mMessage + "]";
    }
}
