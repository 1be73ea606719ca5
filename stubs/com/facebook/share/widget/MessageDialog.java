/*
 * Stand-in for the Facebook SDK's message dialog (an AAR no registry here serves): sends the
 * content through the Messenger app (com.facebook.orca), as the share dialog does.
 */
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialog {
    public MessageDialog(Activity activity) {
        super(activity, 64208, "com.facebook.orca");
    }
}
