package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.layout.FieldLayoutRenderer
import app.ui.DimensionUtils
import app.ui.FormField
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * A field that shows a progress spinner, centred, e.g. while a screen waits for start-up work.
 * Screens show and hide it through its visibility.
 */
@SuppressLint("ViewConstructor")
class SpinnerFieldView(context: Context, private val fieldModel: Field2) : FrameLayout(context), FormField {

    val spinner: ProgressSpinner = ProgressSpinner(context)

    init {
        // Screens reach this view through fieldModel.view to show or hide it.
        fieldModel.view = this
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val size = getSpinnerSize(context)
        addView(spinner, LayoutParams(size, size, Gravity.CENTER))
        // The spinner's colour follows the field's colour name when it has one.
        fieldModel.color?.takeIf { it.isNotEmpty() }?.let { spinner.setColorByFieldColor(it) }
    }

    override fun getField(): Field2 = fieldModel

    /** A spinner holds no value. */
    override fun getFieldValue(): Any? = null

    /**
     * This is ignored, since a spinner has nothing to set.
     */
    override fun setFieldValue(value: Any?) {
    }

    companion object {
        /** The field type that gets a SpinnerFieldView. */
        const val TYPE_NAME = "spinner"

        /** Width and height of a progress spinner, in px. */
        @JvmStatic
        fun getSpinnerSize(context: Context): Int = DimensionUtils.dpToPixels(context, 40f)

        /**
         * The spinner is 40dp square, e.g. 120px at density 3. This always returns true, because
         * the field is always added.
         */
        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            val view = SpinnerFieldView(context, field)
            FieldLayoutRenderer.addViewToGroup(view, root, index)
            // Field padding is applied only when the root is a ConstraintLayout.
            if (root is ConstraintLayout) {
                FieldLayoutRenderer.applyFieldPadding(context, field)
            }
            return true
        }
    }
}
