/*
 * Defines paragraph typographies: body styles at size 18 with line height 24 in regular, bold and
 * medium, and small styles at size 15 with line height 20 in regular and medium.
 */
package app.layout

object ParagraphTextStyles {
  @JvmField
  val bodyRegular: TextTypography = TextTypography(
    font = FontFamily.EFFRA_REGULAR,
    textSize = 18f,
    lineHeight = 24
  )

  @JvmField
  val bodyBold: TextTypography = TextTypography(
    font = FontFamily.EFFRA_BOLD,
    textSize = 18f,
    lineHeight = 24
  )

  @JvmField
  val bodyMedium: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 18f,
    lineHeight = 24
  )

  @JvmField
  val smallRegular: TextTypography = TextTypography(
    font = FontFamily.EFFRA_REGULAR,
    textSize = 15f,
    lineHeight = 20
  )

  @JvmField
  val smallMedium: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 15f,
    lineHeight = 20
  )
}
