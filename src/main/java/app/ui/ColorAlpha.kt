package app.ui

import app.colors.ColorMath

/**
 * Alpha is a 0..1 fraction scaled to 0..255 and truncated, e.g. 0.35f gives 89.
 */
fun Int.withAlpha(alpha: Float): Int {
  return ColorMath.setAlpha(this, (alpha * 255).toInt())
}
