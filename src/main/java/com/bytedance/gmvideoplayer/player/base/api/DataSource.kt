/*
 * Random-access byte source: total size, positional reads into a buffer, and close.
 */
package com.bytedance.gmvideoplayer.player.base.api

interface DataSource {

    fun size(): Long

    fun read(position: Long, buffer: ByteArray, offset: Int, size: Int): Int

    fun close()
}
