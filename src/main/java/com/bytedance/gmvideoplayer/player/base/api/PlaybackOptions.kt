/*
 * Parcelable holder for a single Long dataOffset, which defaults to 0. It is written and read as
 * one long, so both sides must agree on that layout.
 */
package com.bytedance.gmvideoplayer.player.base.api

import android.os.Parcel
import android.os.Parcelable

class PlaybackOptions() : Parcelable {

    var dataOffset: Long = 0

    /**
     * Rebuilds the object from a Parcel by reading back the one long that writeToParcel stores.
     */
    constructor(parcel: Parcel) : this() {
        dataOffset = parcel.readLong()
    }

    constructor(dataOffset: Long) : this() {
        this.dataOffset = dataOffset
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(dataOffset)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlaybackOptions> {
        override fun createFromParcel(parcel: Parcel): PlaybackOptions {
            return PlaybackOptions(parcel)
        }

        override fun newArray(size: Int): Array<PlaybackOptions?> {
            return arrayOfNulls(size)
        }
    }
}
