/*
 * Text alignments keyed by string; fromValue gives null for any key without an exact match.
 */
package app.layout

enum class TextAlignment2(val value: String) {
  LEFT("left"),
  CENTER("center"),
  RIGHT("right");

  companion object {
    @JvmStatic
    fun fromValue(value: String): TextAlignment2? {
      return TextAlignment2.values().find { it.value == value }
    }
  }
}
