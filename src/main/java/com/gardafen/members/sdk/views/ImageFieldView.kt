/*
 * Shows a field's image, loaded from an http(s) URL through ImageLoader or from a drawable
 * resource named by the field. At construction it wires clicks, applies inner padding, then styles
 * the view. Styling covers alignment and edge-to-edge params, margins, a size taken from the
 * measured field text, accessibility and tint. Styling is skipped entirely when the image cannot
 * be resolved. IMAGE and TINT_COLOR properties change the image or tint later, while the
 * form-value methods do nothing.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import app.chat.BaseScreen
import app.events.ControllerProperty
import app.format2.FieldKey
import app.format2.applyPadding
import app.imageloader.ImageLoader
import app.layout.FieldLayoutRenderer
import properties.AccessibilityTarget
import app.db.Dimens
import app.ui.AppUtils
import app.ui.ColorUtils
import app.ui.FormField
import kotlin.math.roundToInt

@SuppressLint("AppCompatCustomView", "ViewConstructor")
class ImageFieldView constructor(
    context: Context,
    tdField: Field2,
    private val controller: BaseScreen) :
    ImageView(context),
    FormField,
    AccessibilityTarget {

    private val field: Field2

    override fun getField(): Field2 = field

    override fun getFieldValue(): Nothing? = null

    init {
        field = tdField
        tdField.view = this

        // Clicks are wired only when the field has an action or a FieldKey; the handler forwards
        // the field to its clickActionListener, if one is set.
        if (tdField.action != null ||
            FieldKey.fromField(tdField) != null) {
            setOnClickListener(::handleClick)
        }

        field.layout?.innerPadding?.let { applyPadding(it) }

        applyStyle()
    }

    private fun applyStyle() {
        // When no drawable matches the name, none of the layout params, accessibility settings or
        // tint below are applied.
        if (!loadImage(field.image)) {
            // Image not set, early out
            return
        }

        when {
            // If both Left and Right options are present, Left wins, because when takes the first
            // match.
            field.params.contains("TDFieldOptionLeft") -> {
                scaleType = android.widget.ImageView.ScaleType.FIT_START
            }
            field.params.contains("TDFieldOptionRight") -> {
                scaleType = android.widget.ImageView.ScaleType.FIT_END
            }
        }

        val margin: Int

        when {
            field.params.contains("TDFieldOptionEdgeToEdge") -> {
                margin = 0
                // FIT_XY overrides any Left or Right scale type chosen above.
                scaleType = android.widget.ImageView.ScaleType.FIT_XY

                // Let vertical size be variable depending on width.
                adjustViewBounds = true

            }
            else -> {
                margin = context.resources.getDimensionPixelSize(
                    Dimens.imageMargin
                )
            }
        }

        // The default fills the width and wraps the height. Field text replaces both: if
        // measureText gives 10 by 2 and defaultFontSize is 16, the view is 160 by 32 pixels.
        var width = ViewGroup.LayoutParams.MATCH_PARENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT

        if (field.text.isNotEmpty()) {
            AppUtils.measureText(field.text)?.let { textSize ->
                // Scale the measured size by the default font size.
                val defaultDimen = SdkCore.defaultFontSize
                width = (defaultDimen * textSize.width()).roundToInt()
                height = (defaultDimen * textSize.height()).roundToInt()
            }
        }

        val params = LinearLayout.LayoutParams(width, height)

        params.gravity = Gravity.CENTER_HORIZONTAL

        params.rightMargin = margin
        params.leftMargin = margin

        layoutParams = params

        // In debug mode accessibility is left untouched. Otherwise a label makes the image
        // announced with that description, and no label hides it from accessibility services.
        if (!SdkCore.debugMode) {
            field.accessibilityLabel?.let {
                contentDescription = it
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            } ?: kotlin.run {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        if (field.color.isNotEmpty()) {
            val color = ColorUtils.colorFromName(context, field.color)
            setColorFilter(color)
        }
    }

    /**
     * Returns false only for a non-URL name with no matching drawable. A URL returns true once the
     * load is handed to ImageLoader, whatever its outcome.
     */
    private fun loadImage(s: String?) : Boolean {
        when {
            URLUtil.isHttpUrl(s) || URLUtil.isHttpsUrl(s) -> {
                // URLUtil returns false for null, so s is non-null here; the elvis only satisfies
                // the type.
                showMediaUrl(s ?: "")
            }
            else -> {
                val resId = AppUtils.getDrawableResId(context, s)
                if (resId == 0) {
                    // Fail silently
                    return false
                }

                this.setImageResource(resId)
            }
        }
        return true
    }

    override fun applyProperty(property: ControllerProperty) = when (property.type) {
        ControllerProperty.Type.IMAGE -> {
            // The result is ignored, so an unknown drawable name keeps the current image and the
            // property still counts as handled.
            loadImage(property.value)
            true
        }

        ControllerProperty.Type.TINT_COLOR -> {
            // A null or blank value leaves the existing color filter unchanged.
            val colorName = if (property.value.isNullOrBlank()) {
                null
            } else {
                property.value
            }

            // If colorName is blank, do nothing.
            colorName?.let {
                val color = ColorUtils.colorFromName(context, colorName)
                this.setColorFilter(color)
            }

            true
        }

        else -> false
    }

    private fun handleClick(view: View) {
        field.clickActionListener?.onClick(field)
    }

    override fun clear() {
    }

    override fun update() {
    }
    override fun setFieldValue(value: Any?) {
    }

    private fun showMediaUrl(mediaUrl: String) {
        ImageLoader.loadImage(controller.activity, mediaUrl, this, null, false)
    }

    /**
     * Image fields add no bottom margin.
     */
    override fun getBottomMargin(): Int {
        return 0
    }

    companion object Factory {
        fun createImageView(
            context: Context,
            root: ViewGroup,
            field: Field2,
            index: Int,
            controller: BaseScreen
        ): Boolean {
            // The constructor already sets field.view to this view, so the factory only inserts it
            // at index and applies padding, always returning true.
            val imageView = ImageFieldView(context, field, controller)
            FieldLayoutRenderer.addViewToGroup(imageView, root, index)
            FieldLayoutRenderer.applyFieldPadding(context, field)
            return true
        }
    }
}
