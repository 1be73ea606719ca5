/*
 * Connects a video player to a Renderer: the player draws into an ImageReader surface, and each
 * image becomes a byte array plus its width and height. The reader's listener runs on the main
 * looper and calls onImageAvailable. That method first reads RGBX pixels straight from the image.
 * After the first UnsupportedOperationException it switches for good to pulling frames from the
 * player through FrameBufferProvider or FrameProvider. Each frame is either drawn at once or
 * offered to the renderer for a later drawFrame, and byte arrays and a shared-memory mapping are
 * cached across frames until release.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SharedMemory
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferProvider
import com.bytedance.gmvideoplayer.player.base.api.FrameProvider
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.render.base.Renderer
import com.bytedance.gmvideoplayer.render.base.VideoRenderer
import com.bytedance.gmvideoplayer.render.base.monitor.RendererMonitor
import java.nio.ByteBuffer

/**
 * player and playerClass may be null here; onImageAvailable returns early until setPlayer supplies
 * a player, and the fallback path also needs playerClass to implement a provider interface.
 */
open class ReadDrawMediator<T>(
    private var player: PlayerSurface? = null,
    private var playerClass: Class<out PlayerSurface>? = null,
    private val renderer: Renderer<T>,
    private val directDraw: Boolean = true
) : VideoRenderer<T> {

    companion object {
        private const val TAG = "ReadDrawMediator"
    }

    private var appContext: Context? = null
    /**
     * Scratch copy of the whole first plane, reused while the plane's remaining byte count stays
     * the same.
     */
    private var rowBuffer: ByteArray? = null
    /**
     * Packed frame shared by every read path and reallocated only when the needed size changes, so
     * the array handed to the renderer is overwritten by the next frame.
     */
    private var frameBytes: ByteArray? = null
    private var horizontalFlip: Boolean = false
    private var verticalFlip: Boolean = false
    /**
     * Read-only mapping of the player's shared memory, made once and kept until release unmaps it.
     */
    private var sharedBuffer: ByteBuffer? = null
    /**
     * Set after reading from the ImageReader throws UnsupportedOperationException; nothing resets
     * it.
     */
    private var fallbackToPlayer = false

    /**
     * Cleared by release while callbacks may still read it, so onImageAvailable works on a local
     * copy and returns if it is null.
     */
    @Volatile
    private var imageReader: ImageReader? = null

    /**
     * Image callbacks are posted here, so reading and rendering run on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val imageListener = ImageReader.OnImageAvailableListener { onImageAvailable(it) }

    /**
     * Chooses the read path for each frame and sets the angles passed to the renderer; any
     * exception is logged and swallowed so later callbacks still run.
     */
    private fun onImageAvailable(reader: ImageReader) {
        val imgReader = imageReader
        val player = player
        if (imgReader == null || player == null) {
            return
        }
        try {
            val playerClass = playerClass
            var flipX = 0f
            var flipY = 0f
            val frame = when {
                !fallbackToPlayer -> {
                    try {
                        // With both flags false, flipX is 0 and flipY is 180; setting verticalFlip
                        // makes flipY 0.
                        flipX = if (horizontalFlip) 180f else 0f
                        flipY = if (verticalFlip) 0f else 180f
                        readFromImageReader(reader)
                    } catch (e: UnsupportedOperationException) {
                        if (PlayerLog.isDebugEnabled) {
                            PlayerLog.errorWithThrowable(TAG, "readFromImageReader failed, downgrade to readFromPlayer", e)
                        }
                        RendererMonitor.reportReadFailed(e)
                        fallbackToPlayer = true
                        // The failing frame is dropped and the next callback takes the player
                        // path.
                        null
                    }
                }
                (playerClass != null) && (FrameProvider::class.java.isAssignableFrom(playerClass)
                || FrameBufferProvider::class.java.isAssignableFrom(playerClass)) -> {
                    // Reached only once the fallback flag is set.
                    flipX = if (horizontalFlip) 180f else 0f
                    flipY = if (verticalFlip) 0f else 180f
                    readFrame(reader, player, playerClass)
                }
                else -> {
                    PlayerLog.error(TAG, "Draw frame fail, player must implement IBitmapAbility or IFrameBuffer ability")
                    null
                }
            }
            frame?.let {
                // In deferred mode the renderer keeps the data until this class's drawFrame calls
                // renderer.drawFrame.
                if (directDraw) {
                    renderer.drawFrame(it.first, it.second.toInt(), it.third.toInt(), flipX, flipY)
                } else {
                    renderer.offerFrameData(it.first, it.second.toInt(), it.third.toInt(), flipX, flipY)
                }
            }
        } catch (e: Exception) {
            PlayerLog.errorWithThrowable(TAG, "Draw frame with exception", e)
        }
    }

    private fun readFromImageReader(reader: ImageReader): Triple<ByteArray, Int, Int>? {
        val image = reader.acquireNextImage()
        val width = image.width
        val height = image.height
        val bytes = try {
            image.extractBytes()
        } finally {
            image.close()
        }
        return if (bytes != null) {
            Triple(bytes, width, height)
        } else null
    }

    private fun readFrame(reader: ImageReader, player: PlayerSurface, playerClass: Class<out PlayerSurface>): Triple<ByteArray, Int, Int>? {
        // The image is acquired and closed only to free the reader's one slot; its pixels are
        // unused, and a failed acquire is ignored.
        val image = try {
            reader.acquireNextImage()
        } catch (e: Exception) {
            null
        }
        image?.close()
        // The shared-memory path needs API 27, the setting enabled and a FrameBufferProvider;
        // otherwise a FrameProvider supplies a Bitmap.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && SettingsManager.renderSharedMemEnabled
                && FrameBufferProvider::class.java.isAssignableFrom(playerClass)) {
            readFromFrameBuffer(player as FrameBufferProvider)
        } else if (FrameProvider::class.java.isAssignableFrom(playerClass)) {
            readFromBitmap(player as FrameProvider)
        } else null
    }

    private fun readFromFrameBuffer(player: FrameBufferProvider): Triple<ByteArray, Int, Int>? {
        // Passes true only while no mapping is held.
        val frameBuffer = player.getFrameBuffer(sharedBuffer == null) ?: return null
        var bytes = frameBytes
        if (bytes != null && bytes.size != frameBuffer.size) {
            bytes = null
        }
        if (bytes == null) {
            bytes = ByteArray(frameBuffer.size)
            PlayerLog.debug(TAG, "create byte array:size=${frameBuffer.size}")
            frameBytes = bytes
        }
        // A buffer in the frame buffer is used before shared memory; any copy failure yields no
        // frame.
        return if (frameBuffer.buffer != null) {
            try {
                frameBuffer.buffer?.get(bytes, 0, frameBuffer.size)
                Triple(bytes, frameBuffer.width, frameBuffer.height)
            } catch (ex: Exception) {
                null
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // The mapping is made on the first such frame and reused; it is rewound each time
            // because get advances its position.
            var sharedBuffer = sharedBuffer
            if (sharedBuffer == null) {
                PlayerLog.debug(TAG, "sharedMemory map read only")
                sharedBuffer = frameBuffer.memory?.mapReadOnly()
                this.sharedBuffer = sharedBuffer
                sharedBuffer ?: return null
            }
            sharedBuffer.rewind()
            sharedBuffer.get(bytes, 0, frameBuffer.size)
            Triple(bytes, frameBuffer.width, frameBuffer.height)
        } else {
            null
        }
    }

    private fun readFromBitmap(player: FrameProvider): Triple<ByteArray, Int, Int>? {
        val bitmap = player.getFrame()
        return if (bitmap != null) {
            var bytes = frameBytes
            // copyPixelsToBuffer needs room for byteCount bytes, so the cached array is replaced
            // whenever that count changes.
            if (bytes == null || bytes.size != bitmap.byteCount) {
                bytes = null
            }
            if (bytes == null) {
                bytes = ByteArray(bitmap.byteCount)
                PlayerLog.debug(TAG, "create byte array:size=${bitmap.byteCount}")
                frameBytes = bytes
            }
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(bytes))
            Triple(bytes, bitmap.width, bitmap.height)
        } else null
    }


    /**
     * Returns the first plane as packed 4-byte pixels without row padding, or null when the image
     * has no planes.
     */
    private fun Image.extractBytes(): ByteArray? {
        if (this.planes?.isNotEmpty() != true) {
            return null
        }
        val plane = this.planes[0]
        val width: Int = this.width
        val height: Int = this.height
        val remaining: Int = plane.buffer.remaining()
        // Padding in pixels: width 1000, pixelStride 4 and rowStride 4096 give (4096 - 4000) / 4 =
        // 24.
        val rowPadding = (plane.rowStride - (plane.pixelStride * width)) / plane.pixelStride
        var rowBuffer = rowBuffer
        if (rowBuffer == null || rowBuffer.size != remaining) {
            rowBuffer = null
        }
        if (rowBuffer == null) {
            rowBuffer = ByteArray(remaining)
            PlayerLog.debug(TAG, "row padding=$rowPadding")
            this@ReadDrawMediator.rowBuffer = rowBuffer
        }
        // With no padding the plane copy already is the frame, so rowBuffer itself is returned.
        return if (rowPadding == 0) {
            plane.buffer.get(rowBuffer)
            rowBuffer
        } else {
            plane.buffer.get(rowBuffer)
            var frameBytes = frameBytes
            if (frameBytes == null || frameBytes.size != width * height * 4) {
                frameBytes = null
            }
            if (frameBytes == null) {
                frameBytes = ByteArray(width * height * 4)
                this@ReadDrawMediator.frameBytes = frameBytes
            }
            // Drop the row padding so the rows are tightly packed
            for (i in 0 until height) {
                // In the example above, row i starts at i * 1024 * 4 = i * 4096 in the source and
                // lands at i * 4000, copying 4000 bytes.
                System.arraycopy(rowBuffer, i * (width + rowPadding) * 4, frameBytes, i * width * 4, width * 4)
            }
            frameBytes
        }
    }

    private fun Image.imageToBitmap(): Bitmap? {
        if (this.planes?.isNotEmpty() != true) {
            return null
        }
        val buffer: ByteBuffer = this.planes[0].buffer
        val pixelStride = this.planes[0].pixelStride
        val rowStride = this.planes[0].rowStride
        val rowPadding = rowStride - pixelStride * this.width
        val bitmap: Bitmap = Bitmap.createBitmap(this.width + rowPadding / pixelStride, this.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)
        buffer.flip()
        return bitmap
    }

    /**
     * Must run before frames arrive: it records the flips and creates the reader whose surface
     * getSurface exposes.
     */
    override fun init(
        context: Context,
        width: Int,
        height: Int,
        horizontalFlip: Boolean,
        verticalFlip: Boolean,
        isLinearColorSpace: Boolean,
        callback: () -> Unit
    ) {
        appContext = context.applicationContext
        createImageReader(width, height, horizontalFlip, verticalFlip)
        renderer.init(context, width, height, isLinearColorSpace, callback)
    }

    override fun release() {
        // The listener is removed and pending main-thread messages cleared before closing, so
        // queued callbacks do not reach a closed reader.
        imageReader?.let { reader ->
            reader.setOnImageAvailableListener(null, null)
            handler.removeCallbacksAndMessages(null)
            reader.close()
            imageReader = null
        }
        renderer.release()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            sharedBuffer?.let {
                PlayerLog.debug(TAG, "shared memory unmap")
                // Releases the mapping made in readFromFrameBuffer.
                SharedMemory.unmap(it)
                sharedBuffer = null
            }
        }
        frameBytes = null
        rowBuffer = null
        System.gc()
    }

    override fun getSurface(): Surface? {
        return imageReader?.surface
    }

    override fun getTexture(): T? {
        return renderer.texture
    }

    /**
     * In direct mode frames were already drawn in onImageAvailable, so this only acts in deferred
     * mode.
     */
    override fun drawFrame() {
        if (!directDraw) {
            renderer.drawFrame()
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    protected fun getRenderer(): Renderer<T> {
        return this.renderer
    }

    protected fun createImageReader(width: Int, height: Int, horizontalFlip: Boolean, verticalFlip: Boolean) {
        this.horizontalFlip = horizontalFlip
        this.verticalFlip = verticalFlip
        // Holds one image at a time in RGBX_8888, 4 bytes per pixel, which extractBytes relies on
        // when it sizes frameBytes as width * height * 4.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBX_8888, 1).apply {
            setOnImageAvailableListener(imageListener, handler)
        }
    }

    /**
     * playerClass decides which provider interface the fallback path uses.
     */
    fun setPlayer(player: PlayerSurface?, playerClass: Class<out PlayerSurface>) {
        this.player = player
        this.playerClass = playerClass
    }
}
