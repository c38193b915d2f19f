/*
 * Replaces a color's alpha with a 0–1 fraction scaled to 0–255 and truncated: 0.35 gives 89.
 */
package app.ui

import androidx.core.graphics.ColorUtils as GraphicsColorUtils

fun Int.withAlpha(alpha: Float): Int {
  return GraphicsColorUtils.setAlphaComponent(this, (alpha * 255).toInt())
}
