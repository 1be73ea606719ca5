/*
 * Stand-in for the TikTok Open SDK's share (no registry here serves the SDK; the TikTok app is not
 * rebuilt). share hands the request to the TikTok app of the run (see TikTokAppCheckUtil) and is
 * refused (false) without it or without media. The app checks that each file is there with
 * content (through the file provider that the URI names) and answers by starting the request's
 * result activity with the state, an error code (0 when shared), a sub error code and a message;
 * the media and the beta features' bundle are written to the log ("I/TikTokShare: ..."), as the
 * app would take them. getShareResponseFromIntent reads such an intent, null for any other.
 */
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class ShareApi {
    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    public boolean share(ShareRequest request) {
        String answer = TikTokAppCheckUtil.appAnswer();
        if (answer.isEmpty() || request.mediaContent.getMediaPaths().isEmpty()) {
            return false;
        }
        int code = 0;
        int subCode = 0;
        String message = "";
        if (answer.equals("cancel")) {
            code = -2;
            message = "User cancelled the share";
        } else if (answer.startsWith("error:")) {
            String[] error = answer.split(":", 3);
            code = Integer.parseInt(error[1]);
            message = error.length > 2 ? error[2] : "";
        } else {
            for (String path : request.mediaContent.getMediaPaths()) {
                try (Cursor file = activity.getContentResolver().query(Uri.parse(path), null, null, null, null)) {
                    if (file == null || !file.moveToFirst() || file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)) <= 0) {
                        code = -3;
                        subCode = 20003;
                        message = "Cannot read " + path;
                    }
                }
            }
            if (code == 0) {
                Log.i("TikTokShare", request.mediaContent.getMediaType() + " " + request.mediaContent.getMediaPaths()
                        + " " + (request.betaFeatures != null ? request.betaFeatures.toBundle() : null) + " by " + answer);
            }
        }
        Intent back = new Intent().setClassName(request.packageName, request.resultActivityFullPath)
                .putExtra("share_state", request.state).putExtra("share_error_code", code)
                .putExtra("share_sub_error_code", subCode).putExtra("share_error_msg", message);
        new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(back));
        return true;
    }

    public ShareResponse getShareResponseFromIntent(Intent intent) {
        if (!intent.hasExtra("share_state")) {
            return null;
        }
        return new ShareResponse(intent.getStringExtra("share_state"), intent.getIntExtra("share_error_code", 0),
                intent.getIntExtra("share_sub_error_code", 0), intent.getStringExtra("share_error_msg"));
    }
}
