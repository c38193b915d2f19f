package app.format2

import android.text.SpannableStringBuilder

/** The text of any value, or "" for null. */
fun Any?.toStringOrEmpty(): String = this?.toString() ?: ""

/** Appends text that is neither null nor blank; anything else leaves the builder unchanged. */
fun SpannableStringBuilder.appendChecked(text: CharSequence?) {
    if (!text.isNullOrBlank()) append(text)
}

/** A photo count given as text; 0 when the text is missing or not a number. */
fun parsePhotoCount(text: String?): Int = text?.trim()?.toIntOrNull() ?: 0
