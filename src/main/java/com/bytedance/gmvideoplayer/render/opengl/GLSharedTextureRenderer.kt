/*
 * Turns frames written into a SurfaceTexture into a plain RGBA 2D texture that another GL context
 * can sample. init() runs on the caller's GL thread: it allocates the output texture there, then
 * starts a render thread whose EGL context shares objects with the caller's current context. The
 * MSG_INIT handler creates the external OES texture, the SurfaceTexture and the Surface, and then
 * fires the callback. Each frame-available event leads to renderFrame() on the render thread,
 * which latches the frame and calls OesTextureRenderer, built with both texture ids. release()
 * queues teardown onto that same thread.
 */
package com.bytedance.gmvideoplayer.render.opengl

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.render.base.VideoRenderer
import com.bytedance.gmvideoplayer.render.base.gl.GlUtil
import com.bytedance.gmvideoplayer.render.base.gl.OesTextureRenderer
import com.bytedance.gmvideoplayer.render.base.monitor.FpsMonitor
import com.bytedance.gmvideoplayer.render.base.monitor.RendererMonitor
import org.json.JSONException

class GLSharedTextureRenderer :
    SurfaceTexture.OnFrameAvailableListener,
    Handler.Callback,
    VideoRenderer<Any?> {

    companion object {
        private const val SHARED_TEXTURE_KEY = "gl_shared_texture"

        private const val MSG_INIT = 0
        private const val MSG_RELEASE = 1
        private const val MSG_DRAW = 2
    }

    /**
     * Written on the render thread in MSG_INIT and read through getSurface() from other threads.
     * It is null until that message runs and again after release().
     */
    @Volatile
    private var surface: Surface? = null

    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Created, used and deleted only on the render thread; 0 means none exists.
     */
    private var oesTextureId = 0
    /**
     * Created on the init() caller's thread but deleted on the render thread, which works because
     * both contexts share objects.
     */
    private var textureId = 0

    private var glRenderer: OesTextureRenderer? = null
    private val transformMatrix = FloatArray(16)
    private var horizontalFlip: Boolean = false
    private var verticalFlip: Boolean = false
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0


    private var renderThread: HandlerThread? = null
    private var renderHandler: Handler? = null

    private var eglCore: EglCore = EglCore()
    private var monitor = FpsMonitor(SHARED_TEXTURE_KEY)

    @Throws(JSONException::class)
    override fun init(context: Context, width: Int, height: Int, horizontalFlip: Boolean, verticalFlip: Boolean, isLinearColorSpace: Boolean, callback: () -> Unit) {
        this.horizontalFlip = horizontalFlip
        this.verticalFlip = verticalFlip
        videoWidth = width
        videoHeight = height

        RendererMonitor.reportInit(SHARED_TEXTURE_KEY, videoWidth, videoHeight, isLinearColorSpace)

        // Needs a GL context current on the calling thread; glTexImage2D reserves videoWidth x
        // videoHeight RGBA storage without filling it.
        textureId = GlUtil.createTexture(GLES30.GL_TEXTURE_2D)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, videoWidth, videoHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)

        val ht = HandlerThread("OpenGLSharedTextureRenderer")
        ht.start()
        val handler = Handler(ht.looper, this)
        // Read before posting so the render thread's context shares the texture just created;
        // without a current context this is EGL_NO_CONTEXT and nothing is shared.
        val eglContext = EGL14.eglGetCurrentContext()
        Message.obtain(handler, MSG_INIT, RenderParams(eglContext, videoWidth, videoHeight, isLinearColorSpace, callback)).sendToTarget()
        renderHandler = handler
        renderThread = ht
    }

    override fun getSurface(): Surface? {
        return surface
    }

    override fun getTexture(): Any? {
        return getOutputTexture()
    }

    override fun drawFrame() {
        // A call already on the render looper draws at once instead of queueing MSG_DRAW behind
        // itself.
        if (Looper.myLooper() == renderThread?.looper) {
            renderFrame()
        } else {
            Message.obtain(renderHandler, MSG_DRAW).sendToTarget()
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        // Leaves the matrix untouched when any size is zero, so neither ratio divides by zero.
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) {
            return
        }
        // Example: video 1920x1080 gives 1.778 and target 1080x1920 gives 0.5625, so the else
        // branch runs with left/right ±3.16, and orthoM scales x by 1/3.16 ≈ 0.316 while y stays
        // 1.
        val videoRatio = videoWidth.toFloat() / videoHeight
        val surfaceRatio = width.toFloat() / height
        Matrix.setIdentityM(transformMatrix, 0)
        if (surfaceRatio > videoRatio) {
            Matrix.orthoM(
                transformMatrix,
                0,
                -1f,
                1f,
                -surfaceRatio / videoRatio,
                surfaceRatio / videoRatio,
                -1f,
                1f
            )
        } else {
            Matrix.orthoM(
                transformMatrix,
                0,
                -videoRatio / surfaceRatio,
                videoRatio / surfaceRatio,
                -1f,
                1f,
                -1f,
                1f
            )
        }
        // Indices 0 and 5 hold the x and y scale of the column-major matrix; negating them mirrors
        // the image.
        if (horizontalFlip) transformMatrix[0] *= -1f
        if (verticalFlip) transformMatrix[5] *= -1f
        // Before MSG_INIT has run glRenderer is null and the matrix is not passed on.
        glRenderer?.setMatrix(transformMatrix)
    }

    fun getOutputTexture(): Int? {
        // Becomes 0 once MSG_RELEASE has deleted the texture.
        return textureId
    }

    override fun release() {
        RendererMonitor.reportRelease(SHARED_TEXTURE_KEY)
        // quitSafely still delivers messages that are already queued, so MSG_RELEASE runs before
        // the looper stops, after any queued draw, and releases the SurfaceTexture there.
        Message.obtain(renderHandler, MSG_RELEASE).sendToTarget()
        renderThread?.quitSafely()
        // The Surface is released on the caller's thread right away, while the SurfaceTexture is
        // released later on the render thread.
        surface?.release()
        surface = null
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        drawFrame()
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_INIT -> {
                PlayerLog.info("GLSharedTextureRenderer", "render thread init")
                // A MSG_INIT without RenderParams is ignored.
                val params = msg.obj as? RenderParams ?: return true
                if (!eglCore.initialize(params.width, params.height, params.eglContext)) {
                    // Throws on the render thread, so the callback never runs and no Surface is
                    // created.
                    throw IllegalStateException()
                }
                oesTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
                surfaceTexture = SurfaceTexture(oesTextureId).also {
                    // Producers writing into the Surface get buffers of the video size by default.
                    it.setDefaultBufferSize(params.width, params.height)
                    it.setOnFrameAvailableListener(this)
                }
                surface = Surface(surfaceTexture)
                glRenderer = OesTextureRenderer(params.width, params.height, horizontalFlip, verticalFlip, oesTextureId, textureId, params.linearColorSpace)
                // Runs after surface is assigned, so getSurface() returns non-null from inside the
                // callback.
                params.callback.invoke()
            }

            MSG_RELEASE -> {
                PlayerLog.info("GLSharedTextureRenderer", "render thread release")
                monitor.reset()
                surfaceTexture?.let {
                    it.release()
                }
                surfaceTexture = null
                glRenderer?.release()
                glRenderer = null
                // Textures are deleted before eglCore.release() so that the render context is
                // still current when they are deleted.
                if (oesTextureId != 0) {
                    GlUtil.deleteTexture(oesTextureId)
                    oesTextureId = 0
                }
                if (textureId != 0) {
                    GlUtil.deleteTexture(textureId)
                    textureId = 0
                }
                eglCore.release()
            }

            MSG_DRAW -> {
                renderFrame()
            }
        }
        return true
    }

    private fun renderFrame() {
        // Skips the frame when no EGL context is current on this thread
        if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) return
        // Counts every attempt that passes the context check, including ones whose update fails.
        monitor.onFrame()
        try {
            // Latches the newest frame into the OES texture; if this throws, the trace is printed
            // and draw() still runs with the previous content.
            surfaceTexture?.updateTexImage()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        glRenderer?.draw()
    }

    /**
     * Bundles init() arguments into one message object for the render thread.
     */
    private class RenderParams(
        val eglContext: EGLContext,
        val width: Int,
        val height: Int,
        val linearColorSpace: Boolean,
        val callback: () -> Unit,
    )
}
