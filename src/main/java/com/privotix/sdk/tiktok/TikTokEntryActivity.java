/*
 * Receives the intent that returns control from TikTok, both at first launch and when the intent
 * is delivered again to a running instance. It gives the intent to the singleton's auth and share
 * handlers, then closes itself.
 */
package com.privotix.sdk.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TikTokEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onAuthReponse(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onAuthReponse(intent);
    }

    private void onAuthReponse(Intent data) {
        // Both handlers get every intent because its kind is not checked here; each reports only
        // to its own pending listener.
        TikTok.getInstance().handleAuthResponse(data);
        TikTok.getInstance().handleShare(data);

        // Finishes right away so this activity never stays on screen.
        if (!isFinishing()) {
            finish();
        }
    }
}
