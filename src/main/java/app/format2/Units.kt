package app.format2

import android.content.Context
import androidx.core.content.ContextCompat
import app.ui.DimensionUtils
import com.gardafen.members.sdk.SdkCore

/** This many dp in pixels, e.g. 8.dp is 21 px at density 2.625. */
val Int.dp: Int
    get() = DimensionUtils.dpToPx(this)

/** This many dp in pixels, unrounded. */
val Float.dp: Float
    get() = DimensionUtils.dpToPx(this)

/**
 * This many steps of the app's spacing scale in pixels, one step being the pixel size dimension
 * (SdkCore.getCachedPixelSize).
 */
fun Int.spacing(): Int = this * SdkCore.getCachedPixelSize()

/** The color of a color resource. */
fun Context.colorRes(colorId: Int): Int = ContextCompat.getColor(this, colorId)
