/*
 * Builds a GLES 2.0 texture from a 1×32 black bitmap whose alpha falls row by row from 254 to 2,
 * and returns its texture name. It sets linear minification, the caller's magnification filter and
 * edge clamping, uploads the bitmap, then frees it; a current GL context is needed on the calling
 * thread.
 */
package app.graphics

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.IntBuffer

fun createGradientTexture(magFilter: Int): Int {
    val textureIds = IntArray(1)
    GLES20.glGenTextures(1, textureIds, 0)
    val textureId = textureIds[0]

    // Create the gradient Bitmap
    //================================
    val width = 1
    val height = 32

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    // alpha of each black pixel, from almost opaque to almost clear
    val alphas = intArrayOf(
        254, 254, 252, 251, 250, 249, 247, 244, 241, 237, 232, 227, 220, 212, 204, 195,
        185, 173, 161, 147, 132, 117, 102, 87, 73, 58, 45, 33, 22, 13, 7, 2
    )
    // Shifting each alpha into the top byte leaves RGB at zero, e.g. 254 becomes 0xFE000000, black
    // at that alpha.
    val alphaMap = IntArray(height) { alphas[it] shl 24 }

    val pixels = IntBuffer.wrap(alphaMap)
    bitmap.copyPixelsFromBuffer(pixels)

    // Create Gradient Texture
    //================================
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

    // upload the gradient bitmap into the texture
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    // The upload has already copied the pixels to GL, so the bitmap can be freed here.
    bitmap.recycle()
    return textureId
}
