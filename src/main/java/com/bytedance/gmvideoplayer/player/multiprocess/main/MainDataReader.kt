package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.multiprocess.InterprocessDataSource
import com.bytedance.gmvideoplayer.player.multiprocess.ParcelableBytes

/**
 * Serves reads of a local DataSource to another process, reusing one ParcelableBytes buffer that
 * is replaced only when a request needs more room; size and close pass straight through.
 */
class MainDataReader(private val mSource: DataSource) : InterprocessDataSource.Stub() {

    private var mBytes:ParcelableBytes? = null

    override fun getSize() = mSource.size()
    override fun readBlock(position: Long, offset: Int, size: Int): ParcelableBytes {
        // 复用缓冲区，容量不足时重新分配
        var parcel = mBytes
        if(parcel == null || parcel.data.size < size){
            parcel = null
        }
        if(parcel == null){
            parcel = ParcelableBytes(size)
            mBytes = parcel
        }
        // size records the count read, so only those bytes are marshalled; e.g. a 4096-byte buffer
        // reused for a 1024-byte request sends just the bytes this read returned.
        parcel.size = mSource.read(position, parcel.data, 0, size)
        return parcel
    }

    override fun close() = mSource.close()
}
