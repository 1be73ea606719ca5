/*
 * Samples an external OES texture onto a four-vertex quad drawn into a framebuffer whose color
 * attachment is a caller-supplied 2D texture, so each frame ends up in an ordinary 2D texture. The
 * constructor compiles the shaders, generates buffer and framebuffer names and looks up locations.
 * Because of that, the constructor and every later call need the same GL context current on the
 * calling thread. The first draw binds the one-time state through prepare; each later draw only
 * re-sends the matrix and draws. Release frees the GL objects this class created.
 */
package com.bytedance.gmvideoplayer.render.base.gl

import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Copies an external OES texture into a 2D texture through a framebuffer.
 */
class OesTextureRenderer(
    private val width: Int,
    private val height: Int,
    private val horizontalFlip: Boolean = false,
    private val verticalFlip: Boolean = false,
    private val textureOesId: Int,
    private val texture2DId: Int,
    isLinearColorSpace: Boolean
) {

    companion object {
        const val NAME = "OES2DTexture"
    }

    private var initialized = false

    private var matrix = FloatArray(16)

    private val programId: Int

    private val vertexBufferId: Int

    private val vertexData: FloatBuffer

    private val texCoordBufferId: Int

    private val texCoordData: FloatBuffer

    private val framebufferId: Int

    private val positionLocation: Int
    private val texCoordLocation: Int
    private val textureLocation: Int
    private val matrixLocation: Int

    init {
        // Builds the identity matrix first, negating its x scale for a horizontal flip or its y
        // scale for a vertical one; setMatrix later replaces this whole matrix, flips included.
        applyFlip(horizontalFlip, verticalFlip)
        val frameBuffers = IntArray(1)
        GLES30.glGenFramebuffers(1, frameBuffers, 0)
        framebufferId = frameBuffers[0]
        val buffers = IntArray(2)
        GLES30.glGenBuffers(2, buffers, 0)

        vertexBufferId = buffers[0]
        // Direct native-order storage lets GL read the floats; put leaves the position at the end,
        // so it is rewound to 0 before glBufferData reads from it.
        vertexData = ByteBuffer.allocateDirect(GLConstants.VERTEX_DATA.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(GLConstants.VERTEX_DATA)
        vertexData.position(0)

        texCoordBufferId = buffers[1]
        texCoordData = ByteBuffer.allocateDirect(GLConstants.TEX_COORD_DATA.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(GLConstants.TEX_COORD_DATA)
        texCoordData.position(0)

        val vertexShader = compileShader(
            GLES30.GL_VERTEX_SHADER,
            "attribute vec4 a_Position;\nattribute vec2 a_TexCoord;\nuniform mat4 matrix;\nvarying vec2 v_TexCoord;\nvoid main() {\n    gl_Position = matrix * a_Position;\n    v_TexCoord = a_TexCoord;\n}"
        )
        // In linear color space the sampled color is converted from sRGB to linear
        val fragmentShader = if (isLinearColorSpace) {
            // The polynomial c*(c*(c*0.305306011+0.682171111)+0.012522878) maps c=1 to about 1.0
            // and c=0.5 to about 0.215.
            compileShader(
                GLES30.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TexCoord;\nuniform samplerExternalOES s_Texture;\nvoid main() {\n    gl_FragColor = texture2D(s_Texture, v_TexCoord);\n    gl_FragColor.rgb = gl_FragColor.rgb*(gl_FragColor.rgb*(gl_FragColor.rgb*vec3(0.305306011,0.305306011,0.305306011)+vec3(0.682171111,0.682171111,0.682171111))+vec3(0.012522878,0.012522878,0.012522878));\n}"
            )
        } else {
            compileShader(
                GLES30.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TexCoord;\nuniform samplerExternalOES s_Texture;\nvoid main() {\n    gl_FragColor = texture2D(s_Texture, v_TexCoord);\n}"
            )
        }
        programId = linkProgram(vertexShader, fragmentShader)
        // The linked program keeps its attached shaders, so deleting them here only marks them to
        // be freed along with the program.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)

        GLES30.glUseProgram(programId)

        // Locations are read once here; a name absent from the linked program yields -1.
        positionLocation = GLES30.glGetAttribLocation(programId, "a_Position")
        texCoordLocation = GLES30.glGetAttribLocation(programId, "a_TexCoord")
        textureLocation = GLES30.glGetUniformLocation(programId, "s_Texture")
        matrixLocation = GLES30.glGetUniformLocation(programId, "matrix")

    }

    /**
     * Stores the caller's array itself, not a copy, so later writes to it show up on the next
     * draw, which uploads the matrix each time.
     */
    fun setMatrix(matrix: FloatArray) {
        this.matrix = matrix
    }

    fun draw() {
        prepare()
        // Clearing uses the white, zero-alpha color set in prepare and the quad lands in
        // texture2DId; binding 0 afterwards sends later rendering back to the default framebuffer.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    /**
     * Detaches texture2DId before deleting the framebuffer; neither textureOesId nor texture2DId
     * is deleted, so both stay with whoever created them.
     */
    fun release() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D,
            0, 0
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
        GLES30.glDeleteProgram(programId)
        GLES30.glDeleteBuffers(2, intArrayOf(vertexBufferId, texCoordBufferId), 0)
    }

    private fun applyFlip(flipHorizontal: Boolean = false, flipVertical: Boolean = false) {
        Matrix.setIdentityM(matrix, 0)
        if (flipHorizontal) {
            // In the column-major matrix index 0 scales x and index 5 scales y, so with a
            // horizontal flip a vertex at x=1 is drawn at x=-1.
            matrix[0] *= -1f
        }
        if (flipVertical) {
            matrix[5] *= -1f
        }
    }

    // One-time GL state setup, done lazily on the first draw
    private fun prepare() {
        // Because this runs only once, draw relies on the program, viewport, attribute pointers,
        // framebuffer attachment and unit 0 texture binding staying as set here; other GL code
        // changing them on this context affects later draws.
        if (!initialized) {
            initialized = true
            GLES30.glUseProgram(programId)

            GLES30.glClearColor(1.0f, 1.0f, 1.0f, 0.0f)

            GLES30.glViewport(0, 0, width, height)

            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId)
            GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D,
                texture2DId, 0
            )

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferId)
            GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER, Float.SIZE_BYTES * GLConstants.VERTEX_DATA.size,
                vertexData, GLES30.GL_STATIC_DRAW
            )
            GLES30.glEnableVertexAttribArray(positionLocation)
            // Each vertex is two floats: size 2 with an 8-byte stride (2 × 4 bytes), at offset 0
            // in the buffer bound just above.
            GLES30.glVertexAttribPointer(
                positionLocation, 2, GLES30.GL_FLOAT, false,
                8, 0
            )

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordBufferId)
            GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER, Float.SIZE_BYTES * GLConstants.TEX_COORD_DATA.size,
                texCoordData, GLES30.GL_STATIC_DRAW
            )
            GLES30.glEnableVertexAttribArray(texCoordLocation)
            GLES30.glVertexAttribPointer(
                texCoordLocation, 2, GLES30.GL_FLOAT, false,
                8, 0
            )

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                textureOesId
            )
            // The sampler reads texture unit 0, where the OES texture was just bound.
            GLES30.glUniform1i(textureLocation, 0)
        }
    }

    /**
     * Returns 0 if the shader cannot be created or fails to compile, deleting the failed shader.
     */
    private fun compileShader(type: Int, shaderCode: String): Int {
        var shader = GLES30.glCreateShader(type)
        if (shader == 0) {
            return 0
        }
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            GLES30.glDeleteShader(shader)
            shader = 0
        }
        return shader
    }

    /**
     * Returns 0 if the program cannot be created or fails to link, deleting the failed program.
     */
    private fun linkProgram(vS: Int, fS: Int): Int {
        var program = GLES30.glCreateProgram()
        if (program == 0) {
            return 0
        }
        GLES30.glAttachShader(program, vS)
        GLES30.glAttachShader(program, fS)
        GLES30.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            GLES30.glDeleteProgram(program)
            program = 0
        }
        return program
    }

}
