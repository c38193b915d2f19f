/*
 * Holds a font, a text size and an optional line height. Instances are built either from the JSON
 * keys font, text_size and line_height, or from a Layout2. Both builders return null unless a font
 * and a text size are present, and a JSON font must match a FontFamily key.
 */
package app.layout

import app.json.getSafeFloatOrNull
import app.json.getSafeInt
import app.json.getSafeString
import com.gardafen.members.sdk.data.Layout2
import kotlin.math.roundToInt
import org.json.JSONObject

data class TextTypography(
  val font: FontFamily,
  val textSize: Float,
  val lineHeight: Int?
) {
  companion object {
    fun fromJson(rawData: JSONObject): TextTypography? {
      val fontString = rawData.getSafeString("font")
      val font = fontString?.let { FontFamily.fromValue(it) }

      if (font != null) {
        val textSize = rawData.getSafeFloatOrNull(prop = "text_size")

        if (textSize != null) {
          return TextTypography(
            font = font,
            textSize = textSize,
            lineHeight = rawData.getSafeInt(prop = "line_height")
          )
        }
      }

      return null
    }

    fun fromLayout(layout: Layout2?): TextTypography? {
      val font = layout?.font ?: return null
      val fontSize = layout.fontSize ?: return null

      // The line height is rounded to the nearest Int, so 20.5 becomes 21.
      return TextTypography(
        font = font,
        textSize = fontSize,
        lineHeight = layout.lineHeight?.roundToInt()
      )
    }
  }
}
