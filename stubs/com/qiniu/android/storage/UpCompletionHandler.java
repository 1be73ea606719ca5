/*
 * Stand-in for the Qiniu Android SDK's completion callback (an Android library no registry here
 * serves): the key, how the upload ended, and the server's JSON answer (null without one).
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
