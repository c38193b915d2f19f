/*
 * Turns a typography into a TextStyle with the size in pixels; line height is not passed on.
 */
package app.layout

import app.ui.DimensionUtils
import com.gardafen.members.sdk.data.TextStyle

fun TextTypography.toTextStyle(): TextStyle {
  return TextStyle(
    font.getTypeface(),
    DimensionUtils.spToPx(textSize)
  )
}
