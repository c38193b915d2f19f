/*
 * Shows a character counter for a text input against an optional minimum and maximum; construction
 * renders a count of zero and applies styling, and callers pass new counts to updateCount.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.layout.ParagraphTextStyles
import app.format2.applyTypography

@SuppressLint("ViewConstructor")
class CharCountView(
  context: Context,
  private val minCount: Int?,
  private val maxCount: Int?
) : AppCompatTextView(context) {
  init {
    updateCount()
    applyStyle()
  }

  fun applyStyle() {
    applyTypography(ParagraphTextStyles.smallRegular)
    setTextColor(-11118761)
  }

  @SuppressLint("SetTextI18n")
  fun updateCount(charCount: Int = 0) {
    // With min 2 and max 10, a count of 5 reads "5 characters (2 min | 10 max)"; with neither
    // limit the text is empty.
    val errorText = when {
      minCount == null && maxCount != null -> "$charCount/$maxCount"
      maxCount == null && minCount != null -> "$charCount/$minCount min"
      maxCount != null && minCount != null ->
        "$charCount characters ($minCount min | $maxCount max)"
      else -> ""
    }
    text = errorText
  }
}
