/*
 * Keeps one ShareQiniu instance in a static field and exposes static calls onto it. Init has to
 * come first: every other entry point checks the field and returns without effect while it is
 * null. Every method catches Throwable, so no failure reaches the caller; it is only logged when
 * debug logging is on.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import java.util.HashMap;

public class QiniuManager {

    static final String TAG = "QiniuManager";

    /**
     * Set once by Init and never cleared, so it lives for the process.
     */
    private static ShareQiniu instance;

    //初始化
    public static void Init(Activity activity, HashMap<String, String> developerInfo) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "Init");
            }
            // A second Init is ignored, including its activity and developerInfo. If
            // configDeveloperInfo throws, the instance is already stored unconfigured and a later
            // Init will not retry.
            if (instance == null) {
                instance = new ShareQiniu(activity);
                instance.configDeveloperInfo(developerInfo);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Init, Twice");
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Init, Exception: " + e.toString());
            }
        }
    }

    public static void RegisterCallback(String gameObject, HashMap<String, String> callbackInfo) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "RegisterCallback, gameObjectName: " + gameObject);
            }
            // Callbacks can only be registered after Init; before that the call is dropped, not
            // queued.
            if (instance == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "RegisterCallback, Need Init ShareQiniu First");
                }
                return;
            }
            instance.registerCallback(gameObject, callbackInfo);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "RegisterCallback, Exception: " + e.toString());
            }
        }
    }

    public static void Upload(HashMap<String, String> publicInfo) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "Upload");
            }
            if (instance == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Upload, Need Init ShareQiniu First");
                }
                return;
            }
            instance.upload(publicInfo);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Upload, Exception: " + e.toString());
            }
        }
    }

    /**
     * Forwards the flag to the instance; like Upload it does nothing before Init.
     */
    public static void SetCancelled(boolean cancelled) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "SetCancelled: " + cancelled);
            }
            if (instance == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "SetCancelled, Need Init ShareQiniu First");
                }
                return;
            }
            instance.setCancelled(cancelled);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetCancelled, Exception: " + e.toString());
            }
        }
    }

}
