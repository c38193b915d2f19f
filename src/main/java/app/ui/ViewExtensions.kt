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
