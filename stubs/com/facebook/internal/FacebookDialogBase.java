/*
 * Stand-in for the Facebook SDK's dialog base (an AAR no registry here serves; the Facebook apps
 * are other apps, not rebuilt). show hands the content to the Facebook app through an activity
 * started for a result (action com.facebook.platform.PLATFORM_ACTIVITY, the app's package, the
 * dialog's "method" and the content under "params"); without that app on the phone the callback
 * hears at once that it is not installed. The app's answer comes back through the
 * CallbackManager: RESULT_CANCELED is a cancel, an "error" extra an error, else the result.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    public static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";

    private final Activity activity;
    private final int requestCode;
    private final String appPackage;
    private final String method;
    private FacebookCallback<RESULT> callback;

    protected FacebookDialogBase(Activity activity, int requestCode, String appPackage, String method) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.appPackage = appPackage;
        this.method = method;
    }

    protected abstract Bundle paramsOf(CONTENT content);

    protected abstract RESULT resultOf(Intent data);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(resultOf(data != null ? data : new Intent()));
            }
        });
    }

    public void show(CONTENT content) {
        Intent intent = new Intent(ACTION).setPackage(appPackage).putExtra("method", method).putExtra("params", paramsOf(content));
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(new FacebookException(appPackage + " is not installed")));
            }
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
