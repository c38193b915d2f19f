package com.gardafen.members.sdk.data

import android.widget.TextView

/**
 * Applies the style's typeface and pixel size to this view, like [TextStyle.setFont].
 */
fun TextView.setFont(style: TextStyle) {
    // Kotlin receiver form of TextStyle.setFont, so a view can call setFont(style) on itself.
    TextStyle.setFont(this, style)
}
