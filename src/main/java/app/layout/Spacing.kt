/*
 * Shared spacing and padding, both 8 dp, converted to pixels once.
 */
package app.layout

import app.ui.DimensionUtils

object Spacing {
  @JvmField
  val spacingSmall = DimensionUtils.dpToPx(8f)
  @JvmField
  val paddingSmall = DimensionUtils.dpToPx(8f)

}
