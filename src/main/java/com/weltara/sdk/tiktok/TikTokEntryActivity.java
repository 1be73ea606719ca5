/*
 * Takes the result intent both at creation and when reused through onNewIntent, hands it to the
 * shared TikTok instance as both an auth and a share response, then finishes itself.
 */
package com.weltara.sdk.tiktok;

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
        this.onAuthReponse(intent);
    }

    private void onAuthReponse(Intent data) {
        TikTok.getInstance().handleAuthResponse(data);
        TikTok.getInstance().handleShare(data);

        if (!isFinishing()) {
            finish();
        }
    }
}
