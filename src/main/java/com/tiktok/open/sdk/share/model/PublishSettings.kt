/*
 * Holds the publish options for a share and serializes them in two ways. toBundle stores them as
 * one JSON string under "publish_settings", while writeToParcel and Creator.createFromParcel write
 * and read the fields one at a time. The parcel carries no field names, so the two parcel methods
 * must keep the same order and encoding.
 */
package com.tiktok.open.sdk.share.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class PublishSettings(
    @SerializedName("privacy_setting")
    val privacySetting: PrivacySetting = PrivacySetting.EVERYONE,
    @SerializedName("is_direct_post")
    val isDirectPost: Boolean = false,
    @SerializedName("allow_duet")
    val allowDuet: Boolean = true,
    @SerializedName("allow_stitch")
    val allowStitch: Boolean = true,
    @SerializedName("allow_comment")
    val allowComment: Boolean = true,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("caption")
    val caption: String? = null,
    @SerializedName("cover_image_timestamp")
    val coverImageTimeStamp: Double? = null
) : Parcelable {

    fun toBundle(): Bundle {
        return Bundle().apply {
            // The SerializedName keys set the JSON field names, and this@PublishSettings is needed
            // because inside apply, this refers to the Bundle.
            putString("publish_settings", Gson().toJson(this@PublishSettings))
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The enum is written by name and read back with valueOf, which throws on a name that is
        // not a PrivacySetting constant.
        writeString(privacySetting.name)
        // Booleans are written as 1 or 0, and the reader treats any nonzero value as true.
        writeInt((if (isDirectPost) 1 else 0))
        writeInt((if (allowDuet) 1 else 0))
        writeInt((if (allowStitch) 1 else 0))
        writeInt((if (allowComment) 1 else 0))
        writeString(title)
        writeString(caption)
        // A leading 0/1 flag marks whether the optional timestamp follows
        if (coverImageTimeStamp == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(coverImageTimeStamp)
        }
    }

    class Creator : Parcelable.Creator<PublishSettings> {
        override fun createFromParcel(source: Parcel): PublishSettings {
            // Reads the fields in exactly the order writeToParcel wrote them; for example, a null
            // timestamp was written as a single 0, so no double is read after it.
            return PublishSettings(
                privacySetting = PrivacySetting.valueOf(source.readString()!!),
                isDirectPost = source.readInt() != 0,
                allowDuet = source.readInt() != 0,
                allowStitch = source.readInt() != 0,
                allowComment = source.readInt() != 0,
                title = source.readString(),
                caption = source.readString(),
                coverImageTimeStamp = if (source.readInt() == 0) null else source.readDouble()
            )
        }

        override fun newArray(size: Int): Array<PublishSettings?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PublishSettings> = Creator()
    }
}
