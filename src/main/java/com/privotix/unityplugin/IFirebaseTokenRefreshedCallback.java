package com.privotix.unityplugin;

/**
 * Told each registration token, with where it came from ("InitRemote", "onNewToken", "onComplete").
 */
public interface IFirebaseTokenRefreshedCallback {
    void onNotify(String origin, String token);
}
