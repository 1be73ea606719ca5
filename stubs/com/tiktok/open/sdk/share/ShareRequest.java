/*
 * Stand-in for the TikTok Open SDK's share request (no registry here serves the SDK): what to
 * share, and the activity of the game that hears the answer.
 */
package com.tiktok.open.sdk.share;

import android.os.Bundle;

import com.tiktok.open.sdk.share.model.BetaFeatures;
import com.tiktok.open.sdk.share.model.MediaContent;

public final class ShareRequest {
    final String clientKey;
    final MediaContent mediaContent;
    final Format format;
    final String packageName;
    final String resultActivityFullPath;
    final String state;
    final BetaFeatures betaFeatures;
    final Bundle extraParams;

    public ShareRequest(String clientKey, MediaContent mediaContent, Format format, String packageName,
                        String resultActivityFullPath, String state, BetaFeatures betaFeatures, Bundle extraParams) {
        this.clientKey = clientKey;
        this.mediaContent = mediaContent;
        this.format = format;
        this.packageName = packageName;
        this.resultActivityFullPath = resultActivityFullPath;
        this.state = state;
        this.betaFeatures = betaFeatures;
        this.extraParams = extraParams;
    }
}
