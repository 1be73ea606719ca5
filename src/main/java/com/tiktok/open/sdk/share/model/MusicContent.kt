/*
 * Carries a music id and a start time, and passes them on either as a JSON string in a Bundle or
 * through a Parcel. toBundle serializes the whole object with Gson under one key, using the
 * SerializedName names, and Gson leaves a null musicId out by default. writeToParcel and CREATOR
 * handle the id and then the start time, in that order.
 */
package com.tiktok.open.sdk.share.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class MusicContent(

    @SerializedName("music_id")
    val musicId: String? = null,//要授权的音乐专辑id

    @SerializedName("music_start_time")
    val musicStartTime: Int,//同专辑里面音乐的开始时间

): Parcelable{
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(
            "music_content",
            Gson().toJson(this)
        )
        return bundle
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(musicId)
        dest.writeInt(musicStartTime)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MusicContent> {
            override fun createFromParcel(parcel: Parcel): MusicContent =
                MusicContent(
                    musicId = parcel.readString(),
                    musicStartTime = parcel.readInt()
                )

            override fun newArray(size: Int): Array<MusicContent?> = arrayOfNulls(size)
        }
    }
}
