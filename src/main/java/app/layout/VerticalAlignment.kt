/*
 * Maps vertical alignment names to constants; fromValue needs an exact, case-sensitive match and
 * returns null otherwise.
 */
package app.layout

enum class VerticalAlignment(val value: String) {
  TOP("top"),
  CENTER("center"),
  BOTTOM("bottom");

  companion object {
    @JvmStatic
    fun fromValue(value: String) = parse(value)
    private fun parse(value: String): VerticalAlignment? {
      for (enum in values()) {
          if (enum.value == value) {
              return enum
          }
      }
      return null
    }
  }
}
