/*
 * Converts sizes between strings and Dimension values: the keywords content and parent, a string
 * containing a percent sign, or a whole number taken as DP; anything else parses to null.
 */
package app.layout

import app.ui.AppUtils

class Dimension(
  val unit: SizeUnit,
  val value: Float = 0f
) {
  companion object {
    @JvmStatic
    fun parse(string: String): Dimension? {
      return when {
        string == "content" -> Dimension(SizeUnit.CONTENT)
        string == "parent" -> Dimension(SizeUnit.PARENT)
        string.contains("%") -> {
          val value = AppUtils.parseFloatOrNull(string.replace("%", ""))
          value?.let { Dimension(SizeUnit.PERCENT, it) }
        }
        else -> {
          val value = AppUtils.parseIntOrMinusOne(string)
          if (value != -1) Dimension(SizeUnit.DP, value.toFloat()) else null
        }
      }
    }
  }

  fun format(): String {
    return when (unit) {
      SizeUnit.DP -> value.toInt().toString()
      // The float text is kept, so a value of 50 formats as 50.0%.
      SizeUnit.PERCENT -> "$value%"
      SizeUnit.PARENT -> "parent"
      SizeUnit.CONTENT -> "content"
    }
  }
}
