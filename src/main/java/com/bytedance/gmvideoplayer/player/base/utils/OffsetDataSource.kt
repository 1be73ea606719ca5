/*
 * Presents the wrapped source shifted by a fixed byte offset, so position 0 here reads the wrapped
 * source at that offset.
 */
package com.bytedance.gmvideoplayer.player.base.utils

import com.bytedance.gmvideoplayer.player.base.api.DataSource

class OffsetDataSource(
    private val realDataSource: DataSource,
    private val offset: Long
) : DataSource {
    override fun read(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // this.offset is the constructor's shift; the bare offset is the buffer index and is
        // passed on unchanged.
        return realDataSource.read(this.offset + position, buffer, offset, size)
    }

    override fun size(): Long {
        // Real size 100 with offset 30 gives 70; offset 120 gives -20, which is clamped to 0.
        val originalSize = realDataSource.size() - offset
        return if (originalSize < 0) 0 else originalSize
    }

    override fun close() {
        realDataSource.close()
    }
}
