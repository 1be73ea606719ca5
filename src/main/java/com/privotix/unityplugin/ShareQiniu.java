/*
 * Wraps the Qiniu Android upload SDK so a caller can upload one local file at a time and be told
 * the outcome through named callbacks. configDeveloperInfo must run first to build the shared
 * UploadManager. registerCallback supplies the game object name and the map from event names to
 * method names. upload validates its parameters, marks an upload in flight and starts the SDK put
 * on the UI thread of the context, which must be an Activity. Progress and completion events flow
 * through SendMessage to UnityBridge, and setCancelled sets a flag that the SDK's cancellation
 * signal reads.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareQiniu {
    private static final String TAG = "ShareQiniu";

    private Context mContext = null;
    private UploadManager mUploadManager = null;
    /**
     * Volatile so that a write from setCancelled is seen by the cancellation signal, which may run
     * on another thread.
     */
    private volatile boolean isCancelled = false;
    /**
     * Guards against overlapping uploads: it is set just before the put is scheduled and cleared
     * only in the completion handler or in the put's catch block.
     */
    private boolean isUploading = false;
    private String mGameObjectName = "";
    /**
     * Maps the event names "progress" and "complete" to the method names passed to UnityBridge; an
     * event without an entry is dropped.
     */
    private HashMap<String, String> mCallbacks = null;

    public ShareQiniu(Context context) {
        mContext = context;
    }

    /**
     * Each setting keeps its default when its key is absent or its value fails Integer.parseInt,
     * e.g. a chunkSize of "abc" or null leaves 262144 bytes. Calling this again replaces the
     * manager with one built from the new values.
     */
    public void configDeveloperInfo(HashMap<String, String> params) {
        int chunkSize = 256 * 1024;  //分块上传时，每片的大小。 默认256K
        if (params.containsKey("chunkSize")) {
            try {
                chunkSize = Integer.parseInt(params.get("chunkSize"));
            } catch (Throwable t) {
                //Empty
            }
        }

        int putThreshhold = 512 * 1024; //启用分块上传阀值。 默认512K
        if (params.containsKey("putThreshhold")) {
            try {
                putThreshhold = Integer.parseInt(params.get("putThreshhold"));
            } catch (Throwable t) {
                //Empty
            }
        }

        int connectTimeout = 10; //链接超时。默认10秒
        if (params.containsKey("connectTimeout")) {
            try {
                connectTimeout = Integer.parseInt(params.get("connectTimeout"));
            } catch (Throwable t) {
                //Empty
            }
        }

        int responseTimeout = 60; //服务器响应超时。默认60秒
        if (params.containsKey("responseTimeout")) {
            try {
                responseTimeout = Integer.parseInt(params.get("responseTimeout"));
            } catch (Throwable t) {
                //Empty
            }
        }

        //创建上传对象
        Configuration config = new Configuration.Builder()
                .chunkSize(chunkSize)
                .putThreshhold(putThreshhold)
                .connectTimeout(connectTimeout)
                .responseTimeout(responseTimeout)
                .build();

        // 重用uploadManager。一般地，只需要创建一个uploadManager对象
        mUploadManager = new UploadManager(config);
    }

    public void registerCallback(String callbackGameObjectName, HashMap<String, String> callbacks) {
        mGameObjectName = callbackGameObjectName;
        mCallbacks = callbacks;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    /**
     * upload  接口参数
     * @param params
     *   FilePath, 必填，表示待上传文件在手机上的本地路径
     *   Bucket
     *   Token
     *   Key
     */
    public void upload(final HashMap<String, String> params) {
        // A second call while an upload is in flight returns silently, with no callback.
        if (isUploading) {
            return;
        }

        try {
            // Each required field is checked in turn. The first missing or empty one is logged in
            // debug builds and returns before isUploading is set, so no callback fires and later
            // uploads are not blocked.
            final String filePath = params.get("FilePath");
            if (filePath == null || filePath.isEmpty()) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "upload, FilePath is null or empty");
                }
                return;
            }

            String bucket = params.get("Bucket");
            if (bucket == null || bucket.isEmpty()) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "upload, Bucket is null or empty");
                }
                return;
            }

            String token = params.get("Token");
            if (token == null || token.isEmpty()) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "upload, Token is null or empty");
                }
                return;
            }

            final String key = params.get("Key");
            if (key == null || key.isEmpty()) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "upload, Key is null or empty");
                }
                return;
            }

            if (Utile.isDebug()) {
                // the upload token is a credential and is not written to the log
                Utile.LogDebug(TAG, "upload, bucket: " + bucket + ", token: " + (token == null ? "null" : "***") + ", key: " + key + ", filePath: " + filePath);
            }

            // Clearing the flag first keeps a cancel left over from an earlier upload from
            // aborting this one.
            setCancelled(false);
            isUploading = true;
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throws if configDeveloperInfo has not run, since mUploadManager is then
                        // null; the catch below turns that into a failed completion.
                        mUploadManager.put(filePath, key, token,
                                new UpCompletionHandler() {
                                    @Override
                                    public void complete(final String currentKey, ResponseInfo info, JSONObject jsonObject) {
                                        isUploading = false;
                                        // Joins whichever parts exist, so with a null info and a
                                        // JSON body the text starts with ", JSONObject: ".
                                        String resultInfo = "";

                                        if (info != null) {
                                            resultInfo += "ResponseInfo: " + info.toString();
                                        }

                                        if (jsonObject != null) {
                                            resultInfo += ", JSONObject: " + jsonObject.toString();
                                        }

                                        if (Utile.isDebug()) {
                                            Utile.LogDebug(TAG, "upload, resultInfo: " + resultInfo);
                                        }

                                        // Success is checked before cancellation. A null info
                                        // falls through to failure, e.g. the message "failed, ,
                                        // key: k, result: " for key k with no JSON body.
                                        if (info != null && info.isOK()) {
                                            SendMessage("complete", "complete, , key: " + currentKey + ", result: " + resultInfo);
                                        } else if (info != null && info.isCancelled()) {
                                            SendMessage("complete", "cancelled");
                                        } else {
                                            SendMessage("complete", "failed, , key: " + currentKey + ", result: " + resultInfo);
                                        }
                                    }
                                },
                                new UploadOptions(null, null,false,
                                        new UpProgressHandler() {

                                            @Override
                                            public void progress(String key, double percent) {
                                                if (Utile.isDebug()) {
                                                    Utile.LogDebug(TAG, "upload, key: " + key + ", percent: " + percent);
                                                }
                                                // The percent goes out as Java's text for a double,
                                                // e.g. 0.5 becomes "0.5".
                                                SendMessage("progress", String.valueOf(percent));
                                            }

                                        }, new UpCancellationSignal() {

                                    @Override
                                    public boolean isCancelled() {
                                        // Returning true after setCancelled(true) asks the SDK to
                                        // stop; a cancelled result is then reported as plain
                                        // "cancelled".
                                        return isCancelled;
                                    }
                                }
                                ));
                    } catch (Throwable t) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "upload failed: " + t.toString());
                        }
                        // Cleared here too, so a put that throws does not block later uploads.
                        isUploading = false;
                        SendMessage("complete", "failed, , key: " + key + ", result: " + t.toString());
                    }
                }
            });
        } catch (Throwable t) {
            // Catches failures before the put is scheduled, such as a null params map or a context
            // that is not an Activity; these are only logged, with no callback.
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "upload failed: " + t.toString());
            }
        }
    }

    /**
     * Sends only when a non-empty game object name is registered and the event has a mapped method
     * name; otherwise the event is silently dropped.
     */
    private void SendMessage(String callbackName, String callbackParam) {
        if (mGameObjectName != null && !mGameObjectName.isEmpty()
                && mCallbacks != null && mCallbacks.containsKey(callbackName)) {
            UnityBridge.sendMessage(mGameObjectName, mCallbacks.get(callbackName), callbackParam);
        }
    }
}
