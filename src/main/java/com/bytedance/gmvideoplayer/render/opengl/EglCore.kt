/*
 * Brings up EGL on the default display, picks a config that supports ES2 rendering and pbuffers,
 * creates an OpenGL ES 3 context that may share objects with a caller's context, and makes it
 * current on the calling thread with a pbuffer surface. initialize() and release() both change
 * which context is current, so they belong on the thread that issues the GL calls. A failed step
 * in initialize() returns false and leaves whatever was set so far in the fields for release() to
 * clear.
 */
package com.bytedance.gmvideoplayer.render.opengl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

/**
 * Sets up an EGL context, optionally shared with another context, and makes it current
 * with an offscreen pbuffer surface.
 */
class EglCore {
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var config: EGLConfig? = null
    private var surface = EGL14.EGL_NO_SURFACE

    @Suppress("SameParameterValue")
    fun initialize(width: Int, height: Int, sharedContext: EGLContext = EGL14.EGL_NO_CONTEXT): Boolean {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            return false
        }
        this.display = display

        val version = IntArray(2)
        // eglInitialize writes the major version into index 0 and the minor into index 1 of the
        // same array; neither value is read afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return false
        }

        val attributes =
            intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
        val configs = arrayOfNulls<EGLConfig?>(1)
        val configCount = IntArray(1)
        // Only one config slot is offered, so the first match EGL reports becomes the config for
        // both the context and the pbuffer.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.size, configCount, 0)) {
            return false
        }
        config = configs[0]

        val contextAttributes =
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
        // When sharedContext is not EGL_NO_CONTEXT, textures created in it are usable from this
        // context as well.
        val context = EGL14.eglCreateContext(display, config, sharedContext, contextAttributes, 0)
        // Creation is judged by the thread's EGL error state, not by comparing the returned
        // handle.
        if (EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            return false
        }
        this.context = context

        val surface = createPbufferSurface(width, height)
        this.surface = surface

        // Uses the pbuffer as both draw and read surface, so later GL calls on this thread go to
        // this context.
        EGL14.eglMakeCurrent(display, surface, surface, context)

        return true
    }

    private fun createPbufferSurface(width: Int, height: Int): EGLSurface {
        val surfaceAttributes =
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE)
        // A null from the wrapper becomes EGL_NO_SURFACE, so the field never holds null.
        return EGL14.eglCreatePbufferSurface(display, config, surfaceAttributes, 0) ?: EGL14.EGL_NO_SURFACE
    }

    fun release() {
        // Unbinds first so the surface and context are not current when destroyed; the whole block
        // is skipped when no display was stored.
        if (display !== EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        // Fields are reset even without a display, so a second release() only repeats this reset.
        surface = EGL14.EGL_NO_SURFACE
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        config = null
    }
}
