/*
 * Builds a display-only form row that shows a field's avatar and its title side by side in a
 * horizontal layout. When the field has a non-blank image, the avatar is an image view filled by
 * ImageLoader; otherwise it is a text badge showing initials taken from the title. The Factory
 * inserts the row into a parent group at a given position and always reports success. The
 * constructor links the field back to this view, and every FormField method either returns the
 * field or does nothing, since the row holds no editable value.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.db.Dimens
import app.db.DrawableIds
import app.format2.getInitials
import app.imageloader.ImageLoader
import app.layout.FieldLayoutRenderer
import app.ui.DimensionUtils
import app.ui.FontFactory
import app.ui.FormField
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle

class AvatarFieldView(
    context: Context,
    field: Field2
): LinearLayout(context), FormField {

    companion object Factory {
        fun create(
            context: Context,
            root: ViewGroup,
            field: Field2,
            index: Int
        ): Boolean {
            val container = AvatarFieldView(context, field)

            // The row is placed at the caller's index rather than appended, so fields keep their
            // order within the parent.
            FieldLayoutRenderer.helper.addViewToGroup(container, root, index)

            // Field padding is applied only when the parent is a ConstraintLayout; for any other
            // parent type this step is skipped.
            if(root is ConstraintLayout) {

                FieldLayoutRenderer.helper.applyFieldPadding(context, field)
            }

            return true
        }
    }

    private val viewField: Field2 = field

    private val avatarView: View

    private val titleView: TDTextView

    init {
        // The row fills the parent's width and wraps its height, with equal start and end margins,
        // a top margin and no bottom margin.
        layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT).apply {

                DimensionUtils.getPixelDimension(context, Dimens.avatarFieldHorizontalMargin).also {
                    setMargins(
                        it,
                        DimensionUtils.getPixelDimension(context, Dimens.avatarFieldTopMargin),
                        it,
                        0) }
        }

        orientation = HORIZONTAL

        gravity = Gravity.CENTER_VERTICAL

        val avatarImage = viewField.image

        // isBlank treats both empty and whitespace-only strings as no image, so an image value of
        // "   " still falls back to the initials badge.
        avatarView = if(!avatarImage.isBlank()) {

            ImageView(context).also {

                it.scaleType = ImageView.ScaleType.CENTER_CROP
                // The cast requires the context to be a MainActivity; any other context type
                // throws here.
                ImageLoader.load2(
                        context as MainActivity,
                        avatarImage,
                        it,
                        null,
                        false,
                        true)
            }

        } else {

            TDTextView(context, attrs = null).also {

                it.background = ContextCompat.getDrawable(context, DrawableIds.avatarInitialsBackground)
                it.gravity = Gravity.CENTER
                it.text = viewField.title.getInitials()
                it.setTextColor(Color.WHITE)
                TextStyle.setFont(it, FontFactory.regularFont())
                // The badge is hidden from accessibility services because the row itself is marked
                // important below and the title is already read from it.
                it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        // One dimension is used for both width and height, so the avatar is always square, with a
        // gap on its end side before the title.
        DimensionUtils.getPixelDimension(context, Dimens.avatarFieldImageSize).also {

            avatarView.layoutParams = LayoutParams(it, it).apply {

                setMargins(
                    0,
                    0,
                    DimensionUtils.getPixelDimension(context, Dimens.avatarFieldImageEndMargin),
                    0)
            }
        }

        addView(avatarView)

        titleView = TDTextView(context, attrs = null).apply {

            text = viewField.title
            setTextColor(Color.BLACK)
            TextStyle.setFont(this, FontFactory.regularFont().withMediumBodySize(context))
        }

        addView(titleView)

        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Storing this view on the field is what lets code holding only the field reach the
        // rendered row.
        viewField.view = this
    }

    override fun getField(): Field2 = viewField

    /**
     * Setting, reading, updating and clearing a value are all no-ops because the row has no input;
     * getFieldValue always returns null.
     */
    override fun setFieldValue(value: Any?) = Unit

    override fun getFieldValue(): Any? = null

    override fun update() = Unit

    override fun getBottomMargin(): Int = 0

    override fun clear() { }
}
