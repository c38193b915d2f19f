/*
 * Maps placement names to constants; fromValue needs an exact, case-sensitive match and returns
 * null for any other string.
 */
package app.layout

enum class Placement(val value: String) {
  ABOVE("above"),
  TOP("top"),
  CENTER("center"),
  BASELINE("baseline"),
  BOTTOM("bottom"),
  BELOW("below");

  companion object {
    @JvmStatic
    fun fromValue(value: String) = parse(value)
    private fun parse(value: String): Placement? {
      for (enum in values()) {
          if (enum.value == value) {
              return enum
          }
      }
      return null
    }
  }
}
