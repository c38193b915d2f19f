package app.ui

import android.view.View

/**
 * Only contentDescription is applied, and a null leaves the existing description unchanged. The
 * tooltip argument is accepted but not used.
 */
fun View.setOptionalContentDescription(contentDescription: CharSequence? = null, tooltip: CharSequence? = null) {
    if (contentDescription != null) {
        this.contentDescription = contentDescription
    }
}

/**
 * The nearest enclosing view group with this id, or null when no ancestor has it.
 */
fun View.findAncestorById(id: Int): android.view.ViewGroup? {
    var current = parent
    while (current is android.view.ViewGroup) {
        if (current.id == id) return current
        current = current.parent
    }
    return null
}

/**
 * Applies the text color and size of a style resource to the picker's wheel (Android 10 and later
 * let a picker change them after it is built).
 */
fun android.widget.NumberPicker.applyPickerStyle(style: Int) {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return
    val attrs = context.obtainStyledAttributes(style, intArrayOf(android.R.attr.textColor, android.R.attr.textSize))
    try {
        attrs.getColorStateList(0)?.let { textColor = it.defaultColor }
        val size = attrs.getDimension(1, 0f)
        if (size > 0f) textSize = size
    } finally {
        attrs.recycle()
    }
}
