/*
 * Shows an image button that starts with a tinted add-photo icon. Once setImageBitmap is called,
 * it shows the bitmap cropped to fill, with an overlay foreground and no tint. reset returns it to
 * the icon state, and setErrorStatus swaps between two outline backgrounds. previewImageSet
 * records which of the two states is showing, and the height always follows the measured width.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import app.db.DrawableIds
import app.ui.ColorUtils
import app.format2.localizeOrEmpty
import app.format2.dp

@SuppressLint("ViewConstructor")
class AddPhotoButton(context: Context, hasRightMargin: Boolean) : AppCompatImageButton(context) {

    private val defaultBackground = ColorUtils.createOutlineDrawable(cornerRadiusDp)
    private val errorBackground = ColorUtils.createOutlineDrawable(cornerRadiusDp, true)
    private val tintList = ColorUtils.createTextColors()
    private var previewImageSet = false
    private var errorStatus = false
    private val foregroundLazy by lazy { ColorUtils.createBackgroundDrawable() }

    init {

        // Zero width with weight 1 makes the button take an equal share of a horizontal
        // LinearLayout, and the optional right margin separates it from the sibling that follows.
        with (LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)) {
            weight = 1f
            if (hasRightMargin) rightMargin = 16.dp
            layoutParams = this
        }

        background = defaultBackground
        // Clips the bitmap to the rounded outline background so its corners follow the outline.
        clipToOutline = true
        contentDescription = "Add Photo Button.".localizeOrEmpty() +
                " " + "Double tap to activate.".localizeOrEmpty()

        reset()
    }

    fun reset() {
        setImageResource(DrawableIds.addPhoto)
        foreground = null
        imageTintList = tintList
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        previewImageSet = false
        contentDescription = "Add Photo Button.".localizeOrEmpty() +
                " " + "Double tap to activate.".localizeOrEmpty()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height follows width by a fixed ratio: a measured width of 420 px gives (420 ×
        // 0.72380954).toInt() = 304 px.
        val height = (measuredWidth * 0.72380954f).toInt()
        setMeasuredDimension(measuredWidth, height)
    }

    fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
        background = if (hasError) errorBackground else defaultBackground
    }

    /**
     * Also clears any error outline and drops the icon tint so the photo shows in its own colors.
     */
    override fun setImageBitmap(bm: Bitmap) {
        scaleType = ImageView.ScaleType.CENTER_CROP
        super.setImageBitmap(bm)
        setErrorStatus(false)
        foreground = foregroundLazy
        imageTintList = null
        previewImageSet = true
        contentDescription = "Add Photo Button, populated.".localizeOrEmpty() +
                " " + "Double tap to edit.".localizeOrEmpty()
    }

    fun hasPreviewImage() = previewImageSet
    fun setPreviewImageSet(value: Boolean) {
        previewImageSet = value
    }

    companion object {
        private val cornerRadiusDp: Float = 4.0f.dp
    }
}
