/*
 * Stand-in for the TikTok Open SDK's media content (no registry here serves the SDK; the repo
 * holds the rest of this package): the type and the URIs of the files to share.
 */
package com.tiktok.open.sdk.share.model;

import com.tiktok.open.sdk.share.MediaType;

import java.util.ArrayList;

public final class MediaContent {
    private final MediaType mediaType;
    private final ArrayList<String> mediaPaths;

    public MediaContent(MediaType mediaType, ArrayList<String> mediaPaths) {
        this.mediaType = mediaType;
        this.mediaPaths = mediaPaths;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public ArrayList<String> getMediaPaths() {
        return mediaPaths;
    }
}
