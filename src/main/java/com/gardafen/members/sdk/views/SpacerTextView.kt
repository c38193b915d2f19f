package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Empty text view that only takes up the height its layout params give it.
 */
class SpacerTextView(context: Context) : AppCompatTextView(context) {
    init {
        // It holds no text, so screen readers skip it instead of announcing an empty item.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
