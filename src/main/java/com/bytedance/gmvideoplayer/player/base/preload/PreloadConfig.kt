/*
 * Carries preload cache settings and lets them be passed through an Android Parcel.
 */
package com.bytedance.gmvideoplayer.player.base.preload

import android.os.Parcel
import android.os.Parcelable

class PreloadConfig(
    val cacheDirPath: String?,
    val maxCacheSize: Int,
    val maxCacheAge: Int
) : Parcelable {
    /**
     * Fields are read in the same order writeToParcel writes them (path, size, age), so changing
     * one order without the other mixes up the values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cacheDirPath)
        parcel.writeInt(maxCacheSize)
        parcel.writeInt(maxCacheAge)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up this creator by the CREATOR name when it rebuilds the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PreloadConfig> {
        override fun createFromParcel(parcel: Parcel): PreloadConfig = PreloadConfig(parcel)
        override fun newArray(size: Int): Array<PreloadConfig?> = arrayOfNulls(size)
    }
}
