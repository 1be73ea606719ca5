/*
 * Stand-in for the TikTok Open SDK's anchor (no registry here serves the SDK; the repo holds the
 * rest of this package, whose BetaFeatures reads it): the link a shared video carries back to the
 * game, by business type and source type, with its title and content; parcelled field by field.
 */
package com.tiktok.open.sdk.share.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class Anchor implements Parcelable {
    private final int anchorBusinessType;
    private final String anchorTitle;
    private final String anchorContent;
    private final String sourceType;

    public Anchor(int anchorBusinessType, String anchorTitle, String anchorContent, String sourceType) {
        this.anchorBusinessType = anchorBusinessType;
        this.anchorTitle = anchorTitle;
        this.anchorContent = anchorContent;
        this.sourceType = sourceType;
    }

    public int getAnchorBusinessType() {
        return anchorBusinessType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("anchor_business_type", anchorBusinessType);
        bundle.putString("anchor_title", anchorTitle);
        bundle.putString("anchor_content", anchorContent);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(anchorBusinessType);
        dest.writeString(anchorTitle);
        dest.writeString(anchorContent);
        dest.writeString(sourceType);
    }

    public static final Creator<Anchor> CREATOR = new Creator<Anchor>() {
        @Override
        public Anchor createFromParcel(Parcel source) {
            return new Anchor(source.readInt(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public Anchor[] newArray(int size) {
            return new Anchor[size];
        }
    };
}
