/*
 * Names the Effra font weights by string keys and resolves each to a Typeface held by SdkCore.
 * fromValue maps a key back to its constant, giving null for an unknown key. hasTypographyData
 * reports whether a field's layout carries both a font and a font size, and gives false for a null
 * field or layout.
 */
package app.layout

import android.graphics.Typeface
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2

enum class FontFamily(val value: String) {
  EFFRA_LIGHT("effra-light"),
  EFFRA_LIGHT_ITALIC("effra-light-italic"),
  EFFRA_REGULAR("effra-regular"),
  EFFRA_REGULAR_ITALIC("effra-regular-italic"),
  EFFRA_MEDIUM("effra-medium"),
  EFFRA_MEDIUM_ITALIC("effra-medium-italic"),
  EFFRA_BOLD("effra-bold"),
  EFFRA_BOLD_ITALIC("effra-bold-italic");

  fun getTypeface(): Typeface = when (this) {
    EFFRA_LIGHT -> SdkCore.fontLight
    EFFRA_LIGHT_ITALIC -> SdkCore.fontLightItalic
    EFFRA_REGULAR -> SdkCore.fontRegular
    // Regular italic maps to fontItalic, the only entry without a weight in its SdkCore name.
    EFFRA_REGULAR_ITALIC -> SdkCore.fontItalic
    EFFRA_MEDIUM -> SdkCore.fontMedium
    EFFRA_MEDIUM_ITALIC -> SdkCore.fontMediumItalic
    EFFRA_BOLD -> SdkCore.fontBold
    EFFRA_BOLD_ITALIC -> SdkCore.fontBoldItalic
  }

  companion object {
    @JvmStatic
    fun fromValue(value: String): FontFamily? {
      return FontFamily.values().find { it.value == value }
    }

    fun hasTypographyData(field: Field2?): Boolean {
      val hasFontSize = field?.layout?.fontSize != null
      val hasFont = field?.layout?.font != null
      return hasFontSize && hasFont
    }
  }
}
