/*
 * Opens the URL from the "url" extra in a Custom Tab, then finishes once the user comes back or a
 * redirect arrives. A redirect broadcast reaches the receiver registered in onCreate, which
 * relaunches this activity with REFRESH_ACTION using CLEAR_TOP and SINGLE_TOP. onNewIntent then
 * sends the destroy broadcast and finishes. Every path ends in onDestroy, which reports the close
 * to CustomTabManager.
 */
package com.privotix.mlpass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CustomTabActivity extends Activity {

    // Internal action used for browser bring-to-front
    public static final String REFRESH_ACTION = "CustomTabActivity.action_refresh";

    private BroadcastReceiver redirectReceiver;

    /**
     * Lets the onResume that comes right after launching the tab pass. Any later resume means the
     * user returned from the tab without a redirect, so the activity finishes.
     */
    private boolean shouldCloseCustomTab = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started with the redirect action itself: there is nothing to open.
        if (RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION.equals(getIntent().getAction())) {
            finish();
            return;
        }

        // When activity is recreated, getIntent() returns the original intent.
        // We don't want to open the custom tab again in that case.
        if (savedInstanceState == null) {
            // The receiver is created and registered only on a fresh start, together with the tab
            // launch.
            redirectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent refreshIntent = new Intent(CustomTabActivity.this, CustomTabActivity.class);
                    refreshIntent.setAction(REFRESH_ACTION);
                    refreshIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // CLEAR_TOP with SINGLE_TOP brings this activity back on top, which delivers
                    // the intent to onNewIntent instead of creating a new instance.
                    startActivity(refreshIntent);
                }
            };

            String url = getIntent().getStringExtra("url");

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setUrlBarHidingEnabled(true);

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));

            // Cleared so the first onResume, which follows onCreate, does not finish the activity.
            shouldCloseCustomTab = false;

            LocalBroadcastManager.getInstance(this).registerReceiver(redirectReceiver,
                    new IntentFilter(RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (REFRESH_ACTION.equals(intent.getAction())){
            Intent destroyIntent = new Intent(RedirectActivity.DESTROY_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(destroyIntent);
            unregisterAndFinish();
        }
        else if (RedirectActivity.CUSTOM_TAB_REDIRECT_ACTION.equals(intent.getAction()))
        {
            unregisterAndFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: onCreate clears the flag, so the first onResume is skipped and the flag is set
        // back to true; the next onResume, after the tab is closed, finishes the activity.
        if (shouldCloseCustomTab) {
            unregisterAndFinish();
        }
        shouldCloseCustomTab = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (redirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
            redirectReceiver = null;
        }
        // Runs on every finish path, including the early finish for a redirect-action start.
        CustomTabManager.OnCallback("OnCustomTabClose", "");
    }

    private void unregisterAndFinish() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        finish();
    }

}
