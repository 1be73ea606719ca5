/*
 * Lists three privacy levels, and Gson serializes each one under its own constant name.
 */
package com.tiktok.open.sdk.share.model

import com.google.gson.annotations.SerializedName

enum class PrivacySetting {
    @SerializedName("ONLYME")
    ONLYME,

    @SerializedName("FRIENDS")
    FRIENDS,

    @SerializedName("EVERYONE")
    EVERYONE
}
