package com.gardafen.members.sdk.views

import android.content.Context
import android.widget.FrameLayout

/**
 * Holds the header copies a top-card screen stacks over its content (background image, blur and
 * a sticky button); the screen moves and fades it as the content scrolls.
 */
class HeaderContainerView(context: Context) : FrameLayout(context)
