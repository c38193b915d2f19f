/*
 * Defines three shared caption typographies, all size 18 with line height 20, differing only by
 * font; captionMedium and captionMediumAlt are identical.
 */
package app.layout

object CaptionTextStyles {
  @JvmField
  val captionRegular: TextTypography = TextTypography(
    font = FontFamily.EFFRA_REGULAR,
    textSize = 18f,
    lineHeight = 20
  )

  @JvmField
  val captionMedium: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 18f,
    lineHeight = 20
  )

  @JvmField
  val captionMediumAlt: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 18f,
    lineHeight = 20
  )
}
