/*
 * Carries a frame's width and height together with its data, held either in a SharedMemory region
 * or in a ByteBuffer, plus a size value. Each of the two direct constructors fills one of the two
 * holders and leaves the other null. As a Parcelable it is written to and rebuilt from a Parcel
 * using width, height, memory and size only. A ByteBuffer-backed frame therefore comes back with
 * both memory and buffer null.
 */
package com.bytedance.gmvideoplayer.player.base.api

import android.os.Parcel
import android.os.Parcelable
import android.os.SharedMemory
import java.nio.ByteBuffer

class FrameBuffer : Parcelable {

    var width: Int = 0
    var height: Int = 0

    var memory: SharedMemory? = null
    var buffer: ByteBuffer? = null

    var size: Int = 0

    constructor(width: Int, height: Int, memory: SharedMemory, size: Int) {
        this.width = width
        this.height = height
        this.memory = memory
        this.size = size
    }

    constructor(width: Int, height: Int, buffer: ByteBuffer, size: Int) {
        this.width = width
        this.height = height
        this.buffer = buffer
        this.size = size
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Changing one order
     * without the other misreads every later field.
     */
    constructor(parcel: Parcel) {
        this.width = parcel.readInt()
        this.height = parcel.readInt()
        this.memory = parcel.readParcelable(SharedMemory::class.java.classLoader)
        this.size = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeParcelable(memory, flags)
        parcel.writeInt(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FrameBuffer> {
        override fun createFromParcel(parcel: Parcel): FrameBuffer {
            return FrameBuffer(parcel)
        }

        override fun newArray(size: Int): Array<FrameBuffer?> {
            return arrayOfNulls(size)
        }
    }
}
