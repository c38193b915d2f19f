/*
 * Shows a form field as a Google Maps MapView that fills its parent and is linked to its Field2
 * model. Its value is the model's text, or null when that text is null or empty. create builds
 * nothing and returns false when maps are disabled or Play services are missing. Otherwise it adds
 * the view at the index and applies padding.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.Field2
import com.google.android.gms.maps.MapView
import app.layout.FieldLayoutRenderer
import app.ui.AppUtils
import app.ui.FormField

@SuppressLint("ViewConstructor")
class MapFieldView(context: Context, field: Field2) : MapView(context), FormField {
    private val fieldModel: Field2 = field

    init {
        setLayoutParams(LinearLayout.LayoutParams(-1, -1))
        fieldModel.view = this
    }

    override fun clear() {
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): Field2 = fieldModel

    override fun getFieldValue(): Any? {
        val text = fieldModel.text
        // An empty string becomes null, so callers see one "no value" case.
        if (text.isNullOrEmpty()) {
            return null
        }
        return text
    }

    override fun update() {
    }

    override fun setFieldValue(value: Any) {
    }

    companion object {
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            // Both checks must pass before a MapView is made. Returning false tells the caller
            // that no view was added for this field.
            if (!AppUtils.isMapsEnabled() || !AppUtils.isPlayServicesAvailable(context)) {
                return false
            }
            val textView = MapFieldView(context, field)
            FieldLayoutRenderer.addViewToGroup(textView, root, index)
            FieldLayoutRenderer.applyFieldPadding(context, field)
            return true
        }
    }
}
