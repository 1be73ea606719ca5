/*
 * Stand-in for the Facebook SDK's share dialog (an AAR no registry here serves): shares through
 * the Facebook app (com.facebook.katana), which answers with the post's id ("postId").
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        this(activity, 64207, "com.facebook.katana");
    }

    ShareDialog(Activity activity, int requestCode, String appPackage) {
        super(activity, requestCode, appPackage, "share");
    }

    @Override
    protected Bundle paramsOf(ShareContent content) {
        return content.toBundle();
    }

    @Override
    protected Sharer.Result resultOf(Intent data) {
        return new Sharer.Result(data.getStringExtra("postId"));
    }
}
