/*
 * Defines three label typographies at size 18 with line height 20: one bold and two identical
 * medium variants.
 */
package app.layout

object LabelTextStyles {
  @JvmField
  val labelBold: TextTypography = TextTypography(
    font = FontFamily.EFFRA_BOLD,
    textSize = 18f,
    lineHeight = 20
  )

  @JvmField
  val labelMedium: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 18f,
    lineHeight = 20
  )

  @JvmField
  val labelMediumAlt: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 18f,
    lineHeight = 20
  )
}
