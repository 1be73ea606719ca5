/*
 * Stand-in for androidx.browser's CustomTabsIntent (an AAR): launchUrl opens the URL with a VIEW
 * intent that carries the Custom Tabs extras (a session, here none, and the URL bar setting), which
 * a browser that supports Custom Tabs shows as a tab over the app and any other browser as a page.
 */
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsIntent {
    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    public static final String EXTRA_ENABLE_URLBAR_HIDING = "android.support.customtabs.extra.ENABLE_URLBAR_HIDING";

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder() {
            Bundle bundle = new Bundle();
            bundle.putBinder(EXTRA_SESSION, null);
            intent.putExtras(bundle);
        }

        public Builder setUrlBarHidingEnabled(boolean enabled) {
            intent.putExtra(EXTRA_ENABLE_URLBAR_HIDING, enabled);
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
