/*
 * Maps alignment names to constants; fromValue needs an exact match and returns null otherwise.
 */
package app.layout

enum class TextAlignment(val value: String) {
  LEFT("left"),
  CENTER("center"),
  RIGHT("right");

  companion object {
    @JvmStatic
    fun fromValue(value: String) = parse(value)
    private fun parse(value: String): TextAlignment? {
      for (enum in values()) {
          if (enum.value == value) {
              return enum
          }
      }
      return null
    }
  }
}
