/*
 * Maps horizontal position names to constants; fromValue needs an exact, case-sensitive match and
 * returns null for any other string.
 */
package app.layout

enum class HorizontalPosition(val value: String) {
  LEFTWARD("leftward"),
  LEFT("left"),
  CENTER("center"),
  RIGHT("right"),
  RIGHTWARD("rightward");

  companion object {
    @JvmStatic
    fun fromValue(value: String) = parse(value)
    private fun parse(value: String): HorizontalPosition? {
      for (enum in values()) {
          if (enum.value == value) {
              return enum
          }
      }
      return null
    }
  }
}
