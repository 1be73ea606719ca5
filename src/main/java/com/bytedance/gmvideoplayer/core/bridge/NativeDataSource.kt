/*
 * Serves a fixed-length native buffer as a DataSource, cutting each read short at the end of the
 * buffer.
 */
package com.bytedance.gmvideoplayer.core.bridge

import com.bytedance.gmvideoplayer.player.base.api.DataSource

class NativeDataSource(ptr: Long, private val length: Int) : DataSource {

    private val byteArray = NativeByteArray(ptr, length)

    override fun read(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // With length 100, position 90 and size 20, this reads and returns 10 bytes.
        val readSize: Int = if (size + position > length) (length - position).toInt() else size
        byteArray.read(buffer, position, offset, readSize)
        return readSize
    }

    override fun size(): Long = length.toLong()

    override fun close() {
    }
}
