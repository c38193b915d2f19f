package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view, made in code or inflated from layouts; other text views build on it.
 */
open class TDTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
