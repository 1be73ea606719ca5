/*
 * Stand-in for the Facebook SDK's LoginManager (an AAR no registry here serves; Facebook's login
 * is not rebuilt and no server is reached). The player's answer at the login screen is the run's
 * setting, the system property facebook.login: a user id logs that user in, with a new token for
 * this app; "error:<message>" fails with that message; unset or "cancel", the player closes the
 * screen. Without an app id the SDK refuses to log in. The result reaches the callback on the
 * main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String appId = FacebookSdk.getApplicationId();
        String answer = System.getProperty("facebook.login", "cancel");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCallback == null) {
                return;
            }
            if (appId == null || appId.isEmpty()) {
                mCallback.onError(new FacebookException("A valid Facebook app id must be set in the AndroidManifest.xml or set by calling FacebookSdk.setApplicationId before initializing the sdk."));
            } else if (answer.startsWith("error:")) {
                mCallback.onError(new FacebookException(answer.substring("error:".length())));
            } else if (answer.isEmpty() || answer.equals("cancel")) {
                mCallback.onCancel();
            } else {
                AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), appId, answer);
                AccessToken.setCurrentAccessToken(token);
                mCallback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
