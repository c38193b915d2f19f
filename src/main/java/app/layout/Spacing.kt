package app.layout

import app.format2.DimensionUtils

/**
 * Values are in pixels, converted from dp when this object is first used.
 */
object Spacing {
  @JvmField
  val spacingSmall = DimensionUtils.dpToPxFloat(8f)
  @JvmField
  val paddingSmall = DimensionUtils.dpToPxFloat(8f)

}
