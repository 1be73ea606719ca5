package com.privotix.unityplugin;

/**
 * A Facebook live video that ShareFacebook created: its id, the title and description it was
 * created with, its thumbnail, the RTMP address the stream goes to and the page where it is
 * watched. FacebookManager.GetEventDataValue reads it by key.
 */
public class FbEventData {
    private final String id;
    private final String title;
    private final String description;
    private final String thumbUrl;
    private final String ingestionAddress;
    private final String watchUrl;

    public FbEventData(String id, String title, String description, String thumbUrl, String ingestionAddress, String watchUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.thumbUrl = thumbUrl;
        this.ingestionAddress = ingestionAddress;
        this.watchUrl = watchUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getIngestionAddress() {
        return ingestionAddress;
    }

    public String getWatchUrl() {
        return watchUrl;
    }
}
