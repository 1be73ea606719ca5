/*
 * Receives the redirect that ends a Custom Tab's web flow (the manifest's VIEW filter for the
 * redirect URI). It tells the CustomTabActivity that opened the tab, through a local broadcast, and
 * stays until that activity answers with DESTROY_ACTION; with no tab open it finishes at once.
 */
package com.privotix.mlpass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RedirectActivity extends Activity {
    public static final String CUSTOM_TAB_REDIRECT_ACTION = "RedirectActivity.action_customTabRedirect";
    public static final String DESTROY_ACTION = "RedirectActivity.action_destroy";

    private BroadcastReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(closeReceiver, new IntentFilter(DESTROY_ACTION));
        if (!manager.sendBroadcast(new Intent(CUSTOM_TAB_REDIRECT_ACTION))) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
