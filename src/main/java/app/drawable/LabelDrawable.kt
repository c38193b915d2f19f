package app.drawable

import com.gardafen.members.sdk.data.Layout2

/**
 * A view that draws the decoration of its layout (background colour, border, corner radius and
 * background style) itself, through a FieldDecorator.
 */
interface LabelDrawable {
    /**
     * Applies [layout]; with [animate] the colours and radius move from the old values to the new
     * ones instead of changing at once.
     */
    fun setLayout(layout: Layout2, animate: Boolean = false)
}
