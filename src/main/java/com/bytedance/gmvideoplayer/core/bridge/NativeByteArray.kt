/*
 * Exposes a native memory block, given as a pointer and byte count, by copying requested ranges
 * into Java byte arrays.
 */
package com.bytedance.gmvideoplayer.core.bridge

class NativeByteArray(private val nativePtr: Long, private val size: Int) {

    fun read(dst: ByteArray, readPos: Long, dstOffset: Int, readSize: Int) {
        // A range that runs past the end throws: with size 100, readPos 90 and readSize 20 the end
        // is 110.
        if (readPos + readSize > size) {
            throw IndexOutOfBoundsException("array size = $size, read position = $readPos, read size = $readSize")
        }
        nativeRead(nativePtr, dst, readPos, dstOffset, readSize)
    }

    private external fun nativeRead(ptr: Long, dst: ByteArray, readPos: Long, dstOffset: Int, readSize: Int)

    companion object {
        init {
            System.loadLibrary("vp_bridge")
        }
    }
}
