/*
 * Defines shared heading typographies: three bold titles stepping down from size 36 to 24, and two
 * subtitles at 22 medium and 20 regular. Each has a line height 2 to 4 above its text size.
 */
package app.layout

object HeadingTextStyles {
  @JvmField
  val titleLarge: TextTypography = TextTypography(
    font = FontFamily.EFFRA_BOLD,
    textSize = 36f,
    lineHeight = 40
  )

  @JvmField
  val titleMedium: TextTypography = TextTypography(
    font = FontFamily.EFFRA_BOLD,
    textSize = 32f,
    lineHeight = 36
  )

  @JvmField
  val titleSmall: TextTypography = TextTypography(
    font = FontFamily.EFFRA_BOLD,
    textSize = 24f,
    lineHeight = 28
  )

  @JvmField
  val subtitleMedium: TextTypography = TextTypography(
    font = FontFamily.EFFRA_MEDIUM,
    textSize = 22f,
    lineHeight = 24
  )

  @JvmField
  val subtitleRegular: TextTypography = TextTypography(
    font = FontFamily.EFFRA_REGULAR,
    textSize = 20f,
    lineHeight = 24
  )
}
