/*
 * Carries a byte block across a Binder call as a Parcelable, with a separate valid length so a
 * larger reused buffer sends only its filled prefix; the creator rebuilds an object whose array is
 * exactly that length.
 */
package com.bytedance.gmvideoplayer.player.multiprocess

import android.os.Parcel
import android.os.Parcelable

/**
 * 字节数据结构，跨进程传输数据
 * */
class ParcelableBytes(byteArray: ByteArray) : Parcelable {
    constructor(size: Int) : this(ByteArray(size))

    /**
     * Reads the count written first, allocates that many bytes, then fills them; readByteArray
     * needs the array length to match the prefix that writeByteArray added, which holds because
     * both equal size.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        parcel.readByteArray(data)
    }

    val data: ByteArray = byteArray
    var size: Int = byteArray.size


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(size)
        dest.writeByteArray(data, 0, size)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = ParcelableBytesCreator()
    }

    class ParcelableBytesCreator : Parcelable.Creator<ParcelableBytes> {
        override fun createFromParcel(parcel: Parcel): ParcelableBytes {
            return parse(parcel)
        }

        override fun newArray(size: Int): Array<ParcelableBytes?> {
            return allocArray(size)
        }

        fun parse(parcel: Parcel): ParcelableBytes {
            return ParcelableBytes(parcel)
        }

        fun allocArray(size: Int): Array<ParcelableBytes?> {
            return arrayOfNulls(size)
        }

    }
}
