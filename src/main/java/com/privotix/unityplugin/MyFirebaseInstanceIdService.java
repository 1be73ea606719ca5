/*
 * Supplies the push-messaging registration token, caching it in a static string. Once a token is
 * cached it is returned at once. Otherwise the caller blocks on a latch, up to the timeout, while
 * Firebase Messaging fetches the token asynchronously. If the wait times out, the caller's
 * callback is parked so the late completion can deliver the token once. Each fetch also requests
 * the installation ID in the background without waiting for it.
 */
package com.privotix.unityplugin;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyFirebaseInstanceIdService {
    private static final String TAG = "MLSDK-IIdService";
    /**
     * Both caches start empty; empty means not yet known.
     */
    private static String mIID = "";
    private static volatile String mToken = "";
    /**
     * At most one pending callback, waiting for a token that arrives after a timed-out wait.
     */
    private static IFirebaseTokenRefreshedCallback mTokenRefreshedCallback = null;
    public static void setToken(String token) {
        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "setToken: " + token);
        }
        // Null or empty input is ignored so a known token is never erased.
        if (token != null && !token.isEmpty()) {
            mToken = token;
        }
    }
    public static String getToken() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getToken...");
        }
        // Fixed 3000 ms wait; the result may still be empty.
        String token = getTokenWithTimeout(3000, null);
        if ((token == null || token.isEmpty()) && Utile.isDebug()) {
            Utile.LogWarn(TAG, "getToken, can not get token in 3000 milliseconds");
        }
        return token;
    }

    /**
     * Blocks the calling thread. Task listeners added without an executor run on the main thread,
     * so calling this from the main thread waits the full timeout.
     */
    public static String getTokenWithTimeout(long timeout, IFirebaseTokenRefreshedCallback callback) {
        if (mToken != null && !mToken.isEmpty()) {
            return mToken;
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getTokenWithTimeout, token is empty...");
        }
        // Released by the token listener whether the fetch succeeds or fails, so a failure ends
        // the wait early.
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try {
                        if (null != task && task.isSuccessful() && task.getResult() != null) {
                            mToken = task.getResult();
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "getTokenWithTimeout, onComplete, token: " + mToken);
                            }
                        }
                    } catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "getTokenWithTimeout, 1, Throwable: " + e.toString());
                        }
                    }

                    // This field is only set after a wait times out, so the callback fires only
                    // for a token that arrives late.
                    synchronized (MyFirebaseInstanceIdService.class) {
                        if (mTokenRefreshedCallback != null) {
                            if ((mToken != null && !mToken.isEmpty())) {
                                try {
                                    mTokenRefreshedCallback.onNotify("onComplete", mToken);
                                } catch (Throwable e) {
                                    if (Utile.isDebug()) {
                                        Utile.LogError(TAG, "getTokenWithTimeout, onNotify, Throwable: " + e.toString());
                                    }
                                }
                            }
                            // Cleared after one use so the callback fires at most once per
                            // registration.
                            mTokenRefreshedCallback = null;
                        }
                    }
                    latch.countDown();
                }
            });

            // Runs alongside the token fetch and is never awaited; mIID is filled in only when it
            // completes.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (null != task && task.isSuccessful() && task.getResult() != null) {
                        mIID = task.getResult();
                        Log.d(TAG, "FirebaseInstallations: " + mIID);
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "getIIDWithTimeout, onComplete, iid: " + mIID);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getTokenWithTimeout, 0, Throwable: " + e.toString());
            }
        }
        try {
            // The await result is ignored; success is judged from mToken afterwards.
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getTokenWithTimeout, wait, Throwable: " + e.toString());
            }
        }

        synchronized (MyFirebaseInstanceIdService.class) {
            if (mToken == null || mToken.isEmpty()) {
                // A later call replaces any callback still pending from an earlier one.
                mTokenRefreshedCallback = callback;
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "getTokenWithTimeout, token is still empty after timeout: " + timeout + " milliseconds");
                }
            } else {
                // Drops a pending callback once the token is known, because later callers get it
                // directly.
                mTokenRefreshedCallback = null;
            }
        }

        return mToken;
    }

}
