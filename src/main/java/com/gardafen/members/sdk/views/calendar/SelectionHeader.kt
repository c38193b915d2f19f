package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The header row of a date selection (its title and month arrows), used in the calendar
 * layouts. A text label inside it counts as part of a form item for touch handling.
 */
class SelectionHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs)
