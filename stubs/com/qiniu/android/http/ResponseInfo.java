/*
 * Stand-in for the Qiniu Android SDK's ResponseInfo (an Android library no registry here serves):
 * how an upload ended. Negative status codes are the SDK's own outcomes that never reached an
 * answer from the server: -1 network error, -2 cancelled, -3 file error.
 */
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int FileError = -3;

    public final int statusCode;
    public final String reqId;
    public final String host;
    public final String error;

    public ResponseInfo(int statusCode, String reqId, String host, String error) {
        this.statusCode = statusCode;
        this.reqId = reqId;
        this.host = host;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    public boolean isCancelled() {
        return statusCode == Cancelled;
    }

    @Override
    public String toString() {
        return "{status:" + statusCode + ", reqId:" + reqId + ", host:" + host + ", error:" + error + "}";
    }
}
